/*
 * Supplies a new TestGroupProcessContext on each create call and ignores the message list passed
 * in, so every call gets its own empty raw-message buffer.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.ContextFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestGroupProcessContextFactory implements ContextFactory {
	private static final Logger log = LoggerFactory.getLogger(TestGroupProcessContextFactory.class);
	
	@Override
	public Context create(List<BucketMessage<?>> q) {
		return new TestGroupProcessContext();
	}
}
