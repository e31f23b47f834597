/*
 * Terminal test action that only counts the messages it receives in a shared static counter and
 * logs the count at every thousandth call (1000, 2000, ...). The message and context are not used.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestIncidentAssignAction implements Action<ActionMessage<TestIncidentAssignModel>> {

	private static final Logger log = LoggerFactory.getLogger(TestIncidentAssignAction.class);

	public static AtomicInteger atomicInteger = new AtomicInteger(0);

	@Override
	public void execute(ActionMessage<TestIncidentAssignModel> message, Context context) {

		int count = atomicInteger.incrementAndGet();
		if (count % 1000 == 0) {
			log.info(count + "");
		}

	}
}
