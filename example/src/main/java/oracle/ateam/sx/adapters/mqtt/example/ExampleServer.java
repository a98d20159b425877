/*
 * Wires an inbound and an outbound MQTT adapter by hand, doing what the event-processing server
 * would do: each is made by its factory, given its settings, checked with afterPropertiesSet, then
 * started with beforeResume. Incoming CSV lines become Reading beans through the registered event
 * type. The lambda sender prints each event and hands it straight to the outbound adapter, which
 * marshals it as XML. A shutdown hook suspends and then destroys both adapters, and the main
 * thread waits forever, so only Ctrl-C ends the program.
 */
package oracle.ateam.sx.adapters.mqtt.example;

import com.bea.wlevs.ede.api.EventTypeRepository;
import com.oracle.cep.mappers.csv.CSVMapper;
import com.oracle.cep.mappers.jaxb.JAXBMapperImpl;

import oracle.ateam.sx.adapters.mqtt.InboundMqttAdapter;
import oracle.ateam.sx.adapters.mqtt.InboundMqttAdapterFactory;
import oracle.ateam.sx.adapters.mqtt.OutboundMqttAdapter;
import oracle.ateam.sx.adapters.mqtt.OutboundMqttAdapterFactory;

/**
 * Does the event-processing server's part for one small application: CSV readings received on
 * the topic "readings" are printed and published again as XML on "readings/xml".
 * The argument is the broker's URI, by default tcp://localhost:1883.
 */
public class ExampleServer {
    public static void main(String[] args) throws Exception {
        String serverURIs = args.length > 0 ? args[0] : "tcp://localhost:1883";

        EventTypeRepository eventTypeRepository = new EventTypeRepository();
        // The property names give the CSV column order, so the line s1,21.5 becomes sensor s1 and
        // value 21.5.
        eventTypeRepository.registerEventType("Reading", Reading.class, "sensor", "value");

        InboundMqttAdapter inbound = (InboundMqttAdapter) new InboundMqttAdapterFactory().create();
        inbound.setServerURIs(serverURIs);
        inbound.setTopicName("readings");
        inbound.setMapper(new CSVMapper());
        inbound.setEventTypeName("Reading");
        inbound.setEventTypeRepository(eventTypeRepository);

        OutboundMqttAdapter outbound =
                (OutboundMqttAdapter) new OutboundMqttAdapterFactory().create();
        outbound.setServerURIs(serverURIs);
        outbound.setTopicName("readings/xml");
        outbound.setMapper(new JAXBMapperImpl(Reading.class));

        // Every setting must be in place before this call, because it is the call that checks
        // them.
        inbound.afterPropertiesSet();
        outbound.afterPropertiesSet();
        // the channel that joins the two stages
        inbound.setEventSender(event -> {
            System.out.println(event);
            outbound.onInsertEvent(event);
        });
        // The outbound stage is resumed first, so it has started before the inbound one can hand
        // it any event.
        outbound.beforeResume();
        inbound.beforeResume();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                inbound.suspend();
                outbound.suspend();
                inbound.destroy();
                outbound.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }));
        System.out.println("Started; Ctrl-C ends it.");
        Thread.currentThread().join();
    }
}
