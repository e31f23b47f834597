/*
 * Returns a new TestIncidentAssignContext for each create call; the message list passed in is not
 * read.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;

import java.util.List;

public class TestIncidentAssignContextFactory implements ContextFactory {
	@Override
	public Context create(List<BucketMessage<?>> q) {
		return new TestIncidentAssignContext();
	}
}
