/*
 * Test action for the merge stage. For each raw message it creates a TestIncidentAssignModel whose
 * identity is "TestIncidentAssignModel_" followed by the message identity, so "a1" becomes
 * "TestIncidentAssignModel_a1". It buffers that model in the TestIncidentProcessContext, which
 * forwards the buffer to the assign bucket on commit. The context must be of that type, since it
 * is cast directly.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestIncidentMergeAction implements Action<ActionMessage<TestRawMessageModel>> {

	private static final Logger log = LoggerFactory.getLogger(TestIncidentMergeAction.class);

	public static AtomicInteger atomicInteger = new AtomicInteger(0);

	@Override
	public void execute(ActionMessage<TestRawMessageModel> message, Context context) {

		TestIncidentProcessContext testIncidentProcessContext = (TestIncidentProcessContext) context;

		String identity = "TestIncidentAssignModel_" + message.getIdentity();

		TestIncidentAssignModel testIncidentAssignModel = new TestIncidentAssignModel();
		testIncidentAssignModel.setIdentity(identity);

		testIncidentProcessContext.addRawMessage(testIncidentAssignModel);

	}
}
