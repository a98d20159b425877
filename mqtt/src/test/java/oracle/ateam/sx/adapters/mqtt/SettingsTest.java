/*
 * Checks afterPropertiesSet on its own, with no broker. Each wrong setting must make it throw an
 * IllegalArgumentException whose message names the problem, and a set of good settings must pass.
 * Adapters are made by their factories and given two server URIs and a topic, the two settings
 * whose absence is refused.
 */
package oracle.ateam.sx.adapters.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.cep.mappers.csv.CSVMapper;
import com.oracle.cep.mappers.jaxb.JAXBMapperImpl;

import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static <T extends AbstractMqttAdapter> T configured(T adapter) {
        adapter.setServerURIs("tcp://localhost:1883,tcp://localhost:1884");
        adapter.setTopicName("readings");
        return adapter;
    }

    private static InboundMqttAdapter inbound() {
        return configured((InboundMqttAdapter) new InboundMqttAdapterFactory().create());
    }

    private static OutboundMqttAdapter outbound() {
        return configured((OutboundMqttAdapter) new OutboundMqttAdapterFactory().create());
    }

    /**
     * The message is passed to assertTrue, so a failure shows what was thrown.
     */
    private static void assertRefused(AbstractMqttAdapter adapter, String reason) {
        IllegalArgumentException ex =
                assertThrows(IllegalArgumentException.class, adapter::afterPropertiesSet);
        assertTrue(ex.getMessage(), ex.getMessage().contains(reason));
    }

    private static void assertInboundRefused(Consumer<InboundMqttAdapter> setting, String reason) {
        InboundMqttAdapter adapter = inbound();
        setting.accept(adapter);
        assertRefused(adapter, reason);
    }

    @Test
    public void afterPropertiesSetRefusesWrongSettings() {
        assertInboundRefused(a -> a.setServerURIs(null), "'serverURIs'");
        assertInboundRefused(a -> a.setTopicName(null), "'topicName'");
        assertInboundRefused(a -> a.setPersistenceType("disk"), "'disk' is not a valid persistence");
        // The case of the type does not matter, since 'FILE' passes further down; what is missing
        // here is a directory.
        assertInboundRefused(a -> a.setPersistenceType("FILE"), "'directory'");
        assertInboundRefused(a -> a.setConnectionDelay(-1), "'connectionDelay' cannot be a negative");
        // Two topics with no matching list of QoS values are refused.
        assertInboundRefused(a -> a.setTopicName("a,b"), "one-to-one");
        assertInboundRefused(a -> a.setQualityOfService("3"), "'3' is not a valid QoS");
        // A mapper on the inbound side needs the name of an event type.
        assertInboundRefused(a -> a.setMapper(new CSVMapper()), "'eventTypeName'");

        OutboundMqttAdapter outbound = outbound();
        outbound.setMapper(new CSVMapper());
        // The CSV mapper only reads events, so an outbound adapter cannot use it.
        assertRefused(outbound, "Only JAXB-based mappers");
    }

    @Test
    public void afterPropertiesSetAcceptsGoodSettings() throws Exception {
        InboundMqttAdapter inbound = inbound();
        inbound.setPersistenceType("FILE");
        inbound.setDirectory(folder.getRoot().getPath());
        inbound.setTopicName("a,b");
        inbound.setQualityOfService("0,2");
        inbound.afterPropertiesSet();
        // The persistence type is kept in lower case after the check.
        assertEquals("file", inbound.getPersistenceType());
        // With none set, the check makes a client id.
        assertNotNull(inbound.getClientId());

        OutboundMqttAdapter outbound = outbound();
        // Any JAXB mapper passes, even one bound to Object.
        outbound.setMapper(new JAXBMapperImpl(Object.class));
        outbound.afterPropertiesSet();
    }
}
