/*
 * Chooses which cluster bucket queue to process next, taking a queue only when it holds a big
 * batch or has waited too long. A cluster-shared counter rotates the starting slot, and a
 * semaphore guards each slot. A returned index keeps its permit held, and -1 means no slot
 * qualified.
 */
package com.ixnodor.doem.artemis.bucket;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteQueue;
import org.apache.ignite.IgniteSemaphore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterBigBatchSchedulStrategy<T> implements BucketTaskSchedulStrategy<T> {

	private static final Logger log = LoggerFactory.getLogger(ClusterBigBatchSchedulStrategy.class);

	private int size;
	private IgniteQueue<T>[] buckets;
	private IgniteSemaphore[] jobs;
	private IgniteAtomicLong[] processTime;
	private String bucketName;
	private IgniteAtomicLong index;
	private int batchMinSize = 200;
	private int maxDelayTime = 3000;

	public ClusterBigBatchSchedulStrategy(IgniteQueueTaskBucket bucket, Ignite ignite) {
		this.buckets = (IgniteQueue<T>[]) bucket.getBuckets();
		this.size = bucket.getSize();
		this.jobs = bucket.getJobs();
		this.processTime = bucket.getProcessTime();
		this.bucketName = bucket.getBucketName();
		// ClusterPollingSchedulStrategy uses this same counter name, so both strategies on one
		// bucket advance one shared counter.
		index = ignite.atomicLong(bucketName + "_jobIndex", 0, true);
	}
	
	public ClusterBigBatchSchedulStrategy<T> setBatchMinSize(int batchMinSize) {
		this.batchMinSize = batchMinSize;
		return this;
	}
	
	public ClusterBigBatchSchedulStrategy<T> setMaxDelayTime(int maxDelayTime) {
		this.maxDelayTime = maxDelayTime;
		return this;
	}

	@Override
	public int getBucketIndex() {
		for (int i = 0; i < size; i++) {
			Long indexLong = index.getAndIncrement();
			// Inside the loop, the local index shadows the field. intValue may wrap negative, and
			// taking abs of the remainder keeps the slot in range: a counter of -7 with size 5
			// gives -2, then 2.
			int index = Math.abs(indexLong.intValue() % size);
			if (jobs[index].tryAcquire()) {
				IgniteQueue<T> bucket = buckets[index];
				if (bucket != null) {
					int count = bucket.size();
					// && binds tighter than ||, so with the defaults a queue of 150 items whose
					// processTime is 5000 ms old is chosen, since 5000 > 3000 even though 150 is
					// not above 200.
					if (bucket.size() > batchMinSize || !bucket.isEmpty() && System.currentTimeMillis() - processTime[index].get() > maxDelayTime) {
						log.debug(bucketName + " count ..."  +  count);
						return index;
					}
				}
				jobs[index].release();
			}
		}
		return -1;
	}
}
