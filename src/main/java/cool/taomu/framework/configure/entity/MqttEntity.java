/*
 * Broker settings that Gson binds by field name from the "mqtt" object of config.json; callers
 * pass them in this order to Subscriber.
 */
package cool.taomu.framework.configure.entity;

import java.io.Serializable;

import org.eclipse.xtext.xbase.lib.Pure;

/**
 * The broker that senders use by default: the "mqtt" part of config.json.
 */
public class MqttEntity implements Serializable {

    private String hostname;
    /**
     * Stays 0 when config.json leaves port out, because Gson does not set absent fields.
     */
    private int port;
    private String username;
    private String password;

    @Pure
    public String getHostname() {
        return this.hostname;
    }

    @Pure
    public int getPort() {
        return this.port;
    }

    @Pure
    public String getUsername() {
        return this.username;
    }

    @Pure
    public String getPassword() {
        return this.password;
    }
}
