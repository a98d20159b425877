/*
 * Publishes stream events to one MQTT topic. afterPropertiesSet checks the single QoS value and
 * requires any mapper to be JAXB-based. beforeResume creates the marshaller, parses the QoS,
 * installs a callback that ignores incoming traffic, and connects. Each event, whether inserted
 * alone or in a batch, becomes message payloads through the JAXB marshaller, which takes
 * precedence, or through an OutboundConverter. Each payload is published to the configured topic,
 * and converter and publish errors are logged while the rest of the batch continues.
 */
package oracle.ateam.sx.adapters.mqtt;

import com.bea.wlevs.ede.api.BatchStreamSink;
import com.bea.wlevs.ede.api.EventRejectedException;
import com.oracle.cep.mappers.jaxb.JAXBMapperImpl;
import com.oracle.cep.mappers.jaxb.JAXBMarshallerImpl;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.ateam.sx.adapters.mqtt.api.ConversionException;
import oracle.ateam.sx.adapters.mqtt.api.OutboundConverter;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT Outbound Adapter Class.
 * <br/>
 */
public class OutboundMqttAdapter extends AbstractMqttAdapter
        implements BatchStreamSink {
    /**
     * Numeric QoS parsed in beforeResume; it applies only to marshalled messages, because
     * converter output carries its own QoS.
     */
    private int qos;
    private JAXBMarshallerImpl marshaller;
    private OutboundConverter converter;

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // Unlike the inbound adapter, the QoS here is a single value and is not split on commas.
        String qos = getQualityOfService();
        if ((!qos.equals(AT_MOST_ONCE)) && (!qos.equals(AT_LEAST_ONCE)) &&
                (!qos.equals(EXACTLY_ONCE))){
            throw new IllegalArgumentException(
                    new StringBuilder().
                            append("The value '").
                            append(qos).append("' is not a valid QoS ").
                            append("option. Valid options are: ").
                            append(AT_MOST_ONCE).
                            append(", ").
                            append(AT_LEAST_ONCE).
                            append(" or ").
                            append(EXACTLY_ONCE).
                            append(".").toString());
        }

        // Only JAXB mappers are accepted, because beforeResume casts the created marshaller to
        // JAXBMarshallerImpl.
        if ((getMapper() != null) && (!(getMapper() instanceof JAXBMapperImpl))) {
                throw new IllegalArgumentException("Only JAXB-based mappers (i.e.: " +
                        "JSON, XML) are supported.");
        }
    }

    @Override
    public void beforeResume() throws Exception {
        super.beforeResume();
        if (getMapper() != null) {
            marshaller = (JAXBMarshallerImpl)getMapper().createMarshaller();           
        }
        qos = Integer.parseInt(getQualityOfService());
        getClient().setCallback(new OutboundCallback());
        // Connects without a listener, since this adapter only publishes and subscribes to no
        // topic.
        tryConnect(null);
    }

    /**
     * A single event is wrapped in a one-element list, so both entry points share the same publish
     * path.
     */
    @Override
    public void onInsertEvent(Object event) throws EventRejectedException {
        ArrayList<Object> events = new ArrayList<Object>();
        events.add(event);
        onInsertEvents(events);
    }

    @Override
    public void onInsertEvents(Collection<Object> events)
            throws EventRejectedException {
        MqttMessage mqttMessage = null;
        StringBuilder errorMsg = null;

        // A marshaller takes precedence over a converter; with neither configured, events are
        // dropped without notice.
        if (marshaller != null) {
            for (Object event : events) {
                StringWriter writer = new StringWriter();

                marshaller.marshal(event, writer);
                String message = writer.toString();

                // Empty marshalled output is skipped rather than published.
                if ((message != null) && (message.length() > 0)) {
                    mqttMessage = new MqttMessage();
                    mqttMessage.setPayload(message.getBytes());
                    mqttMessage.setQos(qos);

                    try {
                        // A publish failure is logged and the loop moves on to the next event, so
                        // one broker error does not reject the whole batch.
                        getClient().publish(getTopicName(), mqttMessage);
                    } catch (MqttException mqttEx) {
                        errorMsg = new StringBuilder();
                        errorMsg.append("Error while publishing ");
                        errorMsg.append("the MQTT message: '");
                        errorMsg.append(mqttEx.getMessage());
                        errorMsg.append("'.");
                        MqttAdapterLogger.error(errorMsg.toString(), null);
                    }
                }
            }
        } else if (converter != null) {
            List<oracle.ateam.sx.adapters.mqtt.api.MqttMessage> messages = null;

            for (Object event : events) {
                try {
                    // A ConversionException skips only this event; messages is reset to null so
                    // the previous event's messages are not published a second time.
                    messages = converter.convert(event);
                } catch (ConversionException ce) {
                    messages = null;
                    errorMsg = new StringBuilder();
                    errorMsg.append("Error while converting the ");
                    errorMsg.append("events to MQTT messages: '");
                    errorMsg.append(ce.getMessage()).append("'.");
                    MqttAdapterLogger.error(errorMsg.toString(), null);
                }
                if ((messages != null) && (!messages.isEmpty())) {

                    for (oracle.ateam.sx.adapters.mqtt.api.MqttMessage wrapper : messages) {
                        mqttMessage = new MqttMessage();
                        mqttMessage.setPayload(wrapper.getPayload());
                        // The retained flag and QoS come from each converter-built message rather
                        // than the adapter's qos field; the duplicate flag is not copied.
                        mqttMessage.setRetained(wrapper.isRetained());
                        mqttMessage.setQos(wrapper.getQos());

                        try {
                            getClient().publish(getTopicName(), mqttMessage);
                        } catch (MqttException mqttEx) {
                            errorMsg = new StringBuilder();
                            errorMsg.append("Error while publishing ");
                            errorMsg.append("the MQTT message: '");
                            errorMsg.append(mqttEx.getMessage());
                            errorMsg.append("'.");
                            MqttAdapterLogger.error(errorMsg.toString(), null);
                        }
                    }
                }
            }
        }
    }

    public void setConverter(OutboundConverter converter) {
        this.converter = converter;
    }

    /**
     * Ignores arriving messages and delivery confirmations, and passes null where the inbound
     * callback passes a SubscriptionListener.
     */
    protected class OutboundCallback extends AbstractCallback {
        protected OutboundCallback() {
            super(null);
        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
