/*
 * Extends the Paho synchronous client so a callback can be given as a class. The callback is
 * either fetched from a Spring plugin or built by reflection, then given this client and the
 * connect options, and finally registered with the parent client.
 */
package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.utils.spi.ISpringPlugin;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.xtext.xbase.lib.Exceptions;

public class MqttClient extends org.eclipse.paho.client.mqttv3.MqttClient {


    public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    public void setCallback(MqttConnectOptions mqttConnectOptions, Class<? extends MqttCallback> callbackClass) {
        setCallback(mqttConnectOptions, callbackClass, null);
    }

    /**
     * Anything thrown while obtaining or configuring the callback is rethrown unchecked through
     * sneakyThrow. Without a plugin, newInstance needs an accessible no-argument constructor.
     */
    public void setCallback(MqttConnectOptions mqttConnectOptions, Class<? extends MqttCallback> callbackClass, ISpringPlugin spring) {

        try {
            MqttCallback cb;
            if (spring != null)
                cb = callbackClass.cast(spring.getBeanObject(callbackClass));
            else {
                cb = callbackClass.newInstance();
            }
            cb.setClient(this);
            cb.setOptions(mqttConnectOptions);
            super.setCallback(cb);
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }

    }
}
