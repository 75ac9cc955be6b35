package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.MqttEntity;

import java.util.Base64;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * What a caller does: subscribes a @Topic callback on the broker that config.json names, sends
 * each command-line argument to its topic and prints what arrives.
 */
public class Example {

    /**
     * Starts with no permits. Each arrived message releases one, and the send loop waits to take
     * it.
     */
    private static final Semaphore ARRIVED = new Semaphore(0);

    @Topic("taomu/example")
    public static class Printer extends MqttCallback {

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload arrives Base64-encoded, so it is decoded before printing.
            System.out.println(topic + ": " + new String(Base64.getDecoder().decode(message.getPayload())));
            ARRIVED.release();
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        MqttEntity mqtt = ConfigureManage.loadConfig().getMqtt();
        // Throws NullPointerException if config.json has no "mqtt" part.
        new Subscriber(mqtt.getHostname(), mqtt.getPort(), mqtt.getUsername(), mqtt.getPassword()).subscriber(Printer.class);
        for (String arg : args) {
            // The subscription comes up in the background: resend until it arrives, 10 tries at most.
            int tries = 0;
            do {
                Sender.sendOut(new SenderEntity("taomu/example").message(arg));
            } while (!ARRIVED.tryAcquire(1, TimeUnit.SECONDS) && ++tries < 10);
        }
        // Exiting runs the shutdown hooks that disconnect the subscriber.
        System.exit(0);
    }
}
