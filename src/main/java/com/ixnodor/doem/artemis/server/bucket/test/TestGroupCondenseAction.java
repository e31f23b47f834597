/*
 * Test action for the group stage. For each message it builds a TestRawMessageModel whose identity
 * is the message identity plus "_TestGroupCondenseAction", so "g1" becomes
 * "g1_TestGroupCondenseAction". It buffers that model in the TestGroupProcessContext, whose commit
 * forwards the buffer as merge messages. The context passed in must be of that type, since it is
 * cast directly.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestGroupCondenseAction implements Action<ActionMessage<TestRawMessageGroupModel>> {

	private static final Logger log = LoggerFactory.getLogger(TestGroupCondenseAction.class);

	public static AtomicInteger atomicInteger = new AtomicInteger(0);

	@Override
	public void execute(ActionMessage<TestRawMessageGroupModel> message, Context context) {

		TestGroupProcessContext testGroupProcessContext = (TestGroupProcessContext) context;

		String identity = message.getIdentity() + "_TestGroupCondenseAction";

		TestRawMessageModel testRawMessageModel = new TestRawMessageModel();
		testRawMessageModel.setIdentity(identity);

		testGroupProcessContext.addRawMessage(testRawMessageModel);
	}
}
