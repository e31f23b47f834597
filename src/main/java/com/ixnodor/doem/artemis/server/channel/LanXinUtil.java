/*
 * Forwards alert templates to a Kafka topic. init must run before any send: it reads the topic
 * (default "lanxin") and the bootstrap servers from Config and builds the producer. The map-only
 * send hands the template to send2Kafka. send2Kafka serializes the template to JSON and publishes
 * it under a random key, waiting for the broker's answer. getType identifies this channel as
 * lanxin.
 */
package com.ixnodor.doem.artemis.server.channel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;

import io.reactivex.Single;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LanXinUtil extends SendChannel {
    private static final Logger log = LoggerFactory.getLogger(LanXinUtil.class);
    /**
     * Stays null until init runs; one producer is shared by every send on this instance.
     */
    private Producer<String, String> kafkaProducer;
    private String KAFKA_TOPIC;
    private String KAFKA_SERVERS;

    public void init(Config conf){
        KAFKA_TOPIC = conf.getString("lanxin.kafka.topic", "lanxin");
        KAFKA_SERVERS = conf.getString("kafka.bootstrap.servers");
        kafkaProducer = createKafkaProducer();
    }
    @Override
    public String getType() {
        return ContactEnum.lanxin.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String contactNo) throws ExecutionException, InterruptedException {
        return null;
    }


    /**
     * With acks=all, the broker confirms only after all in-sync replicas have the record. With
     * retries=0, a failed write is not retried and surfaces as an exception in send2Kafka.
     */
    private Producer<String, String> createKafkaProducer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", KAFKA_SERVERS);
        props.put("acks", "all");
        props.put("retries", 0);
        props.put("batch.size", 16384);
        props.put("linger.ms", 1);
        props.put("buffer.memory", 33554432);
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

        return new KafkaProducer<>(props);
    }

    private Integer send2Kafka(Map<String, Object> template) {
        try {
            // A random UUID with its dashes removed gives a 32-character hex key, so each record
            // gets its own key.
            String key = UUID.randomUUID().toString().replaceAll("-", "");
            String data = JSON.toJSONString(template);
            // Calling get() blocks until the send completes. A broker failure therefore reaches
            // the catch below instead of being lost; the callback only writes a log line.
            kafkaProducer.send(new ProducerRecord<>(KAFKA_TOPIC, key, data), (recordMetadata, e) -> {
                log.info("Start send message ...");
            }).get();
            kafkaProducer.flush();
            log.info("send alertmessage to kafka success,data:{}", data);
            // Uses the same 0-for-success, 1-for-failure codes as the other channels.
            return 0;
        } catch (Exception e) {
            log.error("#%&send_alertmessage_error#%&send alertmessage to kafka error {}", ExceptionUtils.getMessage(e));
            return 1;
        }
    }

    @Override
    public Single<Integer> rxSend(Map<String, String> template, Set<String> email) {
        return null;
    }

    @Override
    public Single<JSONObject> rxSendJSON(Map<String, String> template, String contactNo) {
        return null;
    }

    @Override
    public void send(Map<String, Object> template) {
        // The 0/1 result is not passed on, so a failure is visible only in the log.
        send2Kafka(template);
    }

}
