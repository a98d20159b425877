/*
 * Supplies a new, unconfigured InboundMqttAdapter each time the platform asks this AdapterFactory
 * for an adapter.
 */
package oracle.ateam.sx.adapters.mqtt;

import com.bea.wlevs.ede.api.Adapter;
import com.bea.wlevs.ede.api.AdapterFactory;

/**
 * MQTT Inbound AdapterFactory Class.
 * <br/>
 */
public class InboundMqttAdapterFactory
        implements AdapterFactory {

    public Adapter create() throws IllegalArgumentException {
        return new InboundMqttAdapter();
    }
}
