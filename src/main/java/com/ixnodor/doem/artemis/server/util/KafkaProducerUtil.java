/*
 * Keeps one lazily created Kafka producer for the process and sends string key/value records
 * through it. Connection and security settings are read from CommonConfigUtils when the producer
 * is built. send goes through getProducer, so the first send pays for creation.
 */
package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProducerUtil {

    private static final Logger log = LoggerFactory.getLogger(KafkaProducerUtil.class);

    /**
     * volatile so that the double-checked locking in getProducer publishes a fully built producer
     * to other threads.
     */
    private static volatile KafkaProducer producer;

    /**
     * Checks once without the lock and again inside it, so concurrent first callers create only
     * one producer.
     */
    public static KafkaProducer getProducer(){
        if(producer==null){
            synchronized(KafkaProducerUtil.class){
                if (producer==null){
                    producer = createProducer();
                }
            }
        }
        return producer;
    }

    /**
     * Builds a new producer on each call without storing it; only getProducer caches one.
     */
    public static KafkaProducer createProducer(){
        String cluster = CommonConfigUtils.getConf().getString("kafka.bootstrap.servers");
        Properties props = new Properties();
        props.put("bootstrap.servers", cluster);
        // acks=all waits for every in-sync replica. retries=0 means a failed send is reported
        // through the Future rather than resent.
        props.put("acks", "all");
        props.put("retries", 0);
        // 10 * 1024 * 1024 = 10485760 bytes of client-side buffer for records that are awaiting
        // delivery.
        int buffer =10*1024*1024;
        props.put("buffer.memory", buffer);
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        if (CommonConfigUtils.getConf().getBoolean("kafka.kerberos", false)) {
            props.put("security.protocol", CommonConfigUtils.getConf().getString("kafka.security.protocol", "SASL_PLAINTEXT"));
            props.put("sasl.kerberos.service.name", CommonConfigUtils.getConf().getString("kafka.sasl.kerberos.service.name", "kafka"));
            props.put("sasl.mechanism", CommonConfigUtils.getConf().getString("kafka.sasl.mechanism", "GSSAPI"));

        }
        // Applied after the Kerberos block, so when both flags are true these values replace its
        // security.protocol and sasl.mechanism; the mechanism default here is SCRAM-SHA-256
        // instead of GSSAPI.
        if (CommonConfigUtils.getConf().getBoolean("kafka.sasl.switch", false)) {
            props.put("security.protocol", CommonConfigUtils.getConf().getString("kafka.security.protocol", "SASL_PLAINTEXT"));
            props.put("sasl.mechanism", CommonConfigUtils.getConf().getString("kafka.sasl.mechanism", "SCRAM-SHA-256"));
            props.put("sasl.jaas.config",
                    MessageFormat.format(CommonConfigUtils.getConf().getString("kafka.sasl.module",
                            "org.apache.kafka.common.security.scram.ScramLoginModule") + " required " +
                                    "username=\"{0}\" password=\"{1}\";",CommonConfigUtils.getConf().getString("kafka.login.name"),CommonConfigUtils.getConf().getString("kafka.login.password")));
        }
        return new KafkaProducer(props);
    }

    /**
     * mergeRuleId becomes the record key, so the default partitioner sends records with the same
     * id to the same partition. The returned Future completes when the broker acknowledges the
     * record or the send fails.
     */
    public static Future<RecordMetadata> send(String topic, String mergeRuleId, String  message){
        ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic,mergeRuleId,message);
        return KafkaProducerUtil.getProducer().send(record);
    }

}
