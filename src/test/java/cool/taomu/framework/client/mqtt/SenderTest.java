/*
 * Tests Sender.sendOut and SenderEntity against the broker named in config.json. A plain Paho
 * client listens on a fresh topic to check that sendOut publishes the Base64 of the text. An
 * entity test checks encoding, cloning and toString. A failure test captures System.err to show
 * that errors are printed rather than thrown, and that a failed publish leaves no client thread
 * behind.
 */
package cool.taomu.framework.client.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.MqttEntity;
import cool.taomu.framework.crypto.Base64;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

public class SenderTest {

    @Test
    public void sendOutPublishesBase64OfTheMessage() throws Exception {
        MqttEntity mqtt = ConfigureManage.loadConfig().getMqtt();
        // A random suffix keeps messages from other runs and tests off this topic.
        String topic = "taomu/test/send/" + UUID.randomUUID();
        MqttClient plain = new MqttClient("tcp://" + mqtt.getHostname() + ":" + mqtt.getPort(), UUID.randomUUID().toString(), new MemoryPersistence());
        plain.connect();
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
        // The listener subscribes before the send so that it can see the message, and the queue
        // carries the message across from Paho's callback thread.
        plain.subscribe(topic, (t, message) -> received.add(message));

        Sender.sendOut(new SenderEntity(topic).message("grüße, 你好"));

        // Waits up to 10 seconds; null means nothing arrived, and the next assertion then fails.
        MqttMessage message = received.poll(10, TimeUnit.SECONDS);
        plain.disconnect();
        assertNotNull(message);
        // The payload is Base64 text, and decoding it must give back the original, non-ASCII
        // characters included.
        assertEquals("grüße, 你好", new String(java.util.Base64.getDecoder().decode(message.getPayload())));
    }

    @Test
    public void senderEntityEncodesClonesAndHidesPassword() {
        SenderEntity entity = new SenderEntity("taomu/test/entity").message("hi", new Base64()).password("secret");
        // "hi" is 2 bytes, or 16 bits, which make three Base64 characters plus one '=' of padding.
        assertEquals("aGk=", entity.getMessage());

        SenderEntity copy = entity.clone();
        // The original's topic must not change when the copy's does, so clone must give a separate
        // object.
        copy.setTopic("taomu/test/other");
        assertEquals("taomu/test/entity", entity.getTopic());
        assertEquals("aGk=", copy.getMessage());

        // toString must not show the password.
        assertFalse(entity.toString().contains("secret"));
    }

    @Test
    public void failedSendIsPrintedNotThrown() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each printed stack trace reach the buffer before the checks below.
        System.setErr(new PrintStream(printed, true));
        try {
            Sender.sendOut(new SenderEntity("taomu/test/fail").password(null));
            // Fails in publish, after connecting: the connection must still be closed.
            Sender.sendOut(new SenderEntity("taomu-test-failed-publish", "taomu/test/#"));
        } finally {
            // Restored in finally so that a throwing send cannot leave later tests writing into
            // the buffer.
            System.setErr(err);
        }
        // Each failure must show up in the printed output by its exception name.
        assertTrue(printed.toString().contains("NullPointerException"));
        assertTrue(printed.toString().contains("IllegalArgumentException"));
        // Gives the failed client's threads time to end before the check looks for any thread
        // whose name ends with its client id.
        Thread.sleep(500);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().endsWith("taomu-test-failed-publish")));
    }
}
