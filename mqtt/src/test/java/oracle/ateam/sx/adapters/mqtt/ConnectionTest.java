/*
 * Tests how the adapter lives with the broker. It must reconnect and subscribe again after the
 * broker restarts, drop its connection on suspend, and reuse the same client on resume. It must
 * refuse connects once destroyed, and beforeResume must throw an MqttException when no attempt
 * connects.
 */
package oracle.ateam.sx.adapters.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.ateam.sx.adapters.mqtt.api.InboundConverter;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

public class ConnectionTest extends BrokerTestSupport {
    /**
     * Each message becomes one event: its payload as a string.
     */
    private static final InboundConverter TEXT =
            message -> Arrays.asList(new String(message.getPayload()));
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void inboundAdapterReconnectsAndSubscribesAgainAfterBrokerRestart() throws Exception {
        inbound("restart", events, a -> {
            a.setConnectionAttempts(20);
            a.setConverter(TEXT);
        }).beforeResume();
        publish("restart", "before", 1);
        assertEquals("before", next(events));

        // The restarted broker is a new instance, so the later 'after' arrives only if the adapter
        // subscribed again.
        stopBroker();
        startBroker();
        // That log message is the adapter's sign that it has a new connection.
        await("the adapter to reconnect",
                () -> logged.contains("The connection was successfully re-established."));
        // The test's own client lost its connection in the restart, so it is replaced.
        client.close();
        client = newClient();
        publish("restart", "after", 1);
        assertEquals("after", next(events));
    }

    @Test
    public void suspendDisconnectsResumeConnectsAgainDestroyCloses() throws Exception {
        // QoS 0: the adapter has no acknowledgement in flight when it disconnects
        InboundMqttAdapter adapter = inbound("cycle", events, a -> {
            a.setQualityOfService("0");
            a.setConverter(TEXT);
        });
        adapter.beforeResume();
        MqttAsyncClient mqttClient = adapter.getClient();
        publish("cycle", "one", 0);
        assertEquals("one", next(events));

        adapter.suspend();
        assertFalse(mqttClient.isConnected());
        // Waiting until the broker drops the adapter means 'missed' finds no subscriber; next must
        // then yield 'two', which shows that nothing published while suspended came through.
        await("the broker to see the adapter go", () -> !connected(mqttClient.getClientId()));
        publish("cycle", "missed", 0);
        adapter.beforeResume();
        // Resuming connects the same client object, not a new one.
        assertSame(mqttClient, adapter.getClient());
        publish("cycle", "two", 0);
        assertEquals("two", next(events));

        adapter.destroy();
        // Polls until connecting the old client fails with the closed reason code; any other
        // failure keeps the loop waiting.
        await("the client to be closed", () -> {
            try {
                mqttClient.connect();
                return false;
            } catch (MqttException ex) {
                return ex.getReasonCode() == MqttException.REASON_CODE_CLIENT_CLOSED;
            }
        });
    }

    @Test(timeout = 20000)
    public void beforeResumeGivesUpAfterItsAttempts() throws Exception {
        // This port was just freed and no broker listens on it, so every attempt is refused.
        String nowhere = "tcp://" + HOST + ":" + freePort();
        InboundMqttAdapter adapter = inbound("none", events, a -> {
            a.setServerURIs(nowhere);
            a.setConnectionAttempts(2);
            a.setConverter(TEXT);
        });
        // After two failed attempts, the error thrown carries the connect-error reason code.
        MqttException ex = assertThrows(MqttException.class, adapter::beforeResume);
        assertEquals(MqttException.REASON_CODE_SERVER_CONNECT_ERROR, ex.getReasonCode());
    }

    @Test(timeout = 20000)
    public void beforeResumeFailsWhenEveryConnectThrows() throws Exception {
        // a key store that is not there: connect() itself throws, so no attempt gets a token
        InboundMqttAdapter adapter = inbound("none", events, a -> {
            // This points ssl at the plain broker's port.
            a.setServerURIs("ssl://" + HOST + ":" + port);
            a.setSslKeyStore("missing.jks");
            a.setConnectionAttempts(2);
            a.setConverter(TEXT);
        });
        assertThrows(MqttException.class, adapter::beforeResume);
    }
}
