/*
 * Root object that Gson fills from config.json; its one field takes the "mqtt" member.
 */
package cool.taomu.framework.configure.entity;

import java.io.Serializable;

import org.eclipse.xtext.xbase.lib.Pure;

/**
 * The whole of config.json.
 */
public class ConfigureEntity implements Serializable {

    private MqttEntity mqtt;

    @Pure
    public MqttEntity getMqtt() {
        return this.mqtt;
    }
}
