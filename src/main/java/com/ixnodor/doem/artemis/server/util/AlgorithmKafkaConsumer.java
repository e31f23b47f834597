/*
 * Spring component that listens on the algorithm result topic, set by kafka.msg.result.topic with
 * artemis_msg_result as the default, in consumer group "event". It passes each non-null record
 * value, as a string, to AiMergeService.processAlgorithmResult.
 */
package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.server.service.AiMergeService;

import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

/**
 * kafka消息队列消费
 */
@Component
public class AlgorithmKafkaConsumer {

    private static final Logger log = LoggerFactory.getLogger(AlgorithmKafkaConsumer.class);

    /**
     * Used as the listener's consumer group id.
     */
    public static final String TOPIC_GROUP = "event";

    @Autowired
    private AiMergeService aiMergeService;

    @KafkaListener(topics = "${kafka.msg.result.topic:artemis_msg_result}", groupId = TOPIC_GROUP)
    public void consumeMsgResult(ConsumerRecord<?, ?> record, Acknowledgment ack, @Header("kafka_receivedTopic") String topic) {
        // A record with a null value is skipped and never acknowledged. Otherwise the offset is
        // committed only after processAlgorithmResult returns, so an exception thrown there skips
        // the acknowledge call.
        Optional message = Optional.ofNullable(record.value());
        if (message.isPresent()) {
            Object msg = message.get();
            log.info("kafka消费【 Topic:" + topic + ",Message:" + msg + "】");
            aiMergeService.processAlgorithmResult(String.valueOf(msg));
            //手动提交offset
            ack.acknowledge();
        }
    }

}
