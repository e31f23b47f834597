// Stand-in for the outside merge-algorithm service of the algorithm merge mode (isAlgorithm=1), written from its
// callers in com.ixnodor.doem.artemis (AiMergeServiceImpl, AlgorithmKafkaConsumer) only. It reads each
// {"msg": alert, "parameter": {...}} from the topic artemis_msg and answers on artemis_msg_result with
// {"algorithm_result": {msg_id, alert_id, incident_id, alert_level}}: one alert per account, merge rule, target
// and check, and one incident per account, merge rule and target (no similarity measure).
//
// Usage: MergeAlgorithm [bootstrap servers, default 127.0.0.1:29092]; runs until stopped.
package com.ixnodor.standin;

import com.alibaba.fastjson.JSONObject;

import cn.hutool.crypto.digest.DigestUtil;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class MergeAlgorithm {

    public static void main(String[] args) {
        Properties props = new Properties();
        props.put("bootstrap.servers", args.length > 0 ? args[0] : "127.0.0.1:29092");
        props.put("group.id", "standin-merge-algorithm");
        props.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
             KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            consumer.subscribe(Collections.singletonList("artemis_msg"));
            while (true) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    producer.send(new ProducerRecord<>("artemis_msg_result", record.key(), answer(record.value())));
                }
            }
        }
    }

    static String answer(String value) {
        JSONObject msg = JSONObject.parseObject(value).getJSONObject("msg");
        String incident = msg.getString("accountid") + "|" + msg.getString("mergeRuleId") + "|" + msg.getString("targetname");
        JSONObject result = new JSONObject();
        result.put("msg_id", msg.getString("id"));
        result.put("alert_id", DigestUtil.md5Hex(incident + "|" + msg.getString("check")));
        result.put("incident_id", UUID.nameUUIDFromBytes(incident.getBytes(StandardCharsets.UTF_8)).toString());
        result.put("alert_level", msg.getString("level"));
        JSONObject answer = new JSONObject();
        answer.put("algorithm_result", result);
        return answer.toJSONString();
    }
}
