/*
 * Turns one outgoing object into a list of MqttMessages, or throws ConversionException.
 */
package oracle.ateam.sx.adapters.mqtt.api;

import java.util.List;

public interface OutboundConverter {
    List<MqttMessage> convert( Object data ) throws ConversionException ;
}
