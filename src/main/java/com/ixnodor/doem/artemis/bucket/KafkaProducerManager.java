/*
 * Keeps a static pool of 10 KafkaProducers shared by the whole process and hands them out round
 * robin. Each getProducer call advances a shared counter to pick a slot. The producer for a slot
 * is built on first use, under a class lock with a second null check so that only one producer is
 * created per slot.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * 
 * 
 * KafkaProducer 生产者管理类 <br/>
 */
public class KafkaProducerManager {
	public static final int KAFKAPRODUCER_INSTANCE_NUM = 10;
	private static KafkaProducer<String, BucketMessage<?>>[] kafkaProducer = new KafkaProducer[KAFKAPRODUCER_INSTANCE_NUM];
	private static AtomicInteger kafkaProducerIndex = new AtomicInteger();

	public static KafkaProducer<String, BucketMessage<?>> getProducer() {
		// The modulus is a hard-coded 10 matching KAFKAPRODUCER_INSTANCE_NUM; abs handles the
		// counter wrapping past Integer.MAX_VALUE, e.g. Integer.MIN_VALUE % 10 = -8 gives slot 8.
		int index = Math.abs(kafkaProducerIndex.getAndIncrement() % 10);

		if (kafkaProducer[index] == null) {
			synchronized (KafkaProducerManager.class) {
				if (kafkaProducer[index] == null) {
					String cluster = CommonConfigUtils.getConf()
							.getString("kafka.bootstrap.servers");
					Properties props = new Properties();
					props.put("bootstrap.servers", cluster);
					// acks "all" waits for all in-sync replicas, and retries 0 means a failed send
					// is not resent by the producer; buffer.memory is 10485760 bytes (10 MiB).
					props.put("acks", "all");
					props.put("retries", 0);
					props.put("buffer.memory", 10485760);
					props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
					props.put("value.serializer", "com.ixnodor.doem.artemis.bucket.KafkaObjectSeralizer");
					// Record partitions are chosen by the project's Partitions class rather than
					// Kafka's default partitioner.
					props.put("partitioner.class", "com.ixnodor.doem.artemis.bucket.Partitions");

					// Kerberos-Start
					if (CommonConfigUtils.getConf().getBoolean("kafka.kerberos", false)) {
						props.put("security.protocol",
								CommonConfigUtils.getConf().getString("kafka.security.protocol",
										"SASL_PLAINTEXT"));
						props.put("sasl.kerberos.service.name",
								CommonConfigUtils.getConf().getString(
										"kafka.sasl.kerberos.service.name",
										"kafka"));
						props.put("sasl.mechanism",
								CommonConfigUtils.getConf().getString("kafka.sasl.mechanism",
										"GSSAPI"));
					}

					// As in the consumer setup, enabling both flags lets this block overwrite
					// security.protocol and sasl.mechanism.
					if (CommonConfigUtils.getConf().getBoolean("kafka.sasl.switch", false)) {
						props.put("security.protocol",
								CommonConfigUtils.getConf().getString("kafka.security.protocol",
										"SASL_PLAINTEXT"));
						props.put("sasl.mechanism",
								CommonConfigUtils.getConf().getString("kafka.sasl.mechanism",
										"SCRAM-SHA-256"));
						props.put("sasl.jaas.config",
								MessageFormat.format(
										CommonConfigUtils.getConf().getString(
												"kafka.sasl.module",
												"org.apache.kafka.common.security.scram.ScramLoginModule")
												+ " required username=\"{0}\" password=\"{1}\";",
										CommonConfigUtils.getConf().getString("kafka.login.name"),
										CommonConfigUtils.getConf()
												.getString("kafka.login.password")));
					}
					kafkaProducer[index] = new KafkaProducer<>(props);
				}
			}
		}
		return kafkaProducer[index];
	}

}
