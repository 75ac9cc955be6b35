/*
 * Holds everything one MQTT publish needs, with chainable setters that return this so a send can
 * be set up in one expression. Broker host, port, user name and password are read from freshly
 * loaded configuration each time an instance is made. QoS defaults to AT_LEAST_ONCE, retain to
 * false, timeout to 10 and the message to "None", and the client id is a random UUID unless one is
 * given. Sender reads all of these through the getters.
 */
package cool.taomu.framework.client.mqtt;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.crypto.ICrypto;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class SenderEntity implements Serializable {


    /**
     * This field must stay declared first: field initializers run in source order, and the ip,
     * username, password and port initializers below read it. Every new instance calls loadConfig
     * again.
     */
    private final ConfigureEntity config = ConfigureManage.loadConfig();
    private String clientId;
    private String ip = this.config.getMqtt().getHostname();
    private MqttQoS qos = MqttQoS.AT_LEAST_ONCE;
    private String topic;
    /**
     * If the configuration has no user name or password, these trim calls throw
     * NullPointerException and construction fails.
     */
    private String username = this.config.getMqtt().getUsername().trim();
    private String password = this.config.getMqtt().getPassword().trim();
    private String message = "None";
    private boolean retain = false;
    /**
     * This value goes to MqttConnectOptions.setConnectionTimeout, which Paho reads as seconds.
     */
    private int timeout = 10;
    private int port = this.config.getMqtt().getPort();

    public SenderEntity() {
        this.clientId = UUID.randomUUID().toString();
    }

    public SenderEntity(String topic) {
        this.clientId = UUID.randomUUID().toString();
        this.topic = topic;
    }

    /**
     * Unlike the other two constructors, this one keeps the given client id exactly as passed,
     * including null.
     */
    public SenderEntity(String clientId, String topic) {
        this.clientId = clientId;
        this.topic = topic;
    }


    public SenderEntity topic(String topic) {
        this.topic = topic;
        return this;
    }

    public SenderEntity clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public SenderEntity message(String message) {
        return message(message, null);
    }

    /**
     * With a crypto, the text's default-charset bytes are passed to setData, and the bytes from
     * encode() are read back as UTF-8 and stored. That stored text is what Sender later publishes.
     * Checked exceptions come out unchecked through sneakyThrow.
     */
    public SenderEntity message(String message, ICrypto crypto) {
        try {
            if (crypto != null) {
                this.message = new String(crypto.setData(message.getBytes()).encode(), "UTF-8");
            } else
                this.message = message;
            return this;
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    public SenderEntity qos(MqttQoS qos) {
        this.qos = qos;
        return this;
    }

    public SenderEntity retain(boolean retain) {
        this.retain = retain;
        return this;
    }

    public SenderEntity ip(String ip) {
        this.ip = ip;
        return this;
    }


    /**
     * Sets host and port together, replacing both configured values.
     */
    public SenderEntity broker(String ip, int port) {
        this.ip = ip;
        this.port = port;
        return this;
    }

    public SenderEntity port(int port) {
        this.port = port;
        return this;
    }

    public SenderEntity username(String username) {
        this.username = username;
        return this;
    }

    public SenderEntity password(String pwd) {
        this.password = pwd;
        return this;
    }

    /**
     * Makes a deep copy through Java serialization, so the copy gets its own config object too. It
     * fails at run time if any field's value is not serializable.
     */
    @Override
    public SenderEntity clone() {
        return SerializationUtils.clone(this);
    }

    @Pure
    public ConfigureEntity getConfig() {
        return this.config;
    }

    @Pure
    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Pure
    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Pure
    public MqttQoS getQos() {
        return this.qos;
    }

    public void setQos(MqttQoS qos) {
        this.qos = qos;
    }

    @Pure
    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Pure
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Pure
    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Pure
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Pure
    public boolean isRetain() {
        return this.retain;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    @Pure
    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Pure
    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Lists every field in declaration order, including the whole config object.
     */
    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("config", this.config);
        b.add("clientId", this.clientId);
        b.add("ip", this.ip);
        b.add("qos", this.qos);
        b.add("topic", this.topic);
        b.add("username", this.username);
        // 密码不输出明文
        b.add("password", "******");
        b.add("message", this.message);
        b.add("retain", this.retain);
        b.add("timeout", this.timeout);
        b.add("port", this.port);
        return b.toString();
    }
}
