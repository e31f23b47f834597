/*
 * Picks the bucket slot to serve next; the cluster strategies return -1 when no slot qualifies.
 */
package com.ixnodor.doem.artemis.bucket;

public interface BucketTaskSchedulStrategy<T> {
	
	public int getBucketIndex();

}
