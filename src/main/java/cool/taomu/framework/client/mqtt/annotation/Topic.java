package cool.taomu.framework.client.mqtt.annotation;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将类标注为MQTT主题的注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Topic {
    /**
     * MQTT主题，必须要填写的属性
     * @return 主题
     */
    String[] value();

    /**
     * MQTT客户端id
     * @return id
     */
    String clientId() default "uuid";

    /**
     * MQTT订阅主题qos
     * @return qos
     */
    MqttQoS[] qos() default MqttQoS.AT_LEAST_ONCE;

    /**
     * MQTT长连接时间，代表了与服务器多久发送一次心跳包
     * @return 心跳包间隔时间
     */
    int keepAlive() default 20;

    /**
     * MQTT连接超时
     * @return 超时时间
     */
    int timeout() default 10;

    /**
     * MQTT是否清除会话
     * @return 是否清除会话
     */
    boolean cleanSession() default false;

    /**
     * MQTT是否使用Ssl
     * @return 是否
     */
    boolean isSsl() default false;
}
