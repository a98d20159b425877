/*
 * Subscribes to the configured MQTT topics and turns each arriving message into stream events,
 * which it sends to the StreamSender. afterPropertiesSet checks the settings. beforeResume
 * installs an InboundCallback and connects, and the connect listener then subscribes. Each message
 * is decoded by the mapper's unmarshaller, which takes precedence, or otherwise by an
 * InboundConverter. In a load-balanced cluster, onMembershipChange records the member list and the
 * coordinator, and members announce their names on a shared availability topic. isMyTurn then
 * picks one member round-robin for each data message, and the coordinator stands in for any member
 * that has not announced itself.
 */
package oracle.ateam.sx.adapters.mqtt;

import com.bea.wlevs.ede.api.EventTypeRepository;
import com.bea.wlevs.ede.api.StreamSender;
import com.bea.wlevs.ede.api.StreamSource;
import com.bea.wlevs.ede.api.cluster.Configuration;
import com.bea.wlevs.ede.api.cluster.GroupMembershipListener;
import com.bea.wlevs.ede.api.cluster.Server;
import com.bea.wlevs.util.Service;
import com.oracle.cep.mappers.api.Unmarshaller;
import com.oracle.cep.mappers.csv.CSVMapper;
import com.oracle.cep.mappers.csv.CSVUnmarshaller;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.ateam.sx.adapters.mqtt.api.InboundConverter;
import oracle.ateam.sx.adapters.mqtt.api.MqttMessage;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * MQTT Inbound Adapter Class.
 * <br/>
 */
