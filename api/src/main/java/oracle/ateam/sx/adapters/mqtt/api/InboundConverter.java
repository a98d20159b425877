/*
 * Turns one received MqttMessage into a list of objects, or throws ConversionException.
 */
package oracle.ateam.sx.adapters.mqtt.api;

import java.util.List;

public interface InboundConverter {
    List<Object> convert(MqttMessage message) throws ConversionException;
}
