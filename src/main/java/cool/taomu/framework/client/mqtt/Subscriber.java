/*
 * Starts one long-lived MQTT subscription for each callback class. Each class's @Topic annotation
 * supplies the topics, QoS levels, client id, session flag, timeout, keep-alive and ssl choice,
 * while the Subscriber supplies broker host, port and credentials. Each subscription is built
 * inside a task handed to CommonUtils.exec. The task connects a package MqttClient whose callback
 * comes from the class, then registers a shutdown hook that disconnects it.
 */
package cool.taomu.framework.client.mqtt;

import com.google.gson.Gson;

import cool.taomu.framework.client.mqtt.annotation.Topic;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.ISpringPlugin;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    /**
     * Same as the plugin variant but with no Spring plugin, so every callback is built by
     * reflection.
     */
    public void subscriber(Class<? extends MqttCallback>... callbacks) {
        subscriber(null, callbacks);
    }

    public void subscriber(ISpringPlugin spring, Class<? extends MqttCallback>... callbacks) {

        // Null entries in the array are skipped, and each remaining class gets its own task,
        // client and connection.
        IterableExtensions.filterNull(Arrays.asList(callbacks)).forEach(callbackClass -> {
            Runnable task = () -> {
                try {
                    Topic topic = callbackClass.getAnnotation(Topic.class);
                    // A class without @Topic is skipped, and nothing is logged.
                    if (topic != null) {

                        this.LOG.info("Topic : " + new Gson().toJson(topic.value()));
                        MemoryPersistence memoryPersistence = new MemoryPersistence();
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        mqttConnectOptions.setCleanSession(topic.cleanSession());
                        mqttConnectOptions.setUserName(this.username);
                        // A null password throws NullPointerException here, and it leaves the task
                        // through sneakyThrow.
                        mqttConnectOptions.setPassword(this.password.toCharArray());
                        mqttConnectOptions.setConnectionTimeout(topic.timeout());
                        mqttConnectOptions.setKeepAliveInterval(topic.keepAlive());
                        String scheme;
                        if (topic.isSsl())
                            scheme = "ssl";
                        else
                            scheme = "tcp";
                        String broker = String.format("%s://%s:%d", scheme, this.ip, this.port);

                        String clientId = UUID.randomUUID().toString();
                        // The literal "uuid" is a marker that means a fresh random id on each run;
                        // any other value is used as the client id exactly as given.
                        if (!topic.clientId().equals("uuid")) {
                            clientId = topic.clientId();
                        }


                        final MqttClient mqttClient = new MqttClient(broker, clientId, memoryPersistence);
                        // The callback is installed before connect so that messages arriving right
                        // after subscribe already reach it.
                        mqttClient.setCallback(mqttConnectOptions, callbackClass, spring);
                        try {
                            mqttClient.connect(mqttConnectOptions);
                            ArrayList<Integer> qoss = new ArrayList<>();
                            // Worked case: topics {"a","b","c"} with qos {AT_LEAST_ONCE} take 1
                            // from the annotation here, and the loop below pads the list to [1, 0,
                            // 0].
                            qoss.addAll(ListExtensions.map(Arrays.asList(topic.qos()), qos -> qos.value()));
                            // 未指定 qos 的主题补 AT_MOST_ONCE
                            while (qoss.size() < topic.value().length) {
                                qoss.add(MqttQoS.AT_MOST_ONCE.value());
                            }

                            // Subscribes to all topics in one call, pairing the i-th topic with
                            // the i-th QoS.
                            mqttClient.subscribe(topic.value(), (int[]) Conversions.unwrapArray(qoss, int.class));
                        } catch (Throwable e) {
                            // No shutdown hook is added for a failed client, so release it here.
                            if (mqttClient.isConnected())
                                mqttClient.disconnect();
                            mqttClient.close();
                            memoryPersistence.close();
                            // The error is rethrown after cleanup, and the outer catch passes it
                            // on unchecked.
                            throw e;
                        }
                        // 关闭时断开该客户端
                        Runtime.getRuntime().addShutdownHook(new Thread() {
                            public void run() {
                                try {
                                    // This runs at JVM exit. Any exception from disconnect ends
                                    // this hook thread before memoryPersistence.close runs.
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
        // 关闭时释放 CommonUtils 资源
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                CommonUtils.shutdown();

            }
        });


    }
}