public class InboundMqttAdapter extends AbstractMqttAdapter implements
        StreamSource, GroupMembershipListener {
    /**
     * Topic on which cluster members announce themselves; it is built from the package name, so
     * every instance of this class uses the same topic.
     */
    private final String AVAILABILITY_TOPIC = InboundMqttAdapter.class.
            getPackage().getName() + ".availabilityTopic";
    private String eventTypeName;
    private InboundConverter converter;
    private boolean loadBalanceEnabled;
    private String coordinator;
    private String currentMember;
    /**
     * Server names from the last membership change, in the order the group configuration returned
     * them; the round-robin index in isMyTurn points into this list.
     */
    private List<String> members;
    /**
     * Count of data messages since the last availability announcement; its value modulo the member
     * count picks the member that handles the message.
     */
    private AtomicInteger counter;
    /**
     * Names of members that announced themselves on the availability topic, plus every member that
     * was listed when this instance subscribed.
     */
    private Set<String> availability;
    /**
     * Set only by onMembershipChange, so load balancing stays inactive until the cluster reports
     * membership at least once.
     */
    private boolean clusterEnabled;
    private EventTypeRepository eventTypeRepository;
    private StreamSender streamSender;

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        // Topics and QoS values are parallel comma-separated lists: "a,b" with "1,0" subscribes a
        // at QoS 1 and b at QoS 0. Entries are compared exactly as split, without trimming.
        String[] topicNames = getTopicName().split(",");
        String[] qualityOfSrvs = getQualityOfService().split(",");

        if (topicNames.length != qualityOfSrvs.length) {
            throw new IllegalArgumentException("If multiple subscriptions " +
                    "are required, then it should exist a one-to-one mapping " +
                    "between topics and QoS values.");
        }

        for (String qos : qualityOfSrvs) {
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
        }

        // A CSV mapper needs the event type name, because handleMessage passes it to the CSV
        // unmarshaller.
        if ((getMapper() != null) && (getMapper() instanceof CSVMapper) &&
                (eventTypeName == null)) {
            throw new IllegalArgumentException("Required property " +
                    "'eventTypeName' not configured.");
        }

        // The load-balancing collections are created only here, so setLoadBalanceEnabled must run
        // before this method; otherwise counter, members and availability stay null.
        if (isLoadBalanceEnabled()) {
            counter = new AtomicInteger(0);
            // The synchronized wrappers guard single calls only; iteration over members still
            // takes the adapter lock, as SubscriptionListener does.
            members = Collections.synchronizedList(new ArrayList<String>());
            availability = Collections.synchronizedSet(new HashSet<String>());
        }
    }

    @Override
    public void beforeResume() throws Exception {
        super.beforeResume();
        // One unmarshaller is created per resume and shared by every message through the callback.
        // With no mapper it stays null, and messages go to the converter instead.
        Unmarshaller unmarshaller = null;
        if (getMapper() != null) {
            unmarshaller = getMapper().createUnmarshaller();
        }
        InboundCallback inboundCallback = new InboundCallback(unmarshaller,
                converter);
        // The callback is installed before connecting, so it is already in place when
        // subscriptions start delivering messages.
        getClient().setCallback(inboundCallback);
        tryConnect(new SubscriptionListener());
    }

    public void setEventSender(StreamSender streamSender) {
        this.streamSender = streamSender;     
    }

    /**
     * Any membership callback marks the adapter as clustered, even when load balancing is off.
     * With load balancing on, the member list is rebuilt under the adapter lock, the same lock
     * that isMyTurn holds, so a turn is never computed from a half-filled list.
     */
    public void onMembershipChange(Server currentServer, Configuration groupConfig) {
        setClusterEnabled(true);
        if (isLoadBalanceEnabled()) {
            // let's use a synchronized block to avoid possible concurrent
            // related issues.
            synchronized (this) {
                currentMember = currentServer.getName();
                coordinator = groupConfig.getCoordinator().getName();
                Set<Server> groupMembers = groupConfig.getMembers();
                members.clear();
                for (Server member : groupMembers) {
                    members.add(member.getName());
                }
            }
        }
    }

    @Service(filter = "(id=wlrt:eventtyperepo)")
    public void setEventTypeRepository(EventTypeRepository eventTypeRepository) {
        this.eventTypeRepository = eventTypeRepository;
    }

    public void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }

    public void setConverter(InboundConverter converter) {
        this.converter = converter;
    }

    public void setLoadBalanceEnabled(boolean loadBalanceEnabled) {
        this.loadBalanceEnabled = loadBalanceEnabled;
    }

    public boolean isLoadBalanceEnabled() {
        return loadBalanceEnabled;
    }

    private void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
    }

    private boolean isClusterEnabled() {
        return clusterEnabled;
    }

    /**
     * Chooses round-robin: with members [a, b, c] and the counter at 4, floorMod(4, 3) = 1 selects
     * b. This instance handles the message if it is b, or if b is missing from availability and
     * this instance is the coordinator. This requires a non-empty member list and a known
     * coordinator.
     */
    private synchronized boolean isMyTurn() {
        boolean myTurn = false;

        // round-robin choice of the member that handles this message
        int currCount = counter.getAndIncrement();
        int chosenMember = Math.floorMod(currCount, members.size());
        String chosenOne = members.get(chosenMember);

        if (chosenOne.equals(currentMember)) {
            myTurn = true;
        } else {
            // check membership availability
            if (!availability.contains(chosenOne) &&
                    coordinator.equals(currentMember)) {
                myTurn = true;
            }
        }
        return myTurn;
    }

    /**
     * On success it subscribes every configured topic and, in a load-balanced cluster, announces
     * this member. Any error is logged and not thrown.
     */
    private class SubscriptionListener implements IMqttActionListener {
        @Override
        public void onSuccess(IMqttToken token) {
            List<String> _topicFilters = null;
            List<Integer> _qos = null;
            String[] topicFilters = null;
            String[] qualityOfSrvs = null;
            int[] qos = null;
            try {
                // topic filters subscription
                topicFilters = getTopicName().split(",");
                qualityOfSrvs = getQualityOfService().split(",");
                qos = new int[qualityOfSrvs.length];

                for (int i = 0; i < qualityOfSrvs.length; i++) {
                    qos[i] = Integer.parseInt(qualityOfSrvs[i]);
                }

                // In a load-balanced cluster, every current member is first presumed available.
                // The availability topic is then appended with QoS 1, keeping both arrays the same
                // length: [a, b] with [1, 0] becomes [a, b, availability] with [1, 0, 1].
                if (isClusterEnabled() && isLoadBalanceEnabled()) {
                    synchronized (InboundMqttAdapter.this) {
                        for (String memberName : members) {
                            availability.add(memberName);
                        }
                    }
                    _topicFilters = new ArrayList<String>();
                    for (String topicFilter : topicFilters) {
                        _topicFilters.add(topicFilter);
                    }
                    //Subscribe to availability topic
                    _topicFilters.add(AVAILABILITY_TOPIC);
                    topicFilters = new String[_topicFilters.size()];
                    _topicFilters.toArray(topicFilters);
                    _qos = new ArrayList<Integer>();

                    for (int qosValue : qos) {
                        _qos.add(qosValue);
                    }
                    //QoS 1 will be used for the Availability Topic
                    _qos.add(1);
                    qos = new int[_qos.size()];
                    for (int i = 0; i < _qos.size(); i++) {
                        qos[i] = _qos.get(i);
                    }
                }

                getClient().subscribe(topicFilters, qos);

                // The member's name is published only after subscribing, so receivers add it to
                // their availability set and reset their counters.
                if (isClusterEnabled() && isLoadBalanceEnabled()) {
                    //Let's publish my availability within the cluster
                    org.eclipse.paho.client.mqttv3.MqttMessage mqttMessage =
                            new org.eclipse.paho.client.mqttv3.MqttMessage();
                    mqttMessage.setPayload(currentMember.getBytes());
                    mqttMessage.setQos(1);
                    getClient().publish(AVAILABILITY_TOPIC, mqttMessage);
                }
            } catch (Exception ex) {
                StringBuilder errorMsg = new StringBuilder();

                errorMsg.append("An error occurred during topic ");
                errorMsg.append("subscription: '").append(ex.getMessage());
                errorMsg.append("'.");
                MqttAdapterLogger.error(errorMsg.toString(), ex);
            }
        }

        @Override
        public void onFailure(IMqttToken token, Throwable throwable) {
            // A failure is only logged; nothing here retries the connection.
            MqttAdapterLogger.error(throwable.getMessage(), throwable);
        }
    }

    /**
     * Receives every message from the client, separates availability announcements in a
     * load-balanced cluster, and decides for each data message whether this member handles it.
     */
    protected class InboundCallback extends AbstractCallback {
        private Unmarshaller unmarshaller;
        private InboundConverter converter;

        protected InboundCallback(Unmarshaller unmarshaller,
                                  InboundConverter converter) {
            super(new SubscriptionListener());
            this.unmarshaller = unmarshaller;
            this.converter = converter;
        }

        /**
         * Copies the retained, duplicate, payload and QoS values, so converters receive the API's
         * own message type instead of the Paho class.
         */
        private MqttMessage createMqttMessage(org.eclipse.paho.client.mqttv3.MqttMessage
                                                     mqttMessage) {
            MqttMessage wrapper = new MqttMessage();

            wrapper.setRetained(mqttMessage.isRetained());
            wrapper.setDuplicate(mqttMessage.isDuplicate());
            wrapper.setPayload(mqttMessage.getPayload());
            wrapper.setQos(mqttMessage.getQos());
            return wrapper;
        }

        private void handleMessage(org.eclipse.paho.client.mqttv3.MqttMessage mqttMessage) throws Exception {
            // A mapper takes precedence over a converter; with neither configured, the message is
            // dropped without notice.
            if (unmarshaller != null) {
                // The payload bytes are decoded with the platform default charset.
                String content = new String(mqttMessage.getPayload());

                if (unmarshaller instanceof CSVUnmarshaller) {
                    CSVUnmarshaller csvUnmarshaller = (CSVUnmarshaller) unmarshaller;
                    // The CSV unmarshaller receives the event type, repository and sender, and
                    // emits the parsed events itself, so nothing is sent here.
                    csvUnmarshaller.setEventTypeName(eventTypeName);
                    csvUnmarshaller.setEventRepository(eventTypeRepository);
                    csvUnmarshaller.setEventSender(streamSender);
                    char[] buffer = content.toCharArray();
                    CharArrayReader charArrayReader = new CharArrayReader(buffer);
                    BufferedReader bufferedReader = new
                            BufferedReader(charArrayReader);
                    csvUnmarshaller.unmarshall(bufferedReader);
                } else {
                    // Other mappers read the text through an XML-transform StreamSource and yield
                    // one event, which is sent as an insert.
                    StringReader stringReader = new StringReader(content);
                    javax.xml.transform.stream.StreamSource streamSource =
                            new javax.xml.transform.stream.StreamSource(stringReader);
                    Object event = unmarshaller.unmarshal(streamSource);

                    streamSender.sendInsertEvent(event);
                }
            } else if (converter != null) {
                List<Object> events = converter.convert(
                        createMqttMessage(mqttMessage));

                // A null or empty result from the converter sends nothing.
                if ((events != null) && (!events.isEmpty())) {
                    for (Object event : events) {
                        streamSender.sendInsertEvent(event);
                    }
                }
            }
        }

        @Override
        public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage
                mqttMessage) throws Exception {
            StringBuilder errorMsg = null;
            Exception exception = null;

            // Only in a load-balanced cluster are availability messages set apart and data
            // messages filtered through isMyTurn; otherwise every message is handled.
            if (isClusterEnabled() && isLoadBalanceEnabled()) {
                if (topic.equals(AVAILABILITY_TOPIC)) {
                    byte[] payload = mqttMessage.getPayload();
                    String memberName = new String(payload);

                    synchronized (this) {
                        // A new announcement marks the member as available and restarts the
                        // round-robin count at zero, so the count starts again from the same
                        // point.
                        availability.add(memberName);
                        counter = new AtomicInteger(0);
                    }
                } else {
                    // When it is not this member's turn, the message is skipped silently.
                    if (isMyTurn()) {
                        try {
                            handleMessage(mqttMessage);
                        } catch (Exception ex) {
                            exception = ex;
                        }
                    }
                }
            } else {
                try {
                    handleMessage(mqttMessage);
                } catch (Exception ex) {
                    exception = ex;
                }
            }

            // Handling errors are logged and not rethrown, so a failing message does not escape
            // messageArrived.
            if (exception != null) {
                errorMsg = new StringBuilder();
                errorMsg.append("An error occurred during message ");
                errorMsg.append("handling: '").append(exception.getMessage());
                errorMsg.append("'.");
                MqttAdapterLogger.error(errorMsg.toString(), null);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
