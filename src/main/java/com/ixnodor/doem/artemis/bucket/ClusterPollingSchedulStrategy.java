/*
 * Round-robin choice of the next non-empty cluster bucket queue, visiting at most size slots per
 * call from a cluster-shared counter. The chosen slot's semaphore permit stays held, other slots'
 * permits are released, and -1 means no free non-empty slot.
 */
package com.ixnodor.doem.artemis.bucket;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteQueue;
import org.apache.ignite.IgniteSemaphore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterPollingSchedulStrategy<T> implements BucketTaskSchedulStrategy<T> {

	private static final Logger log = LoggerFactory.getLogger(ClusterPollingSchedulStrategy.class);

	private int size;
	private IgniteQueue<T>[] buckets;
	private IgniteSemaphore[] jobs;
	private String bucketName;
	private IgniteAtomicLong index;

	public ClusterPollingSchedulStrategy(IgniteQueueTaskBucket bucket, Ignite ignite) {
		this.buckets = (IgniteQueue<T>[]) bucket.getBuckets();
		this.size = bucket.getSize();
		this.jobs = bucket.getJobs();
		this.bucketName = bucket.getBucketName();
		index = ignite.atomicLong(bucketName + "_jobIndex", 0, true);
	}

	@Override
	public int getBucketIndex() {
		for (int i = 0; i < size; i++) {
			Long indexLong = index.getAndIncrement();
			int index = Math.abs(indexLong.intValue() % size);
			if (jobs[index].tryAcquire()) {
				IgniteQueue<T> bucket = buckets[index];
				// A slot whose queue is null or empty is skipped even though its permit was won,
				// so the permit is released below.
				if (bucket != null && !bucket.isEmpty()) {
					return index;
				}
				jobs[index].release();
			}
		}
		return -1;
	}	

}
