/*
 * Test context for the assign stage; its commit only writes a debug log line and forwards nothing.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestIncidentAssignContext extends Context {
	private static final Logger log = LoggerFactory.getLogger(TestIncidentAssignContext.class);

	@Override
	public void commit() {
		log.debug("Commit incident assign context!");
	}

}
