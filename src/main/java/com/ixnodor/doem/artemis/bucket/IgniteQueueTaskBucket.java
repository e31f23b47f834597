/*
 * Spreads BucketMessages over a fixed number of Ignite distributed queues. Each queue has a
 * one-permit cluster semaphore and an atomic long for its last commit time, all created or joined
 * by name in the constructor, so instances on different nodes built with the same name share them.
 * Producers call publish, which copies to every queue, push, which routes by hash column, or
 * pushAll, which groups a batch per queue. Consumers call pollTask to drain up to 1000 messages
 * from the queue the scheduling strategy picks, then must hand that Task to commitTask or
 * rollback, which release that queue's permit. Input and output rates are logged once per second.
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteQueue;
import org.apache.ignite.IgniteSemaphore;
import org.apache.ignite.configuration.CollectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 
 * Ignite Queue 队列 <br/>
 */
public class IgniteQueueTaskBucket implements Bucket {
	private static final Logger log = LoggerFactory.getLogger(IgniteQueueTaskBucket.class);
	/**
	 * Read once at class load from bucket.size.default, falling back to 256 when the key is
	 * absent.
	 */
	static int DEFAULT_BUCKET_SIZE = CommonConfigUtils.getConf()
			.getInt("bucket.size.default", 256);

	private String bucketName;
	/** 桶的数量，默认为 {@link IgniteQueueTaskBucket#DEFAULT_BUCKET_SIZE} */
	private int size;
	/** 桶数组 */
	private IgniteQueue<BucketMessage<?>>[] buckets;
	/** 消费信号存放 */
	private IgniteSemaphore[] jobs;
	/** 消息耗时 */
	private IgniteAtomicLong[] processTime;
	/** 从桶中取出进行下发任务的策略接口 */
	private BucketTaskSchedulStrategy<BucketMessage<?>> bucketTaskSchedulStrategy;
	/** 获取ignite实体 */
	private Ignite ignite = CommonConfigUtils.getIgnite();
	/**
	 * Per-second throughput counters. When the whole-second timestamp moves on, the running count
	 * is logged and reset. Input and output each keep their own timestamp.
	 */
	private AtomicInteger inputCount = new AtomicInteger(0);
	private AtomicInteger outputCount = new AtomicInteger(0);
	/**
	 * Whole seconds since the epoch (millis / 1000), compared with the current second to detect a
	 * new one.
	 */
	private long timestamp = System.currentTimeMillis() / 1000;
	private long outputTimestamp = System.currentTimeMillis() / 1000;

	/**
	 * 
	 * @param size
	 *            桶的数量，默认为 {@link IgniteQueueTaskBucket#DEFAULT_BUCKET_SIZE}
	 * @param bucketName
	 *            桶的名字
	 */
	public IgniteQueueTaskBucket(int size, String bucketName) {
		this.size = size;
		this.bucketName = bucketName;
		// All three arrays are indexed 0..size-1 in step, and that same index is what a Task
		// carries back to commitTask and rollback.
		this.buckets = new IgniteQueue[size];
		this.jobs = new IgniteSemaphore[size];
		this.processTime = new IgniteAtomicLong[size];

		for (int i = 0; i < size; i++) {
			CollectionConfiguration colCfg = new CollectionConfiguration();
			// A collocated Ignite queue keeps all of its items on one cluster node rather than
			// spreading them.
			colCfg.setCollocated(true);
			// Capacity 0 makes the queue unbounded; for bucketName "orders" and i = 3 the shared
			// queue name is "orders_bucket3".
			IgniteQueue<BucketMessage<?>> bucket = ignite.queue(bucketName + "_bucket" + i, 0, colCfg);
			buckets[i] = bucket;

			// One permit, failover-safe (a permit held by a failed node is given back), and
			// created if no semaphore of this name exists yet.
			IgniteSemaphore semaphore = ignite.semaphore(bucketName + "_semaphore" + i, 1, true, true);
			jobs[i] = semaphore;

			// Starts at 0 and is created if absent; commitTask later stores the commit time in
			// milliseconds here.
			IgniteAtomicLong time = ignite.atomicLong(bucketName + "_processTime" + i, 0, true);
			processTime[i] = time;
		}
		// Default strategy, given this bucket and Ignite; setTaskSchedulStrategy can replace it.
		bucketTaskSchedulStrategy = new ClusterPollingSchedulStrategy<>(this, ignite);
	}

	/**
	 * 将当前对象送入所有下游任务队列中。
	 */
	@Override
	public void publish(BucketMessage<?> t) {
		// The same message is offered to every queue, so with size 256 one publish counts as 256
		// inputs.
		for (IgniteQueue<BucketMessage<?>> bucket : buckets) {
			bucket.offer(t);
			// getAndIncrement returns the count before this message, so the logged figure excludes
			// the message that crossed into the new second.
			int count = inputCount.getAndIncrement();
			long time = System.currentTimeMillis() / 1000;
			if (time > this.timestamp) {
				log.info(this.bucketName + " input ... 每秒：" + count);
				inputCount.set(0);
				this.timestamp = time;
			}
		}
	}

