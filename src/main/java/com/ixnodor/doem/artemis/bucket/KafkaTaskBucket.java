/*
 * Spreads messages over the partitions of the Kafka topic "topic_" + bucket name, and hands polled
 * batches out as tasks that are later committed or rolled back. The constructor makes sure the
 * topic exists and takes the partition count the broker reports as the bucket size, so the indices
 * that push and publish compute point at real partitions. Each send uses the target partition
 * index, as decimal text, for the record key. pollTask borrows a consumer from
 * KafkaConsumerManager and keeps it inside the returned task. commitTask or rollback must then be
 * called with that task to hand the consumer back.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import io.vertx.core.Handler;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaTaskBucket implements Bucket {
	private static final Logger log = LoggerFactory.getLogger(KafkaTaskBucket.class);
	static int DEFAULT_BUCKET_SIZE = CommonConfigUtils.getConf().getInt("bucket.size.default", 256);
	private String bucketName;
	
	private KafkaConsumerManager kafkaConsumerManager;
	/**
	 * Number of partitions that messages are spread over. It starts at the configured
	 * "kafka.partition" and is replaced by the topic's real partition count when that count can be
	 * read.
	 */
	private int size;
	private int replication;
	
	public KafkaTaskBucket(String bucketName) {
		this.bucketName = bucketName;
		// Defaults to the number of available processors when "kafka.partition" is not configured.
		this.size = CommonConfigUtils.getConf().getInt("kafka.partition", Runtime.getRuntime().availableProcessors());
		this.replication = CommonConfigUtils.getConf().getInt("kafka.replication", 1);
		int partitionCount = createKafaTopic(CommonConfigUtils.getConf().getString("kafka.bootstrap.servers"),
				"topic_"+ bucketName, this.size, this.replication);
		// A result of 0 means the topic could not be described, so the configured size is kept.
		// Example: configured 8, but the topic already exists with 12 partitions, so size becomes
		// 12.
		if (partitionCount > 0 && partitionCount != this.size) {
			this.size = partitionCount;
		}
		// Built only after size is final, so the consumer manager sees the same partition count
		// that push uses.
		this.kafkaConsumerManager = new KafkaConsumerManager("topic_" + bucketName, this.size);
	}
	
    /**
     * Returns the partition count the broker reports for the topic, or 0 if any step throws; the
     * exception is only printed. The admin client is closed on every path.
     */
    private int  createKafaTopic(String brokerStr, String topic, int partition, Integer replication) {
    	int partitionCount = 0;
        AdminClient adminClient = null;
        try {
            Properties properties = new Properties();
            properties.put("bootstrap.servers", brokerStr);
            
            adminClient = AdminClient.create(properties);
            //检查topic是否存在
            ListTopicsResult topicList = adminClient.listTopics();
            KafkaFuture<Set<String>> topicNamesFuture = topicList.names();
            // Waits at most 60 seconds for the list of topic names; a timeout throws, and the
            // method returns 0.
            Set<String> topicNames = topicNamesFuture.get(60000l, TimeUnit.MILLISECONDS);
            if (!topicNames.contains(topic)) {
                //创建新的topic
                NewTopic newTopic = new NewTopic(topic, partition, replication.shortValue());
                adminClient.createTopics(Arrays.asList(newTopic));
            }

            DescribeTopicsResult describeTopicsResult = adminClient.describeTopics(Arrays.asList(topic));
            // Waits at most 5 seconds for the description; a timeout leaves partitionCount at 0.
            Map<String, TopicDescription> descMap = describeTopicsResult.all().get(5000, TimeUnit.MILLISECONDS);
            
            
            if (descMap != null) {
            	TopicDescription desc = descMap.get(topic);
            	partitionCount =  desc.partitions().size();
            }
        } catch (Exception e) { e.printStackTrace();
        } finally {
            if (adminClient != null) {
                adminClient.close();
            }
        }
        
        return partitionCount;
		
	}

	/**
	 * Broadcast: sends one record per partition, 0 to size-1, with the identity cleared and the
	 * index set to that partition before each send. The same message object is changed and sent on
	 * every loop.
	 */
	public void publish(BucketMessage<?> t) {
		for (int i = 0; i < size; i ++) {
			t.setIdentity("");
			t.setBucketSize(size);
			t.setIndex(i);
            KafkaProducer<String, BucketMessage<?>> kafkaProducer = KafkaProducerManager.getProducer();
            kafkaProducer.send(new ProducerRecord<String, BucketMessage<?>>("topic_" + bucketName, i+"", t));
		}
	}

	/**
	 * For each non-empty hash column, hashes it to a partition index and sends the message keyed
	 * by that index. A null or empty hashColumns array sends nothing. Example: columns {"a", "",
	 * "b"} with size 8 give two sends. The same key always lands on the same partition while size
	 * is unchanged.
	 */
	public void push(BucketMessage<?> t) {
		String[] hashColumns = t.getHashColumns();
		if (hashColumns != null && hashColumns.length > 0) {
			for (String hashColumn : hashColumns) {
				if (!StringUtils.isEmpty(hashColumn)) {
					// t itself carries the routing fields; a separate copy is made only in the
					// case checked below.
					BucketMessage<?> t1 = t;
					int index = StringHashUtil.index(hashColumn, size);
					t1.setIdentity(hashColumn);
					t1.setBucketSize(size);
					t1.setIndex(index);
					// The clone is taken after identity and index have been set on t, and only
					// when there are several columns and a before-send processor exists, so that
					// processing runs on its own copy for each column.
					if (hashColumns.length > 1 && t.getBeforeSendingProcesser() != null) {
						t1 = t.clone();
						t1.processBeforeSend();
					}
					log.info("push ... hashColumn : {}, size : {}, index : {}", hashColumn, size, index);
		            KafkaProducer<String, BucketMessage<?>> kafkaProducer = KafkaProducerManager.getProducer();
		            kafkaProducer.send(new ProducerRecord<String, BucketMessage<?>>("topic_" + bucketName, index+"", t1));
				}
			}
		}
	}

	/**
	 * A null or empty list is ignored; otherwise each message is routed on its own through push.
	 */
	public void pushAll(List<BucketMessage<?>> ts) {
		if (ts != null && ts.size() > 0) {
			for (BucketMessage<?> t : ts) {
				push(t);
			}
		}
	}

	/**
	 * Registers the handler through the Vert.x event-bus reply handler and stores the returned
	 * ReplyAddress on the message before routing, so a consumer can answer through
	 * MessageReplyHandler.reply.
	 */
	public <T> void push(BucketMessage<?> t, Handler<T> handler) {
		push(t, handler, new VertxEventBusReplyHandler());
	}

	private <T> void push(BucketMessage<?> t, Handler<T> handler, MessageReplyHandler replyHandler) {
		ReplyAddress replyAddress = replyHandler.<T>send(t, handler);
		t.setReplyAddress(replyAddress);
		push(t);
	}

	/**
	 * The task must come from this class's pollTask, because the cast expects a KafkaBucketTask.
	 * Its offsets (last offset + 1 per partition) are committed synchronously. A commit failure is
	 * only logged. The consumer is released whether or not the commit succeeds.
	 */
	public void commitTask(Task<BucketMessage<?>> task) {
		if (task == null) {
			return;
		}
		log.info("commit " + bucketName + "... " + task.size());
		KafkaBucketTask<BucketMessage<?>> kafkaBucketTask = (KafkaBucketTask<BucketMessage<?>>) task;
        BucketKafkaConsumer<String, BucketMessage<?>> consumer = kafkaBucketTask.getConsumer();
        if(consumer != null){
        	try {
            	consumer.commitSync(kafkaBucketTask.getCommitOffsets());
        	}catch(Exception e){
        		log.error(ExceptionUtils.getStackTrace(e));
        	}
        	finally{
        		kafkaConsumerManager.release(consumer);
        	}
        }

	}

	/**
	 * Moves the consumer back to the first polled offset of each partition, so the next poll
	 * delivers the same records again. The consumer is released even if a seek fails.
	 */
	public void rollback(Task<BucketMessage<?>> task) {
		log.info("rollback " + bucketName + "... " + task.size() + " exception : {}", ExceptionUtils.getStackTrace(task.getRollbackException()));
		KafkaBucketTask<BucketMessage<?>> kafkaBucketTask = (KafkaBucketTask<BucketMessage<?>>) task;
        BucketKafkaConsumer<String, BucketMessage<?>> consumer = kafkaBucketTask.getConsumer();
        if(consumer != null){
        	try {
            	Map<TopicPartition, OffsetAndMetadata> rollbackOffsets = kafkaBucketTask.getRollbackOffsets();
            	for (TopicPartition partition : rollbackOffsets.keySet()) {
            		consumer.seek(partition, rollbackOffsets.get(partition));
            	}
        	}catch(Exception e){
        		log.error(ExceptionUtils.getStackTrace(e));
        	}
        	finally{
        		kafkaConsumerManager.release(consumer);
        	}
        }
	}

	/**
	 * Borrows a consumer and polls for up to 3 seconds. If any non-null message is found, it
	 * returns a task that still holds the consumer. In every other case (no consumer, no records,
	 * only null values, or an exception) it releases the consumer and returns null.
	 */
	public Task<BucketMessage<?>> pollTask() {
		BucketKafkaConsumer<String, BucketMessage<?>> consumer = kafkaConsumerManager.acquire();
		try {
			if (consumer == null) {
				return null;
			}
	        ConsumerRecords<String, BucketMessage<?>> records = consumer.poll(Duration.ofSeconds(3));
	        Map<TopicPartition,OffsetAndMetadata> commitOffsets = new HashMap<TopicPartition,OffsetAndMetadata>();
	        Map<TopicPartition,OffsetAndMetadata> rollbackOffsets = new HashMap<TopicPartition,OffsetAndMetadata>();
	        if (records != null) {
	        	List<BucketMessage<?>> tasks = new LinkedList<BucketMessage<?>>();
	        	for (TopicPartition partition : records.partitions()) {
	        		List<ConsumerRecord<String, BucketMessage<?>>>  partitionRecords = records.records(partition);
        			for (ConsumerRecord<String, BucketMessage<?>> record : partitionRecords) {
        				BucketMessage<?> message = record.value();
        				if (message != null ){
        					tasks.add((BucketMessage<?>)message);
        				}else{
        					log.error("Data is convert to Object failed. Data is :{}", record.value());
        				}
        			}
	        		// Each partition listed by records.partitions() has at least one record, so
	        		// get(0) and the last element exist.
	        		long firstOffset = partitionRecords.get(0).offset();
	        		long lastOffset = partitionRecords.get(partitionRecords.size()-1).offset();
	        		log.info(bucketName + "_" + partition.partition() + " first offset : {} , lastOffset : {}, recordCount : {} ", firstOffset, lastOffset, partitionRecords.size());
	        		// Example: records at offsets 40 to 44 give a commit offset of 45 (the next
	        		// offset to read) and a rollback offset of 40.
	        		commitOffsets.put(partition, new OffsetAndMetadata(lastOffset + 1));
	        		rollbackOffsets.put(partition, new OffsetAndMetadata(firstOffset));
	        	}
	        	if (tasks != null && tasks.size() > 0) {
	        		Task<BucketMessage<?>> task = new KafkaBucketTask<BucketMessage<?>>(bucketName, tasks, consumer, commitOffsets, rollbackOffsets);
	        		return task;
	        	}
	        }
		} catch (Exception e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
		// Reached only when no task was built; otherwise the consumer stays with the task until
		// commitTask or rollback.
		kafkaConsumerManager.release(consumer);
		return null;
	}

	/**
	 * Does nothing here; partition assignment decides which records each poll receives.
	 */
	public void setTaskSchedulStrategy(BucketTaskSchedulStrategy<BucketMessage<?>> bucketTaskSchedulStrategy) {
		
	}

    public String getBucketName() {
		return bucketName;
	}

}
