/*
 * Builds an Action context from a list of bucket messages; BucketManager keeps one factory per
 * bucket name.
 */
package com.ixnodor.doem.artemis.bucket;

import java.util.List;

public interface ContextFactory {
	public Context create(List<BucketMessage<?>> listRecords);
}
