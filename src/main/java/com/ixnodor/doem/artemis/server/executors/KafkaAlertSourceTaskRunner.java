/*
 * Runs a Kafka consumer loop for one AlertSource, turning each record's JSON into an alert map,
 * screening it, and handing accepted ones to AlertMsgDataService; it also has a main that
 * publishes sample alerts. run records its thread id, builds a consumer from the source's address,
 * group and offset plus shared config, subscribes to the source's topic, and polls every 3 seconds
 * while cancelled is true. Each batch goes to saveMessages, which logs and skips any record that
 * fails parsing, screening or processing, so one bad message never stops the loop. Setting
 * cancelled to false ends the loop after the current batch, and the consumer is then closed.
 */
package com.ixnodor.doem.artemis.server.executors;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.constant.alertmessage.AlertMessageTypeEnum;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageBaseMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageKAFKAMap;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.RoundRobinAssignor;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 类描述：kafka的alert消息来源的消费线程
 * </p>
 *
 */
@Data
@EqualsAndHashCode
@ToString(callSuper = false)
public class KafkaAlertSourceTaskRunner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(KafkaAlertSourceTaskRunner.class);

    /**
     * Stays 0 until run starts on a thread; getThreadIdForWait polls it to learn which thread is
     * running this task.
     */
    private long threadId = 0;

    @Getter
    private AlertSource alertSource;

    /**
     * Resolved once from CommonConfigUtils when the object is constructed; the setter lets another
     * service be injected in its place.
     */
    @Getter
    @Setter
    private AlertMsgDataService alertMsgDataService = CommonConfigUtils.getInstance(AlertMsgDataService.class);
    /**
     * The loop keeps going while this is true, so it starts true and another thread sets it to
     * false to stop consuming; volatile makes that write visible to the polling thread.
     */
    @Setter
    @Getter
    private volatile boolean cancelled = true;

    KafkaAlertSourceTaskRunner(AlertSource alertSource) {
        this.alertSource = alertSource;
    }

    @Override
    public void run() {
        // Set first, before the consumer exists, so getThreadIdForWait returns even if consumer
        // creation later fails.
        threadId = Thread.currentThread().getId();

        KafkaConsumer<String, String> consumer = createKafkaConsumer();
        consumer.subscribe(Arrays.asList(alertSource.getTopic()));

        try {
            // Checked once per poll cycle, so a stop request can wait up to the 3-second poll plus
            // the time to process the returned batch.
            while (cancelled) {
                // An exception thrown here ends the loop; close() below still runs.
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofSeconds(3));
                // An empty poll yields an empty batch, and saveMessages simply does nothing with
                // it.
                saveMessages(records);
            }
        } finally {
            consumer.close();
        }
    }

    /**
     * 消息存储
     *
     * @param records
     */
    public void saveMessages(ConsumerRecords<String, String> records) {
        // Records are handled one at a time in poll order; a failure in one is logged and the next
        // is still processed.
        for (ConsumerRecord<String, String> record : records) {
            String alertMessageStr = record.value();
            // 消息存储前的预校验

            AlertMessageBaseMap<String, Object> alertMessageMap;
            try {
                // The JSON is bound to AlertMessageKAFKAMap and then converted by transform into
                // the common map form that commonCheck and the data service expect; malformed JSON
                // throws here and falls into the catch below.
                alertMessageMap = JSON.parseObject(alertMessageStr, AlertMessageKAFKAMap.class).transform();
                int checkCode = commonCheck(alertMessageMap);
                // 100000 is the code commonCheck returns when every check passes, and the data
                // service's result is compared against the same value.
                if (checkCode == 100000) {
                    int result = alertMsgDataService.processAlertMsgDataForKafka(alertSource, alertMessageMap, AlertMessageTypeEnum.KAFKA);
                    // A failed processing result is only logged; offsets are auto-committed, so
                    // the record is not redelivered.
                    if (result != 100000) {
                        log.error("#%&kafka_alertsource_error#%&kafka消息: {} 处理失败, code:{}, 继续处理下一条消息", alertMessageStr, result);
                    }
                } else {
                    log.error("#%&kafka_alertsource_error#%&kafka消息: {} 校验失败, checkCode: {}, 此消息丢弃并继续处理下一条消息",
                            alertMessageStr, checkCode);
                }
            } catch (Exception e) {
                // Catches parse and processing exceptions alike, logging the raw message with the
                // full stack trace.
                log.error("#%&kafka_alertsource_error#%&消息:{}处理失败！！！{}", alertMessageStr, ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Builds consumer settings from the AlertSource for address, group and offset reset, and from
     * CommonConfigUtils with fallback defaults for tuning and security.
     */
    private KafkaConsumer<String, String> createKafkaConsumer() {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, alertSource.getIpPort());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, alertSource.getGroupId());
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, alertSource.getOffset());
        // With auto-commit every 1000 ms, offsets advance whether or not a record was stored
        // successfully.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
        props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "30000");
        // If one batch of up to max.poll.records messages takes longer than this interval (180000
        // ms by default) to process, the broker treats the consumer as gone and rebalances the
        // group.
        props.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, CommonConfigUtils.getConf().getString("kafka.consumer.max.poll.interval.ms", "180000"));
        props.put(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, CommonConfigUtils.getConf().getString("kafka.consumer.max.partition.fetch.bytes", "4194304"));
        String maxPollRecords = CommonConfigUtils.getConf().getString("kafka.consumer.max.poll.records", "1000");
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxPollRecords);
        // Round-robin assignment spreads partitions evenly across every consumer that shares the
        // group id.
        props.put(ConsumerConfig.PARTITION_ASSIGNMENT_STRATEGY_CONFIG, RoundRobinAssignor.class.getName());
        if (CommonConfigUtils.getConf().getBoolean("kafka.kerberos", false)) {
            props.put("security.protocol", CommonConfigUtils.getConf().getString("kafka.security.protocol", "SASL_PLAINTEXT"));
            props.put("sasl.kerberos.service.name", CommonConfigUtils.getConf().getString("kafka.sasl.kerberos.service.name", "kafka"));
            props.put("sasl.mechanism", CommonConfigUtils.getConf().getString("kafka.sasl.mechanism", "GSSAPI"));
        }
        // This block runs after the Kerberos block, so with both flags on it overwrites
        // security.protocol and sasl.mechanism; for example, with neither key configured, the
        // mechanism becomes SCRAM-SHA-256 instead of GSSAPI.
        if (CommonConfigUtils.getConf().getBoolean("kafka.sasl.switch", false)) {
            props.put("security.protocol", CommonConfigUtils.getConf().getString("kafka.security.protocol", "SASL_PLAINTEXT"));
            props.put("sasl.mechanism", CommonConfigUtils.getConf().getString("kafka.sasl.mechanism", "SCRAM-SHA-256"));
            // MessageFormat puts the configured login name into {0} and the password into {1},
            // after the login module class name and the word required.
            props.put("sasl.jaas.config", MessageFormat.format(CommonConfigUtils.getConf().getString("kafka.sasl.module",
                    "org.apache.kafka.common.security.scram.ScramLoginModule") + " required username=\"{0}\" password=\"{1}\";",
                    CommonConfigUtils.getConf().getString("kafka.login.name"),
                    CommonConfigUtils.getConf().getString("kafka.login.password")));
        }
        // Keys and values are read as strings, matching the String generics and the JSON parsing
        // in saveMessages.
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return new KafkaConsumer<>(props);
    }

    /**
     * Blocks the caller, checking every 100 ms by recursion, until run has stored a non-zero
     * thread id; it never returns if run is never started.
     */
    public long getThreadIdForWait() throws InterruptedException {
        if (threadId == 0) {
            Thread.sleep(100);
            return getThreadIdForWait();
        } else {
            return threadId;
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the code: a discarded map gives
     * 110007 before the key-count check (110005) or the byte-size check (110006) is reached.
     */
    private static int commonCheck(AlertMessageBaseMap<String, Object> alertMessageMap) {
        if (alertMessageMap.isDiscarded()) {
            return 110007;
        }
        if (!alertMessageMap.verifyOptionKeyCount()) {
            return 110005;
        }
        if (!alertMessageMap.verifyByteSize()) {
            return 110006;
        }
        return 100000;
    }


    // 发送测试用的告警消息
    @SneakyThrows
    public static void main(String[] args) {
        // Builds three sample alerts that differ only in check text and the a/b fields; the first
        // and third share a1 and b1.
        List<String> list = new ArrayList<>();
        list.add("{\n" +
                "  \"modelId\": \"platforms\",\n" +
                "  \"modelName\": \"系统\",\n" +
                "  \"targetName\": \"host:127.0.0.101\",\n" +
                "  \"check\": \"cpu过载305\",\n" +
                "  \"metricKey\": \"app.service.failCount\",\n" +
                "  \"metricName\": \"1\",\n" +
                "  \"level\": \"high\",\n" +
                "  \"timestamp\": " + new Date().getTime() + ",\n" +
                "  \"statistics\": 2000,\n" +
                "  \"description\": \"[203.0.113.80:7001]的[app.service.failCount]指标值为2000，在3次判定中2次达到设定的阈值，触发严重级别告警\",\n" +
                "  \"a\": \"a1\",\n" +
                "  \"b\": \"b1\",\n" +
                "  \"env\": \"paas\"\n" +
                "}");
        // Each pause lets at least 100 ms pass before the next message's timestamp is taken, so
        // the three timestamps differ.
        Thread.sleep(100);
        list.add("{\n" +
                "  \"modelId\": \"platforms\",\n" +
                "  \"modelName\": \"系统\",\n" +
                "  \"targetName\": \"host:127.0.0.101\",\n" +
                "  \"check\": \"cpu过载306\",\n" +
                "  \"metricKey\": \"app.service.failCount\",\n" +
                "  \"metricName\": \"1\",\n" +
                "  \"level\": \"high\",\n" +
                "  \"timestamp\": " + new Date().getTime() + ",\n" +
                "  \"statistics\": 2000,\n" +
                "  \"description\": \"[203.0.113.80:7001]的[app.service.failCount]指标值为2000，在3次判定中2次达到设定的阈值，触发严重级别告警\",\n" +
                "  \"a\": \"a2\",\n" +
                "  \"b\": \"b2\",\n" +
                "  \"env\": \"paas\"\n" +
                "}");
        Thread.sleep(100);
        list.add("{\n" +
                "  \"modelId\": \"platforms\",\n" +
                "  \"modelName\": \"系统\",\n" +
                "  \"targetName\": \"host:127.0.0.101\",\n" +
                "  \"check\": \"cpu过载307\",\n" +
                "  \"metricKey\": \"app.service.failCount\",\n" +
                "  \"metricName\": \"1\",\n" +
                "  \"level\": \"high\",\n" +
                "  \"timestamp\": " + new Date().getTime() + ",\n" +
                "  \"statistics\": 2000,\n" +
                "  \"description\": \"[203.0.113.80:7001]的[app.service.failCount]指标值为2000，在3次判定中2次达到设定的阈值，触发严重级别告警\",\n" +
                "  \"a\": \"a1\",\n" +
                "  \"b\": \"b1\",\n" +
                "  \"env\": \"paas\"\n" +
                "}");
        Thread.sleep(100);
        // Each message gets a random UUID key, so Kafka's key-based partitioning may place them in
        // different partitions.
        for (String data : list) {
            send("sample_test2", UUID.randomUUID().toString(), data);
        }
    }

    /**
     * Opens a producer for a single record, sends it and closes it; acks=all waits for every
     * in-sync replica, and retries=0 means a failed send is not retried.
     */
    public static void send(final String topic, String key, String data) {
        try {
            Properties props = new Properties();
            props.put("bootstrap.servers", "10.0.2.251:9092,10.0.2.251:9093");
            props.put("acks", "all");
            props.put("retries", 0);
            props.put("batch.size", 16384);
            props.put("linger.ms", 1);
            props.put("buffer.memory", 33554432);
            props.put("key.serializer",
                    "org.apache.kafka.common.serialization.StringSerializer");
            props.put("value.serializer",
                    "org.apache.kafka.common.serialization.StringSerializer");
            KafkaProducer<String, String> producer = new KafkaProducer<>(props);
            ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, key, data);
            producer.send(producerRecord);
            // close waits for the pending record to be sent before returning, so the asynchronous
            // send is not lost.
            producer.close();
        } catch (Exception e) {
            // Errors are printed and swallowed, so callers such as main carry on with the next
            // message.
            e.printStackTrace();
        }
    }

}
