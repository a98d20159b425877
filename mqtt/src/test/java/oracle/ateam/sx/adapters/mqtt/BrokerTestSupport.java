/*
 * Gives each JUnit test its own embedded Moquette broker on a free loopback port, a connected Paho
 * client, and a queue of the adapters' log messages, all set up before the test and torn down
 * after it. Helpers make adapters the way the server would and keep them in a list, so stopAll
 * destroys each one. Other helpers wait for messages, events or conditions with a ten-second
 * limit, so a test fails rather than hangs. stopBroker and startBroker can be called in between to
 * restart the broker on the same port.
 */
package oracle.ateam.sx.adapters.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bea.wlevs.ede.api.AdapterFactory;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;

/**
 * An MQTT broker embedded on a free loopback port, a plain client to publish and subscribe with,
 * the adapters' log, and the server's part in making an adapter.
 */
public abstract class BrokerTestSupport {
    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    int port;
    String serverURI;
    private Server broker;

    /**
     * The handler below fills this with the text of each record logged under the adapters' logger
     * name; tests read it with next or check it with contains.
     */
    final BlockingQueue<String> logged = new LinkedBlockingQueue<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * This is looked up by the same name as the adapters' logger, so it is the same
     * java.util.logging logger and the handler sees the adapters' records.
     */
    private final Logger log = Logger.getLogger(MqttAdapterLogger.class.getName());
    final List<AbstractMqttAdapter> adapters = new ArrayList<>();
    MqttClient client;

    @Before
    public void startBrokerAndClient() throws Exception {
        // a broker of its own for each test, so that one test's leftovers cannot reach the next
        port = freePort();
        serverURI = "tcp://" + HOST + ":" + port;
        startBroker();
        // The handler is attached for each test and removed in stopAll, so records from one test
        // don't land in the next test's queue.
        log.addHandler(logHandler);
        client = newClient();
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port; the socket is closed on return so
        // the broker can take that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    MqttClient newClient() throws MqttException {
        MqttClient client = new MqttClient(serverURI, MqttClient.generateClientId(),
                new MemoryPersistence());
        client.connect();
        return client;
    }

    /** On the test's port, again after stopBroker. */
    void startBroker() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", HOST);
        config.setProperty("port", Integer.toString(port));
        // Each start makes a new Server with persistence off, so a restarted broker keeps nothing
        // on disk from its last run.
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
    }

    void stopBroker() {
        broker.stopServer();
    }

    boolean connected(String clientId) {
        return broker.listConnectedClients().stream()
                .anyMatch(connection -> connection.getClientID().equals(clientId));
    }

    @After
    public void stopAll() throws Exception {
        log.removeHandler(logHandler);
        // Adapters are destroyed first, while the broker is still up, then the client is closed,
        // then the broker is stopped.
        for (AbstractMqttAdapter adapter : adapters) {
            adapter.destroy();
        }
        // A test may leave the client disconnected, so disconnect is only tried on a connected
        // client; close runs either way.
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
        stopBroker();
    }

    /** Made by its factory and pointed at the test's broker, as the server does. */
    @SuppressWarnings("unchecked")
    <T extends AbstractMqttAdapter> T adapter(AdapterFactory factory, String topics) {
        // This cast is unchecked: T is whatever the caller assigns the result to, so a factory of
        // the other kind fails with ClassCastException at the call site.
        T adapter = (T) factory.create();
        // The adapter is listed before anything can throw, so stopAll destroys it even when the
        // test fails.
        adapters.add(adapter);
        adapter.setServerURIs(serverURI);
        adapter.setTopicName(topics);
        adapter.setConnectionDelay(0);
        return adapter;
    }

    /** Made, configured and checked, with its sender set, as the server does. */
    InboundMqttAdapter inbound(String topics, BlockingQueue<Object> events,
                               Consumer<InboundMqttAdapter> settings) throws Exception {
        InboundMqttAdapter adapter = adapter(new InboundMqttAdapterFactory(), topics);
        // Settings go in before afterPropertiesSet so its checks see them; the sender is set only
        // once those checks have passed.
        settings.accept(adapter);
        adapter.afterPropertiesSet();
        adapter.setEventSender(events::add);
        return adapter;
    }

    void publish(String topic, String payload, int qos) throws Exception {
        client.publish(topic, payload.getBytes(), qos, false);
    }

    BlockingQueue<MqttMessage> subscribe(String topic) throws MqttException {
        BlockingQueue<MqttMessage> messages = new LinkedBlockingQueue<>();
        // Subscribing at QoS 2 means each message arrives at the QoS it was published with; the
        // callback queues every message in arrival order.
        client.subscribe(topic, 2, (name, message) -> messages.add(message));
        return messages;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and, once ten seconds have passed, fails with the text in what. The
        // condition is tried first, so one that is already true returns at once without sleeping.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            assertTrue(what, System.nanoTime() < deadline);
            Thread.sleep(50);
        }
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // A null from poll after ten seconds means nothing came, and it fails the test.
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived in time", item);
        return item;
    }

    static Reading reading(String sensor, double value) {
        Reading reading = new Reading();
        reading.setSensor(sensor);
        reading.setValue(value);
        return reading;
    }

    static void assertReading(Reading expected, Object event) {
        // The cast fails unless the event is the nested Reading; the values must match exactly,
        // with a delta of 0.
        Reading reading = (Reading) event;
        assertEquals(expected.getSensor(), reading.getSensor());
        assertEquals(expected.getValue(), reading.getValue(), 0);
    }

    /** An event type of the tests, a JavaBean bound for JAXB. */
    @XmlRootElement
    public static class Reading {
        /**
         * The tests register this class as the event type Reading with columns sensor then value;
         * the JAXB and CSV mappers read and write it through these accessors.
         */
        private String sensor;
        private double value;

        public String getSensor() {
            return sensor;
        }

        public void setSensor(String sensor) {
            this.sensor = sensor;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }
    }
}
