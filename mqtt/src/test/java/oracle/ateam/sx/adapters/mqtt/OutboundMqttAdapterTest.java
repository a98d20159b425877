/*
 * Tests events going out. A JAXB mapper must publish each event of a batch as one XML message at
 * the set QoS. A converter's messages must keep their own QoS and retained flag and come in the
 * order returned. A failed conversion must be logged and skipped.
 */
package oracle.ateam.sx.adapters.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.cep.mappers.api.Unmarshaller;
import com.oracle.cep.mappers.jaxb.JAXBMapperImpl;

import java.io.StringReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import javax.xml.transform.stream.StreamSource;

import oracle.ateam.sx.adapters.mqtt.api.ConversionException;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class OutboundMqttAdapterTest extends BrokerTestSupport {
    @Test
    public void jaxbMapperPublishesEachEventAsXml() throws Exception {
        // The subscription is made before the adapter starts, so no message can be published ahead
        // of it.
        BlockingQueue<MqttMessage> received = subscribe("xml");
        JAXBMapperImpl mapper = new JAXBMapperImpl(Reading.class);
        OutboundMqttAdapter adapter = adapter(new OutboundMqttAdapterFactory(), "xml");
        adapter.setMapper(mapper);
        adapter.setQualityOfService("2");
        adapter.afterPropertiesSet();
        adapter.beforeResume();

        // One batch of two events must give two messages, in the batch's order, each of which
        // reads back as XML into an equal Reading.
        adapter.onInsertEvents(Arrays.asList(reading("s1", 1.5), reading("s2", 2)));
        Unmarshaller unmarshaller = mapper.createUnmarshaller();
        for (Reading sent : Arrays.asList(reading("s1", 1.5), reading("s2", 2))) {
            MqttMessage message = next(received);
            assertEquals(2, message.getQos());
            assertReading(sent, unmarshaller.unmarshal(
                    new StreamSource(new StringReader(message.toString()))));
        }
    }

    @Test
    public void converterMessagesKeepTheirQosAndRetainedFlag() throws Exception {
        BlockingQueue<MqttMessage> received = subscribe("conv");
        OutboundMqttAdapter adapter = adapter(new OutboundMqttAdapterFactory(), "conv");
        // Each event becomes a retained message at QoS 1, then a plain one at QoS 0; "bad" fails.
        adapter.setConverter(event -> {
            if (event.equals("bad")) {
                throw new ConversionException("cannot convert 'bad'");
            }
            oracle.ateam.sx.adapters.mqtt.api.MqttMessage plain =
                    new oracle.ateam.sx.adapters.mqtt.api.MqttMessage();
            plain.setPayload((event + "/plain").getBytes());
            plain.setQos(0);
            oracle.ateam.sx.adapters.mqtt.api.MqttMessage retained =
                    new oracle.ateam.sx.adapters.mqtt.api.MqttMessage();
            retained.setPayload((event + "/retained").getBytes());
            retained.setRetained(true);
            return Arrays.asList(retained, plain);
        });
        adapter.afterPropertiesSet();
        adapter.beforeResume();

        // With 'bad' between two good events, four messages must arrive, those of 'one' and then
        // those of 'two', and the failure must be logged.
        adapter.onInsertEvents(Arrays.asList("one", "bad", "two"));
        for (String expected : Arrays.asList("one/retained", "one/plain", "two/retained",
                "two/plain")) {
            MqttMessage message = next(received);
            assertEquals(expected, message.toString());
            assertEquals(expected.endsWith("plain") ? 0 : 1, message.getQos());
        }
        assertTrue(next(logged).contains("cannot convert 'bad'"));

        // a new subscription gets the last retained message, which a retained "plain" would replace
        assertEquals("two/retained", next(subscribe("conv")).toString());
    }
}
