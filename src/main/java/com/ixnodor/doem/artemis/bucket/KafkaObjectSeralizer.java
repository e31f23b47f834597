/*
 * Kafka value serializer, the counterpart of KafkaObjectDeseralizer, turning a BucketMessage into
 * bytes through SerializeUtil.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.server.util.SerializeUtil;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class KafkaObjectSeralizer implements Serializer<BucketMessage<?>> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		
	}

	@Override
	public byte[] serialize(String topic, BucketMessage<?> data) {
		return SerializeUtil.serialize(data);
	}

	@Override
	public void close() {
		
	}

}
