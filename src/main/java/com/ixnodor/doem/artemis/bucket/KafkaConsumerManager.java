/*
 * Builds Kafka consumers for one topic from configuration and gives each calling thread its own,
 * keyed by thread id in a concurrent map. acquire creates a consumer on a thread's first call and
 * returns the cached one afterwards. createConsumer retries creation forever, and release has an
 * empty body, so a consumer stays mapped to its thread. Consumers commit offsets manually, since
 * auto commit is turned off.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 
 * KafkaConsumer 消费者管理类 <br/>
 */
public class KafkaConsumerManager {
	private static final Logger log = LoggerFactory.getLogger(KafkaConsumerManager.class);

	private Map<String, BucketKafkaConsumer<String, BucketMessage<?>>> kafkaConsumer;

	private String topic;

	public KafkaConsumerManager(String topic, int size) {
		this.topic = topic;
		// size is only the map's initial capacity and places no limit on the number of consumers.
		kafkaConsumer = new ConcurrentHashMap<>(size);
	}

	public BucketKafkaConsumer<String, BucketMessage<?>> createConsumer() {

		// Retries without limit. On any failure it logs, waits 5 seconds and tries again.
		// An interrupt during the wait is only logged, and the retry still happens.
		while (true) {
			try {
				return createKafkaConsumer(topic);
			} catch (Exception e) {
				log.error("创建kafka消费者过程中出现异常:", e);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					log.error("创建kafka消费者过程中出现异常:", e1);
				}
			}
		}
	}

	public BucketKafkaConsumer<String, BucketMessage<?>> acquire() {
		// Locking on the manager serializes creation, so while one thread's creation keeps
		// retrying, every other thread calling acquire waits.
		synchronized (this) {
			if (kafkaConsumer.get(String.valueOf(Thread.currentThread().getId())) == null) {
				kafkaConsumer.put(String.valueOf(Thread.currentThread().getId()), createConsumer());
			}
		}

		// Read outside the lock; this thread's entry was put either just above or on an earlier
		// call.
		return kafkaConsumer.get(String.valueOf(Thread.currentThread().getId()));
	}

	public void release(BucketKafkaConsumer<String, BucketMessage<?>> consumer) {
	}

	private BucketKafkaConsumer<String, BucketMessage<?>> createKafkaConsumer(String topic) {

		// No default for the brokers, so the key must be configured.
		String cluster = CommonConfigUtils.getConf().getString("kafka.bootstrap.servers");
		String groupId = CommonConfigUtils.getConf().getString("kafka.group.id", "artemis");

		Properties props = new Properties();

		props.setProperty("bootstrap.servers", cluster);
		props.setProperty("group.id", groupId);
		// With auto commit off, offsets move only when the consumer code commits them; a group
		// with no committed offset starts at the end of each partition and skips older records.
		props.setProperty("enable.auto.commit", "false");
		props.setProperty("auto.offset.reset", "latest");
		props.setProperty("session.timeout.ms", "30000");
		// Defaults: 180000 ms (3 minutes) between polls, 4194304 bytes (4 MiB) per partition
		// fetch, 1000 records per poll.
		props.setProperty("max.poll.interval.ms", CommonConfigUtils.getConf().getString(
				"kafka.consumer.max.poll.interval.ms", "180000"));
		props.setProperty("max.partition.fetch.bytes", CommonConfigUtils.getConf().getString(
				"kafka.consumer.max.partition.fetch.bytes", "4194304"));
		String maxPollRecords = CommonConfigUtils.getConf().getString(
				"kafka.consumer.max.poll.records", "1000");
		props.setProperty("max.poll.records", maxPollRecords);

		String keyDeser = CommonConfigUtils.getConf().getString(
				"kafka.consumer.key.deserializer",
				"org.apache.kafka.common.serialization.StringDeserializer");
		String valueDeser = CommonConfigUtils.getConf().getString(
				"kafka.consumer.value.deserializer",
				"com.ixnodor.doem.artemis.bucket.KafkaObjectDeseralizer");
		props.setProperty("key.deserializer", keyDeser);
		props.setProperty("value.deserializer", valueDeser);

		// Round-robin assignment spreads partitions across all consumers in the group.
		props.setProperty("partition.assignment.strategy", "org.apache.kafka.clients.consumer.RoundRobinAssignor");

		// Kerberos-Start
		if (CommonConfigUtils.getConf().getBoolean("kafka.kerberos", false)) {
			props.put("security.protocol",
					CommonConfigUtils.getConf().getString("kafka.security.protocol", "SASL_PLAINTEXT"));
			props.put("sasl.kerberos.service.name",
					CommonConfigUtils.getConf().getString("kafka.sasl.kerberos.service.name", "kafka"));
			props.put("sasl.mechanism",
					CommonConfigUtils.getConf().getString("kafka.sasl.mechanism", "GSSAPI"));
		}
		// If both flags are true, this block runs second and overwrites security.protocol and
		// sasl.mechanism, while the Kerberos service name stays set.
		if (CommonConfigUtils.getConf().getBoolean("kafka.sasl.switch", false)) {
			props.put("security.protocol",
					CommonConfigUtils.getConf().getString("kafka.security.protocol", "SASL_PLAINTEXT"));
			props.put("sasl.mechanism",
					CommonConfigUtils.getConf().getString("kafka.sasl.mechanism", "SCRAM-SHA-256"));
			// Produces a JAAS line such as "...ScramLoginModule required username="u"
			// password="p";" from the configured login name and password.
			props.put("sasl.jaas.config",
					MessageFormat.format(CommonConfigUtils.getConf().getString(
							"kafka.sasl.module",
							"org.apache.kafka.common.security.scram.ScramLoginModule")
							+ " required username=\"{0}\" password=\"{1}\";",
							CommonConfigUtils.getConf().getString("kafka.login.name"),
							CommonConfigUtils.getConf().getString("kafka.login.password")));
		}

		BucketKafkaConsumer<String, BucketMessage<?>> consumer = new BucketKafkaConsumer<>(props, topic);
		return consumer;

	}

}
