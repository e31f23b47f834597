/*
 * A Task that also holds a Kafka consumer and two offset maps, labelled commit and rollback,
 * alongside the polled messages; the maps and consumer can be replaced through setters.
 */
package com.ixnodor.doem.artemis.bucket;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class KafkaBucketTask<M> extends Task<M> {

	private BucketKafkaConsumer<String, BucketMessage<?>> consumer;
	private Map<TopicPartition, OffsetAndMetadata> commitOffsets;
	private Map<TopicPartition, OffsetAndMetadata> rollbackOffsets;

	public KafkaBucketTask(String bucketName, List<M> tasks,
			BucketKafkaConsumer<String, BucketMessage<?>> consumer, Map<TopicPartition, OffsetAndMetadata> commitOffsets,
			Map<TopicPartition, OffsetAndMetadata> rollbackOffsets) {
		// The index is always 0 here, since these tasks are not tied to one of the Ignite queue
		// slots.
		super(bucketName, 0, tasks);
		this.consumer = consumer;
		this.commitOffsets = commitOffsets;
		this.rollbackOffsets = rollbackOffsets;
	}

	public BucketKafkaConsumer<String, BucketMessage<?>> getConsumer() {
		return consumer;
	}

	public void setConsumer(BucketKafkaConsumer<String, BucketMessage<?>> consumer) {
		this.consumer = consumer;
	}

	public Map<TopicPartition, OffsetAndMetadata> getCommitOffsets() {
		return commitOffsets;
	}

	public void setCommitOffsets(Map<TopicPartition, OffsetAndMetadata> commitOffsets) {
		this.commitOffsets = commitOffsets;
	}

	public Map<TopicPartition, OffsetAndMetadata> getRollbackOffsets() {
		return rollbackOffsets;
	}

	public void setRollbackOffsets(Map<TopicPartition, OffsetAndMetadata> rollbackOffsets) {
		this.rollbackOffsets = rollbackOffsets;
	}
}
