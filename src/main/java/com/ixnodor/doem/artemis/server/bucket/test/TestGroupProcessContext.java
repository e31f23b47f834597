/*
 * Test context that collects the raw-message models added by TestGroupCondenseAction. On commit it
 * sends the whole list in one sendAll call to the bucket named "incident_process_bucket_testaaa",
 * under the incidentMergeAction action name.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestGroupProcessContext extends Context {

	private static final Logger log = LoggerFactory.getLogger(TestGroupProcessContext.class);

	private BucketManager bucketManager = BucketManager.getInstance();

	private List<TestRawMessageModel> rawMessages = new ArrayList<>();

	public void addRawMessage(TestRawMessageModel rawMessageModel) {
		rawMessages.add(rawMessageModel);
	}

	@Override
	public void commit() {
		bucketManager.sendAll("incident_process_bucket_testaaa", MessageProcessBucketInit.ACTION_INCIDENT_MERGE,
				rawMessages);
	}
}