	/**
	 * 将对象送入下游任务队列中的某一队列，至于具体哪个队列，需要由 哈希值和送入队列数决定。 <br/>
	 * 至于下游队列索引如何构造，由子类实现者决定。<br/>
	 */
	@Override
	public void push(BucketMessage<?> t) {
		String[] hashColumns = t.getHashColumns();
		// A message without hash columns is dropped with no error.
		if (hashColumns == null || hashColumns.length <= 0)
			return;
		for (String hashColumn : hashColumns) {
			if (!StringUtils.isEmpty(hashColumn)) {
				// A message with columns ["a", "b"] is offered twice, possibly to different
				// queues, and its identity is set to the column before each offer.
				t.setIdentity(hashColumn);
				int index = StringHashUtil.index(hashColumn, size);
				buckets[index].offer(t);
				int count = inputCount.getAndIncrement();
				long time = System.currentTimeMillis() / 1000;
				if (time > this.timestamp) {
					log.info(this.bucketName + " input ... 每秒：" + count);
					inputCount.set(0);
					this.timestamp = time;
				}
			}
		}
	}

	@Override
	public void pushAll(List<BucketMessage<?>> ts) {
		Map<Integer, List<BucketMessage<?>>> m = new HashMap<>();
		if (ts == null || ts.size() <= 0)
			return;
		for (BucketMessage<?> t : ts) {
			String[] hashColumns = t.getHashColumns();
			if (hashColumns == null || hashColumns.length <= 0)
				continue;
			for (String hashColumn : hashColumns) {
				if (!StringUtils.isEmpty(hashColumn)) {
					// Each column gets its own clone, so every queued copy keeps its own identity,
					// unlike push, which reuses one instance.
					BucketMessage<?> t1 = t.clone();
					t1.setIdentity(hashColumn);
					int index = StringHashUtil.index(hashColumn, size);
					List<BucketMessage<?>> l = m.get(index);
					if (l == null) {
						l = new ArrayList<>();
						m.put(index, l);
					}
					l.add(t1);
				}
			}
		}

		// One addAll per target queue, so each queue receives its share of the batch in input
		// order.
		for (int index : m.keySet()) {
			if (m.get(index) == null || m.get(index).size() <= 0)
				continue;
			buckets[index].addAll(m.get(index));
			// The counter advances by the size of the whole group rather than once per message.
			int count = inputCount.getAndAdd(m.get(index).size());
			long time = System.currentTimeMillis() / 1000;
			if (time > this.timestamp) {
				log.info(this.bucketName + " input ...每秒：" + count);
				inputCount.set(0);
				this.timestamp = time;
			}
		}
	}

	/**
	 * 将对象送入下游任务队列中的某一队列，至于具体哪个队列，需要由 哈希值和送入队列数决定。 <br/>
	 * 至于下游队列索引如何构造，由子类实现者决定。<br/>
	 */
	@Override
	public <T> void push(BucketMessage<?> t, Handler<T> handler) {
		push(t, handler, new VertxEventBusReplyHandler());
	}

	private <T> void push(BucketMessage<?> t, Handler<T> handler, MessageReplyHandler replyHandler) {
		// 获得回复地址
		ReplyAddress replyAddress = replyHandler.send(t, handler);
		t.setReplyAddress(replyAddress);
		push(t);
	}

	/**
	 * 该方法需要显式的调用，以提交任务。
	 */
	@Override
	public void commitTask(Task<BucketMessage<?>> task) {
		if (task == null)
			return;
		int bucketIndex = task.getIndex();
		// Records the commit time in milliseconds before giving back the permit for this queue; a
		// null task is ignored.
		processTime[bucketIndex].getAndSet(System.currentTimeMillis());
		jobs[bucketIndex].release();
	}

	/**
	 * 任务未成功，建议回滚，重新执行该任务。请注意处理幂等性。
	 */
	@Override
	public void rollback(Task<BucketMessage<?>> task) {
		log.info("rollback ... " + task.getIndex());
		int bucketIndex = task.getIndex();
		// The polled messages go back to the end of their queue, then the permit is released.
		buckets[bucketIndex].addAll(task.getTask());
		jobs[bucketIndex].release();
	}

	@Override
	public Task<BucketMessage<?>> pollTask() {
		// 获取队列下标，根据任务下发策略来定
		int bucketIndex = this.bucketTaskSchedulStrategy.getBucketIndex();
		// A negative index from the strategy means there is nothing to poll, and null is returned.
		if (bucketIndex >= 0) {
			Queue<BucketMessage<?>> originQueue = buckets[bucketIndex];
			if (originQueue.size() > 0) {
				int size = originQueue.size();
				// 存入任务对象集合
				List<BucketMessage<?>> tasks = new LinkedList<>();
				// 从队头取数据，每次最多1000条
				for (int i = 0; i < 1000; i++) {
					BucketMessage<?> bucketMessage = originQueue.poll();
					if (bucketMessage == null) {
						break;
					}
					int count = outputCount.getAndIncrement();
					long time = System.currentTimeMillis() / 1000;
					if (time > this.outputTimestamp) {
						log.info(this.bucketName + " output ... 每秒：" + count);
						outputCount.set(0);
						this.outputTimestamp = time;
					}

					tasks.add(bucketMessage);
				}
				// 返回task对象
				Task<BucketMessage<?>> task = new Task<BucketMessage<?>>(bucketName, bucketIndex, tasks);
				return task;
			}
		}
		return null;
	}

	@Override
	public void setTaskSchedulStrategy(BucketTaskSchedulStrategy<BucketMessage<?>> bucketTaskSchedulStrategy) {
		this.bucketTaskSchedulStrategy = bucketTaskSchedulStrategy;
	}

	public String getBucketName() {
		return bucketName;
	}

	public IgniteQueue<BucketMessage<?>>[] getBuckets() {
		return buckets;
	}

	public IgniteSemaphore[] getJobs() {
		return jobs;
	}

	public IgniteAtomicLong[] getProcessTime() {
		return processTime;
	}

	public int getSize() {
		return size;
	}
}
