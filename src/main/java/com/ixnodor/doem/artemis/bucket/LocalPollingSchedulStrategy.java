/*
 * Picks, in round-robin order, the first free local queue that has any messages, claiming its job
 * flag so no other caller takes the same queue until the bucket sets the flag again.
 */
package com.ixnodor.doem.artemis.bucket;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LocalPollingSchedulStrategy<T> implements BucketTaskSchedulStrategy<T> {
	
	private Queue<T> []buckets;
	private AtomicBoolean[] jobs;
	private AtomicLong index;
	
	public LocalPollingSchedulStrategy(LocalTaskBucket bucket) {
		this.buckets = bucket.getBuckets();
		this.jobs = bucket.getJobs();
		this.index = new AtomicLong();
	}
	
	/**
	 * Tries at most buckets.length slots. A claimed slot whose queue is empty has its flag
	 * restored. Returns -1 when every slot is busy or empty.
	 */
	public int getBucketIndex() {
		for(int i = 0; i < buckets.length; i ++) {
			Long indexLong = this.index.getAndIncrement();
			int index = Math.abs(indexLong.intValue() % buckets.length);
			if(jobs[index].getAndSet(false)) {
				Queue<T> bucket = buckets[index];
				if(bucket != null && !bucket.isEmpty()) {
					return index;
				}else {
					jobs[index].set(true);
				}
			}
		}
		return -1;
	}
}
