/*
 * Publishes one message per call. It builds connect options from a SenderEntity, opens a fresh
 * Paho client over tcp or ssl to the entity's host and port, publishes, then disconnects and
 * closes. Exceptions are printed and swallowed, so send returns normally whether or not the
 * publish worked.
 */
package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.crypto.Base64;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sender {

    private final Logger LOG = LoggerFactory.getLogger(Sender.class);

    public void send(SenderEntity sender) {
        send(sender, false);
    }

    /**
     * Each static shortcut creates a throwaway Sender, which holds no state besides its logger.
     */
    public static void sendOut(SenderEntity sender) {
        new Sender().send(sender);
    }

    public static void sendOut(SenderEntity sender, boolean isSsl) {
        new Sender().send(sender, isSsl);
    }

    public void send(SenderEntity sender, boolean isSsl) {

        this.LOG.info("mqtt sender info:" + sender);
        // Try-with-resources closes the in-memory persistence only after the inner finally has
        // closed the client.
        try (MemoryPersistence memoryPersistence = new MemoryPersistence()) {
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setCleanSession(true);
            mqttConnectOptions.setUserName(sender.getUsername());
            // A null password from the entity throws NullPointerException here, and the outer
            // catch prints it.
            mqttConnectOptions.setPassword(sender.getPassword().toCharArray());
            mqttConnectOptions.setConnectionTimeout(sender.getTimeout());
            mqttConnectOptions.setKeepAliveInterval(20);
            String scheme;
            if (isSsl)
                scheme = "ssl";
            else
                scheme = "tcp";

            final String serverUri = String.format("%s://%s:%d", scheme, sender.getIp(), sender.getPort());
            String clientId = sender.getClientId();
            org.eclipse.paho.client.mqttv3.MqttClient mqttClient = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId, memoryPersistence);
            try {
                mqttClient.connect(mqttConnectOptions);


                // The raw text is not what gets sent. The message is turned into bytes with the
                // platform default charset, and the output of Base64.encode() is what gets
                // published.
                MqttMessage mqttMessage = new MqttMessage(new Base64(sender.getMessage().getBytes()).encode());
                mqttMessage.setQos(sender.getQos().value());

                mqttMessage.setRetained(sender.isRetain());
                mqttClient.publish(sender.getTopic(), mqttMessage);
                this.LOG.debug("clientId: {} 发送成功", sender.getClientId());
            } finally {
                // Disconnects after a failed publish too, and always releases the client.
                if (mqttClient.isConnected())
                    mqttClient.disconnect();
                mqttClient.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
