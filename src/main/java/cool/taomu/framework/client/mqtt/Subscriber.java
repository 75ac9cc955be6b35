package cool.taomu.framework.client.mqtt;

import com.google.gson.Gson;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.ISpringPlugin;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one connection per annotated callback class, each on CommonUtils' executor, and keeps it
 * until JVM shutdown.
 */
public class Subscriber {

    private final Logger LOG = LoggerFactory.getLogger(Subscriber.class);
    private String username;
    private String password;
    private String ip = "0.0.0.0";
    private int port = 1883;

    public Subscriber(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public Subscriber(String ip, int port, String username, String password) {
        this.username = username;
        this.password = password;
        this.ip = ip;
        this.port = port;
    }

    public void subscriber(Class<? extends MqttCallback>... callbacks) {
        subscriber(null, callbacks);
    }

    public void subscriber(ISpringPlugin spring, Class<? extends MqttCallback>... callbacks) {

        // Null entries in callbacks are skipped; classes without @Topic start a task that does
        // nothing.
        IterableExtensions.filterNull((Iterable<Class<? extends MqttCallback>>) Conversions.doWrapArray(callbacks)).forEach(callbackClass -> {
            Runnable task = () -> {
                try {
                    Topic topic = callbackClass.getAnnotation(Topic.class);
                    if (topic != null) {

                        String json = new Gson().toJson(topic.value());
                        final String info = "Topic : " + json;
                        this.LOG.info(info);
                        MemoryPersistence memoryPersistence = new MemoryPersistence();
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        mqttConnectOptions.setCleanSession(topic.cleanSession());
                        mqttConnectOptions.setUserName(this.username);
                        mqttConnectOptions.setPassword(this.password.toCharArray());
                        mqttConnectOptions.setConnectionTimeout(topic.timeout());
                        mqttConnectOptions.setKeepAliveInterval(topic.keepAlive());
                        String scheme = null;
                        boolean isSsl = topic.isSsl();
                        if (isSsl)
                            scheme = "ssl";
                        else
                            scheme = "tcp";
                        String broker = String.format("%s://%s:%d", scheme, this.ip, this.port);

                        String uuid = UUID.randomUUID().toString();
                        // The literal "uuid" in @Topic.clientId means use a random id; any other
                        // value is used as is and must be unique per broker.
                        boolean isUuidDefault = topic.clientId().equals("uuid");
                        boolean notUuidDefault = !isUuidDefault;
                        if (notUuidDefault) {
                            uuid = topic.clientId();
                        }


                        final MqttClient mqttClient = new MqttClient(broker, uuid, memoryPersistence);
                        // The callback is attached before connect so no message that arrives right
                        // after subscribing is missed.
                        mqttClient.setCallback(mqttConnectOptions, callbackClass, spring);
                        try {
                            mqttClient.connect(mqttConnectOptions);
                            ArrayList<Integer> qoss = new ArrayList<>();
                            Functions.Function1<MqttQoS, Integer> toValue = qos -> qos.value();
                            qoss.addAll((List<Integer>) ListExtensions.map((List) Conversions.doWrapArray(topic.qos()), toValue));
                            // 未指定 qos 的主题补 AT_MOST_ONCE
                            for (int i = 0; qoss.size() < ((List) Conversions.doWrapArray(topic.value())).size(); i++) {
                                qoss.add(Integer.valueOf(MqttQoS.AT_MOST_ONCE.value()));
                            }

                            mqttClient.subscribe(topic.value(), (int[]) Conversions.unwrapArray(qoss, int.class));
                        } catch (Throwable e) {
                            // No shutdown hook is added for a failed client, so release it here.
                            if (mqttClient.isConnected())
                                mqttClient.disconnect();
                            mqttClient.close();
                            memoryPersistence.close();
                            throw e;
                        }
                        Runtime runtime = Runtime.getRuntime();
                        // 关闭时断开该客户端
                        runtime.addShutdownHook(new Thread() {
                            public void run() {
                                try {
                                    mqttClient.disconnect();
                                    memoryPersistence.close();

                                } catch (Throwable e) {
                                    throw Exceptions.sneakyThrow(e);
                                }
                            }
                        });


                    }
                } catch (Throwable t) {
                    throw Exceptions.sneakyThrow(t);
                }


            };

            CommonUtils.exec(task);

        });


        // Every call to subscriber adds another hook, so CommonUtils.shutdown can run more than
        // once.
        Runtime runtime = Runtime.getRuntime();
        // 关闭时释放 CommonUtils 资源
        runtime.addShutdownHook(new Thread() {
            public void run() {
                CommonUtils.shutdown();

            }
        });


    }
}
