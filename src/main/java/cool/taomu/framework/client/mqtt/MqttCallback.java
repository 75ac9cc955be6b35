package cool.taomu.framework.client.mqtt;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Base of the subscriber callbacks: MqttClient.setCallback hands it the client and the connect
 * options it runs under; subclasses write connectionLost, messageArrived and deliveryComplete.
 */
@Accessors
public abstract class MqttCallback implements org.eclipse.paho.client.mqttv3.MqttCallback {

    /**
     * Both fields stay null until MqttClient.setCallback hands them in, so subclasses should read
     * them only inside the callbacks, as SubscriberTest's Recorder does.
     */
    private MqttClient client;
    private MqttConnectOptions options;

    @Pure
    public MqttClient getClient() {
        return this.client;
    }

    public void setClient(MqttClient client) {
        this.client = client;
    }

    @Pure
    public MqttConnectOptions getOptions() {
        return this.options;
    }

    public void setOptions(MqttConnectOptions options) {
        this.options = options;
    }
}
