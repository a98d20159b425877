/*
 * Tests events coming in through a converter, a CSV mapper and a JAXB mapper. Each published
 * message must come out of the adapter's sender as the expected events, and a message that fails
 * to convert must be logged while later messages still pass. The last test runs two load-balanced
 * adapters told of a two-node group, plus one told of no group. It checks that the pair between
 * them handle each of six messages once, while the lone adapter handles all six.
 */
package oracle.ateam.sx.adapters.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.wlevs.ede.api.EventTypeRepository;
import com.bea.wlevs.ede.api.cluster.Configuration;
import com.bea.wlevs.ede.api.cluster.Server;
import com.oracle.cep.mappers.csv.CSVMapper;
import com.oracle.cep.mappers.jaxb.JAXBMapperImpl;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.ateam.sx.adapters.mqtt.api.ConversionException;
import oracle.ateam.sx.adapters.mqtt.api.InboundConverter;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class InboundMqttAdapterTest extends BrokerTestSupport {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    // Each message becomes its text and its QoS; "none" becomes nothing, "bad" fails.
    private static final InboundConverter CONVERTER = message -> {
        String text = new String(message.getPayload());
        if (text.equals("bad")) {
            throw new ConversionException("cannot convert 'bad'");
        }
        return text.equals("none") ? null : Arrays.asList(text, message.getQos());
    };

    @Test
    public void converterEventsFromSeveralTopicsAreSent() throws Exception {
        inbound("conv/a,conv/b", events, a -> {
            // There is one QoS per topic, in order: conv/a at 1 and conv/b at 2, so 'second',
            // published at 2, arrives at QoS 2.
            a.setQualityOfService("1,2");
            a.setConverter(CONVERTER);
        }).beforeResume();

        publish("conv/a", "first", 1);
        assertEquals("first", next(events));
        assertEquals(1, next(events));
        publish("conv/b", "second", 2);
        assertEquals("second", next(events));
        assertEquals(2, next(events));

        // Neither 'none' nor 'bad' yields an event: 'third' must be the very next one, and the
        // first log entry must carry the conversion error.
        publish("conv/a", "none", 1);
        publish("conv/a", "bad", 1);
        publish("conv/a", "third", 1);
        assertEquals("third", next(events));
        assertTrue(next(logged).contains("cannot convert 'bad'"));
    }

    @Test
    public void csvMapperSendsOneEventPerLine() throws Exception {
        EventTypeRepository repository = new EventTypeRepository();
        // The property names fix the column order, so 's1,21.5' becomes sensor s1 and value 21.5.
        repository.registerEventType("Reading", Reading.class, "sensor", "value");
        inbound("csv", events, a -> {
            a.setMapper(new CSVMapper());
            a.setEventTypeName("Reading");
            a.setEventTypeRepository(repository);
        }).beforeResume();

        // Two lines in one payload give two events, in order; '19' reads as 19.0.
        publish("csv", "s1,21.5\ns2,19", 1);
        assertReading(reading("s1", 21.5), next(events));
        assertReading(reading("s2", 19), next(events));

        // Three values against two columns are refused and logged, yet the next message still
        // becomes an event.
        publish("csv", "s3,1,2", 1);
        publish("csv", "s4,4", 1);
        assertReading(reading("s4", 4), next(events));
        assertTrue(next(logged).contains("'s3,1,2' has 3 values"));
    }

    @Test
    public void xmlMapperSendsTheUnmarshalledEvent() throws Exception {
        JAXBMapperImpl mapper = new JAXBMapperImpl(Reading.class);
        // The same mapper makes the payload here and reads it in the adapter, so the event must
        // equal what was marshalled.
        inbound("xml", events, a -> a.setMapper(mapper)).beforeResume();
        StringWriter xml = new StringWriter();
        mapper.createMarshaller().marshal(reading("s1", 3.5), xml);

        publish("xml", xml.toString(), 1);
        assertReading(reading("s1", 3.5), next(events));
    }

    @Test
    public void loadBalancedNodesTakeEachMessageOnce() throws Exception {
        Server node1 = () -> "node1";
        Server node2 = () -> "node2";
        // This is a group of two with node1 as coordinator; both adapters are told of the same
        // group, each as its own node.
        Configuration group = new Configuration() {
            public Server getCoordinator() {
                return node1;
            }

            public Set<Server> getMembers() {
                return new LinkedHashSet<>(Arrays.asList(node1, node2));
            }
        };
        // Each load-balanced node is expected to publish its name on this topic when it joins;
        // subscribing first catches both announcements.
        BlockingQueue<MqttMessage> announced =
                subscribe("oracle.ateam.sx.adapters.mqtt.availabilityTopic");
        // both nodes send to one queue, each event tagged with the node that handled it
        for (Server node : Arrays.asList(node1, node2)) {
            InboundMqttAdapter adapter = inbound("balanced", events, a -> {
                a.setClientId(node.getName());
                a.setLoadBalanceEnabled(true);
                // Prefixing the node's name shows which adapter took each message.
                a.setConverter(m -> Arrays.asList(node.getName() + ":" + new String(m.getPayload())));
            });
            // The group is given before beforeResume.
            adapter.onMembershipChange(node, group);
            adapter.beforeResume();
        }
        BlockingQueue<Object> standaloneEvents = new LinkedBlockingQueue<>();
        // This adapter has load balancing on but is never told of a group, so it must take every
        // message itself.
        inbound("balanced", standaloneEvents, a -> {
            a.setLoadBalanceEnabled(true);
            a.setConverter(m -> Arrays.asList(new String(m.getPayload())));
        }).beforeResume();
        // Expects two announcements whose payloads are the two node names, in either order.
        assertEquals(new HashSet<>(Arrays.asList("node1", "node2")),
                new HashSet<>(Arrays.asList(next(announced).toString(),
                        next(announced).toString())));

        Set<String> published = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            publish("balanced", "m" + i, 1);
            published.add("m" + i);
        }
        Set<String> handled = new HashSet<>();
        Set<String> handlers = new HashSet<>();
        Set<Object> standaloneHandled = new HashSet<>();
        // The six events from the shared queue must have six payloads equal to the six published,
        // so there are no duplicates. There must also be two handler names. Together this shows
        // each message went to exactly one node and both nodes took some. The lone adapter's six
        // events must likewise be all six messages.
        for (int i = 0; i < 6; i++) {
            String[] event = ((String) next(events)).split(":");
            handlers.add(event[0]);
            handled.add(event[1]);
            standaloneHandled.add(next(standaloneEvents));
        }
        assertEquals(published, handled);
        assertEquals(2, handlers.size());
        assertEquals(published, standaloneHandled);
    }
}
