/*
 * Picks the local queue for the next batch, but only when the queue holds more than batchMinSize
 * messages or is non-empty and was last committed more than maxDelayTime milliseconds ago. It
 * shares the queue, job-flag and commit-time arrays of a LocalTaskBucket by reference. A true flag
 * means the queue is free; getAndSet(false) claims it, and the flag is set back when the queue is
 * passed over.
 */
package com.ixnodor.doem.artemis.bucket;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LocalBigBatchSchedulStrategy<T> implements BucketTaskSchedulStrategy<T> {

	private Queue<T> []buckets;
	private AtomicBoolean[] jobs;
	private AtomicLong[] processTime;
	private AtomicLong index;
	private int batchMinSize = 100;
	private int maxDelayTime = 3000;
	public LocalBigBatchSchedulStrategy(LocalTaskBucket bucket) {
		this.buckets = bucket.getBuckets();
		this.jobs = bucket.getJobs();
		this.processTime = bucket.getProcessTime();
		this.index = new AtomicLong();
	}
	
	public LocalBigBatchSchedulStrategy<T> setBatchMinSize(int batchMinSize) {
		this.batchMinSize = batchMinSize;
		return this;
	}
	
	public LocalBigBatchSchedulStrategy<T> setMaxDelayTime(int maxDelayTime) {
		this.maxDelayTime = maxDelayTime;
		return this;
	}

	/**
	 * Scans at most buckets.length slots in round-robin order from a shared counter and returns -1
	 * when none qualifies. Example: batchMinSize 100 and maxDelayTime 3000; a queue with 50
	 * messages whose last commit was 5000 ms ago is chosen.
	 */
	public int getBucketIndex() {
		for(int i = 0; i < buckets.length; i ++) {
			Long indexLong = this.index.getAndIncrement();
			// The modulo result lies strictly between -length and length, so abs keeps the index
			// in range after the counter's int value wraps negative.
			int index = Math.abs(indexLong.intValue() % buckets.length);
			if(jobs[index].getAndSet(false)) {
				Queue<T> bucket = buckets[index];
				if(bucket != null && (bucket.size() > batchMinSize 
						|| (!bucket.isEmpty() && (System.currentTimeMillis() - processTime[index].get()) > maxDelayTime))) {
					return index;
				}else {
					jobs[index].set(true);
				}
			}
		}
		return -1;
	}

}
