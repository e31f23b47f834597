/*
 * Kafka value deserializer that turns record bytes into a BucketMessage through SerializeUtil;
 * configure and close do nothing.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.server.util.SerializeUtil;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class KafkaObjectDeseralizer implements Deserializer<BucketMessage<?>> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		
	}

	@Override
	public BucketMessage<?> deserialize(String topic, byte[] data) {
		return SerializeUtil.deserialize(data, BucketMessage.class);
	}

	@Override
	public void close() {
		
	}

}
