/*
 * Tests Subscriber against the broker in config.json. Recorder subclasses write each arrival into
 * a queue as one line that holds the client id and keep-alive set on the connection, the topic,
 * the QoS and the decoded text. Subscribing finishes in the background, so sendUntil keeps
 * publishing until the wanted line comes out. One test checks the @Topic settings for each topic,
 * and the other hands the callback in through an ISpringPlugin lambda.
 */
package cool.taomu.framework.client.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.MqttEntity;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

public class SubscriberTest {

    /**
     * Queues each message as "clientId|keepAlive|topic|qos|text".
     */
    public static class Recorder extends MqttCallback {

        private final BlockingQueue<String> received;

        public Recorder(BlockingQueue<String> received) {
            this.received = received;
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            String text = new String(Base64.getDecoder().decode(message.getPayload()));
            // getClient and getOptions return what was handed in when the callback was attached,
            // so the line shows the clientId and keepAlive that came from @Topic.
            received.add(getClient().getClientId() + "|" + getOptions().getKeepAliveInterval() + "|" + topic + "|" + message.getQos() + "|" + text);
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * Static, so that TwoTopics and NoTopic, whose constructors take no arguments, can both reach
     * it.
     */
    private static final BlockingQueue<String> TWO_TOPICS = new LinkedBlockingQueue<>();

    /**
     * The qos list holds one level for two topics, so the second topic falls back to the default
     * level.
     */
    @Topic(value = { "taomu/test/one", "taomu/test/two" }, qos = MqttQoS.AT_LEAST_ONCE, clientId = "taomu-test-sub", keepAlive = 30, cleanSession = true)
    public static class TwoTopics extends Recorder {
        public TwoTopics() {
            super(TWO_TOPICS);
        }
    }

    public static class NoTopic extends Recorder {
        public NoTopic() {
            super(TWO_TOPICS);
        }
    }

    /**
     * Its only constructor takes a queue, so the second test builds it and hands it over through
     * the plugin lambda.
     */
    @Topic("taomu/test/spring")
    public static class Bean extends Recorder {
        public Bean(BlockingQueue<String> received) {
            super(received);
        }
    }

    /**
     * JUnit makes a new test instance for each test method by default, so config.json is read once
     * per test.
     */
    private final MqttEntity mqtt = ConfigureManage.loadConfig().getMqtt();

    private Subscriber subscriber() {
        return new Subscriber(mqtt.getHostname(), mqtt.getPort(), mqtt.getUsername(), mqtt.getPassword());
    }

    /**
     * The subscription comes up in the background, so the text is sent again until it comes out
     * of the queue from that topic, 20 tries at most; other messages are passed over.
     */
    private static String sendUntil(BlockingQueue<String> received, String topic, String text) throws InterruptedException {
        // There are 20 tries, and each waits at least 500 ms, so the method takes about ten
        // seconds or more before it gives up with null.
        for (int i = 0; i < 20; i++) {
            Sender.sendOut(new SenderEntity(topic).message(text));
            // Drains everything that arrives and moves on only after 500 ms with nothing new.
            for (String got; (got = received.poll(500, TimeUnit.MILLISECONDS)) != null;) {
                // Both the topic framed by bars and the exact text at the end must match, so lines
                // from other topics and other texts are skipped.
                if (got.contains("|" + topic + "|") && got.endsWith("|" + text))
                    return got;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void subscribesEachTopicUnderTheTopicClientId() throws Exception {
        // A fresh UUID makes the text unique, so that copies left over from other runs cannot
        // match.
        String text = "one " + UUID.randomUUID();
        subscriber().subscriber(NoTopic.class, null, TwoTopics.class);

        // Level 1 is AT_LEAST_ONCE, the first entry in the qos list, and it goes to the first
        // topic.
        assertEquals("taomu-test-sub|30|taomu/test/one|1|" + text, sendUntil(TWO_TOPICS, "taomu/test/one", text));
        // Topics beyond the qos list are subscribed at AT_MOST_ONCE.
        assertEquals("taomu-test-sub|30|taomu/test/two|0|" + text, sendUntil(TWO_TOPICS, "taomu/test/two", text));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void springPluginHandsInTheCallback() throws Exception {
        String text = "spring " + UUID.randomUUID();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Bean bean = new Bean(received);
        // The lambda acts as the ISpringPlugin: it ignores the class and returns the prepared
        // bean, so that bean's queue gets the messages.
        subscriber().subscriber(beanClass -> bean, Bean.class);

        String got = sendUntil(received, "taomu/test/spring", text);
        assertNotNull(got);
        // Left at clientId "uuid", the client gets a random UUID.
        UUID.fromString(got.substring(0, got.indexOf('|')));
    }
}
