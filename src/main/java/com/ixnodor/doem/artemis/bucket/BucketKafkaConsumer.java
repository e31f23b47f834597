/*
 * Wraps a Kafka consumer subscribed to exactly one topic and sends poll, commitSync and seek
 * through the same error handling. A successful call resets a shared failure counter; a failed
 * call logs the counter and rethrows. The counter therefore tracks consecutive failures across all
 * three calls, not per call type.
 */
package com.ixnodor.doem.artemis.bucket;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BucketKafkaConsumer<K, V> {

	private static final Logger log = LoggerFactory.getLogger(BucketKafkaConsumer.class);
	
	private KafkaConsumer<K, V> kafkaConsumer;

	public BucketKafkaConsumer(Properties properties, String topic) {
		kafkaConsumer = new KafkaConsumer<>(properties);
		kafkaConsumer.subscribe(Arrays.asList(topic));
	}
	
	/**
	 * Consecutive-failure count shared by poll, commitSync and seek; any successful call sets it
	 * back to zero.
	 */
	private AtomicInteger errorTimes = new AtomicInteger();

	/**
	 * Returns the same fixed text on every call, and that text is the consumer label in every
	 * error log line.
	 */
	public String getClientId() {
		return "ClientId：甲方包名要求修改，package-private方法暂时无法使用，ClientId暂时无法获取。";
	}

	public ConsumerRecords<K, V> poll(Duration timeout) {
		try {
			ConsumerRecords<K, V> re = kafkaConsumer.poll(timeout);
			errorTimes.set(0);
			return re;
		} catch (Exception e) {
			// getAndIncrement logs the value from before the increment, so three failures in a row
			// log 0, 1 and 2.
			int errorTime = errorTimes.getAndIncrement();
			log.error("BucketKafkaConsumer : {} error : {} , errorTimes : {} ", getClientId(), e.getMessage(), errorTime);
			throw e;
		}
	}

	public void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
		try {
			kafkaConsumer.commitSync(offsets);
			errorTimes.set(0);
		} catch (Exception e) {
			int errorTime = errorTimes.getAndIncrement();
			log.error("BucketKafkaConsumer : {} error : {} , errorTimes : {} ", getClientId(), e.getMessage(), errorTime);
			throw e;
		}
	}

	public void seek(TopicPartition partition, OffsetAndMetadata offsetAndMetadata) {
		try {
			kafkaConsumer.seek(partition, offsetAndMetadata);
			errorTimes.set(0);
		} catch (Exception e) {
			int errorTime = errorTimes.getAndIncrement();
			log.error("BucketKafkaConsumer : {} error : {} , errorTimes : {} ", getClientId(), e.getMessage(), errorTime);
			throw e;
		}
	}
}
