/*
 * In-memory bucket made of a fixed array of concurrent queues. push routes a clone of the message
 * to a queue chosen by hashing each hash column. pollTask asks the scheduling strategy for a
 * claimed queue and copies up to 1000 messages from its head without removing them. commitTask
 * then removes that many messages from the head and frees the queue, while rollback only frees it,
 * so the same messages are handed out again.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalTaskBucket implements Bucket {
	private static final Logger log = LoggerFactory.getLogger(LocalTaskBucket.class);
	static int DEFAULT_BUCKET_SIZE = CommonConfigUtils.getConf().getInt("bucket.size.default", 256);
	private String bucketName;
	private Queue<BucketMessage<?>>[] buckets;
	/**
	 * One flag per queue: true while no task is outstanding, cleared by the strategy when it picks
	 * the queue, and set again by commitTask or rollback.
	 */
	private AtomicBoolean[] jobs;
	/**
	 * Time in milliseconds of each queue's last commit, or 0 before the first one;
	 * LocalBigBatchSchedulStrategy reads it for its delay rule.
	 */
	private AtomicLong[] processTime;
	private BucketTaskSchedulStrategy<BucketMessage<?>> bucketTaskSchedulStrategy;

	public LocalTaskBucket(int size, String bucketName) {
		this.bucketName = bucketName;
		this.buckets = new ConcurrentLinkedQueue[size];
		this.jobs = new AtomicBoolean[size];
		this.processTime = new AtomicLong[size];
		// The strategy is created before init fills the arrays; this works because it keeps
		// references to these same arrays.
		bucketTaskSchedulStrategy = new LocalPollingSchedulStrategy<BucketMessage<?>>(this);
		init();
	}

	private void init() {
		for (int i = 0; i < buckets.length; i++) {
			Queue<BucketMessage<?>> bucket = new ConcurrentLinkedQueue<BucketMessage<?>>();
			buckets[i] = bucket;
			jobs[i] = new AtomicBoolean(true);
			processTime[i] = new AtomicLong();
		}
	}

	/**
	 * Offers the same instance, without cloning or an identity, to every queue.
	 */
	public void publish(BucketMessage<?> t) {
		for (Queue<BucketMessage<?>> bucket : buckets) {
			bucket.offer(t);
		}
	}

	/**
	 * Each non-empty hash column gets its own clone, with the identity set to that column. Because
	 * the queue is chosen from the column, a given key always goes to the same queue, which keeps
	 * its messages in order. A null or empty hashColumns array adds nothing.
	 */
	public void push(BucketMessage<?> t) {
		String[] hashColumns = t.getHashColumns();
		if (hashColumns != null && hashColumns.length > 0) {
			for (String hashColumn : hashColumns) {
				if (!StringUtils.isEmpty(hashColumn)) {
					BucketMessage<?> t1 = t.clone();
					t1.setIdentity(hashColumn);
					int index = StringHashUtil.index(hashColumn, buckets.length);
					Queue<BucketMessage<?>> bucket = buckets[index];
					bucket.offer(t1);
				}
			}
		}
	}

	/**
	 * Groups messages by slot so each queue receives one addAll. Each non-empty hash column gets its
	 * own clone, as in push.
	 */
	public void pushAll(List<BucketMessage<?>> ts) {
		Map<Integer, List<BucketMessage<?>>> m = new HashMap<>();
		if (ts != null && ts.size() > 0) {
			for (BucketMessage<?> t : ts) {
				String[] hashColumns = t.getHashColumns();
				if (hashColumns != null && hashColumns.length > 0) {
					for (String hashColumn : hashColumns) {
						if (!StringUtils.isEmpty(hashColumn)) {
							BucketMessage<?> t1 = t.clone();
							t1.setIdentity(hashColumn);
							int index = StringHashUtil.index(hashColumn, buckets.length);
							List<BucketMessage<?>> l = m.get(index);
							if (l == null) {
								l = new ArrayList<>();
								m.put(index, l);
							}
							l.add(t1);
						}
					}
				}
			}
			// Each slot's list keeps the input order, so the messages for one queue are appended
			// in the order they were given.
			for (int index : m.keySet()) {
				if (m.get(index) != null && m.get(index).size() > 0) {
					this.buckets[index].addAll(m.get(index));
				}
			}
		}
	}

	public <T> void push(BucketMessage<?> t, Handler<T> handler) {
		push(t, handler, new VertxEventBusReplyHandler());
	}

	private <T> void push(BucketMessage<?> t, Handler<T> handler, MessageReplyHandler replyHandler) {
		ReplyAddress replyAddress = replyHandler.<T>send(t, handler);
		t.setReplyAddress(replyAddress);
		push(t);
	}

	/**
	 * Removes task.size() messages from the head of the task's queue. This matches what pollTask
	 * copied, because that queue is not consumed elsewhere while its flag is cleared, and new
	 * messages are only added at the tail. Example: a task of 1000 removes exactly the first 1000.
	 */
	public void commitTask(Task<BucketMessage<?>> task) {
		if (task == null) {
			return;
		}
		int bucketIndex = task.getIndex();
		if (task.size() > 0) {
			Queue<BucketMessage<?>> originQueue = buckets[bucketIndex];
			for (int i = 0; i < task.size(); i ++) {
				originQueue.remove();
			}
			log.info("commit " + bucketName + "... " + task.size());
		}
		// Records the commit time for the delay rule, then frees the queue for the strategy.
		processTime[bucketIndex].getAndSet(System.currentTimeMillis());
		jobs[bucketIndex].set(true);
	}

	/**
	 * Removes nothing, so the same messages stay at the head for the next poll.
	 */
	public void rollback(Task<BucketMessage<?>> task) {
		int bucketIndex = task.getIndex();
		log.info("rollback ... " + bucketIndex);
		jobs[bucketIndex].set(true);
	}

	/**
	 * Returns null when the strategy finds no free queue, or when the chosen queue turns out to be
	 * empty.
	 */
	public Task<BucketMessage<?>> pollTask() {
		int bucketIndex = bucketTaskSchedulStrategy.getBucketIndex();
		
		if (bucketIndex >= 0) {
			Queue<BucketMessage<?>> originQueue = buckets[bucketIndex];
			
			if (originQueue.size() > 0) {
				List<BucketMessage<?>> tasks = new LinkedList<>();
				// take at most 1000 messages from the head of the queue
				originQueue.forEach(
						m -> {
							// Returning from the lambda only skips this element, so iteration
							// still runs over the rest of the queue after 1000 messages have been
							// taken.
							if(tasks.size() >= 1000) {
								return;
							}
							tasks.add(m);
						});
				Task<BucketMessage<?>> task = new Task<BucketMessage<?>>(bucketName, bucketIndex, tasks);
				return task;
			}
		}
		return null;
	}

	public void setTaskSchedulStrategy(BucketTaskSchedulStrategy<BucketMessage<?>> bucketTaskSchedulStrategy) {
		this.bucketTaskSchedulStrategy = bucketTaskSchedulStrategy;
	}

	public AtomicLong[] getProcessTime() {
		return processTime;
	}

	/**
	 * Strategies that were created earlier keep a reference to the old array.
	 */
	public void setProcessTime(AtomicLong[] processTime) {
		this.processTime = processTime;
	}

	/**
	 * The raw Queue array is what the strategy constructors take.
	 */
	public Queue[] getBuckets() {
		return buckets;
	}

	public AtomicBoolean[] getJobs() {
		return jobs;
	}

	public String getBucketName() {
		return bucketName;
	}

	public int getSize() {
		return buckets.length;
	}
}
