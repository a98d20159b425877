package oracle.ateam.sx.adapters.mqtt;

import static org.junit.Assert.assertNotNull;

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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;

/**
 * An MQTT broker embedded on a free loopback port, a plain client to publish and subscribe with,
 * the adapters' error log, and the server's part in making an adapter.
 */
public abstract class BrokerTestSupport {
    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    int port;
    String serverURI;
    private Server broker;

    final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    private final Handler errorHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            errors.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final Logger log = Logger.getLogger(MqttAdapterLogger.class.getName());
    final List<AbstractMqttAdapter> adapters = new ArrayList<>();
    MqttClient client;

    @Before
    public void startBrokerAndClient() throws Exception {
        // a broker of its own for each test, so that one test's leftovers cannot reach the next
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        serverURI = "tcp://" + HOST + ":" + port;
        startBroker();
        log.addHandler(errorHandler);
        client = new MqttClient(serverURI, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
    }

    /** On the test's port, again after stopBroker. */
    void startBroker() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", HOST);
        config.setProperty("port", Integer.toString(port));
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
    }

    void stopBroker() {
        broker.stopServer();
    }

    @After
    public void stopAll() throws Exception {
        log.removeHandler(errorHandler);
        for (AbstractMqttAdapter adapter : adapters) {
            adapter.destroy();
        }
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
        stopBroker();
    }

    /** Made by its factory, configured and checked, with its sender set, as the server does. */
    InboundMqttAdapter inbound(String topics, BlockingQueue<Object> events,
                               Consumer<InboundMqttAdapter> settings) throws Exception {
        InboundMqttAdapter adapter = (InboundMqttAdapter) new InboundMqttAdapterFactory().create();
        adapters.add(adapter);
        adapter.setServerURIs(serverURI);
        adapter.setTopicName(topics);
        adapter.setConnectionDelay(0);
        settings.accept(adapter);
        adapter.afterPropertiesSet();
        adapter.setEventSender(events::add);
        return adapter;
    }

    void publish(String topic, String payload, int qos) throws Exception {
        client.publish(topic, payload.getBytes(), qos, false);
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived in time", item);
        return item;
    }

    /** An event type of the tests, a JavaBean bound for JAXB. */
    @XmlRootElement
    public static class Reading {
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
