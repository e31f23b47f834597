/*
 * Turns caller data into a bucket model; BucketManager calls it once for each item it sends.
 */
package com.ixnodor.doem.artemis.bucket;

public interface BucketModelTransformer<T, S extends BaseModel> {
	public S transform(T t);
}
