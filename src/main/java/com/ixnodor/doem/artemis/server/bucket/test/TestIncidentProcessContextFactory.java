/*
 * Returns a new TestIncidentProcessContext for each create call and ignores the message list, so
 * each call starts with an empty assign-model buffer.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;

import java.util.List;

public class TestIncidentProcessContextFactory implements ContextFactory {
	@Override
	public Context create(List<BucketMessage<?>> q) {
		return new TestIncidentProcessContext();
	}
}
