package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestIncidentProcessContext extends Context {

	private static final Logger log = LoggerFactory.getLogger(TestIncidentProcessContext.class);

	private BucketManager bucketManager = BucketManager.getInstance();

	private List<TestIncidentAssignModel> rawMessages = new ArrayList<>();

	public void addRawMessage(TestIncidentAssignModel rawMessageModel) {
		rawMessages.add(rawMessageModel);
	}

	@Override
	public void commit() {
		// Forwards every buffered assign model to the fixed name "incident_assign_bucket_testaaa",
		// under which both test harnesses register their assign bucket, not to the configured
		// BUCKET_INCIDENT_ASSIGN.
		bucketManager.sendAll("incident_assign_bucket_testaaa", MessageProcessBucketInit.ACTION_INCIDENT_ASSIGN,
				rawMessages);
	}
}
