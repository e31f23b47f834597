/*
 * Serves producers that put the target partition number into the record key as decimal text, such
 * as the index+"" keys that KafkaTaskBucket sends. configure and close do nothing.
 */
package com.ixnodor.doem.artemis.bucket;

import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义分区策略.
 * 消息的key即为目标分区序号，超出topic分区数量或无法解析时投递到0号分区.
 */
public class Partitions implements Partitioner {
    private static final Logger log = LoggerFactory.getLogger(Partitions.class);

    public void configure(Map<String, ?> configs) { 
    }

    /**
     * @param topic
     *            主题
     * @param key
     *            消息的key
     * @param value
     *            消息内容
     */ 
    public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        // Partition count taken from the producer's cluster metadata for this topic.
        Integer count = cluster.partitionCountForTopic(topic);
        // Records without a key go to partition 0.
        if (keyBytes == null) {
            log.info("Partitions topic : {} ,  count : {}, index : null", topic, count);
            return 0;
        }
        log.info("Partitions topic : {} ,  count : {}, index : {}", topic, count, new String(keyBytes));
        int index = 0;
		try {
			// The key bytes are decoded with the platform's default charset. Example with 8
			// partitions: key "3" goes to 3, key "9" goes to 0, and key "x" goes to 0.
			index = Integer.valueOf(new String(keyBytes));
			if(count <= index) {
				return 0;
			}
			return index;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
    }

    public void close() {
    }
}
