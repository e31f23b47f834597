/*
 * Wires the message-processing pipeline at startup. init registers nine named actions with the
 * ActionManager singleton, then three Kafka-backed buckets with the BucketManager singleton, each
 * paired with its own context factory. Finally it builds and starts a TaskProcessExecutor over the
 * bucket manager. Action and factory instances are obtained through CommonConfigUtils.getInstance.
 */
package com.ixnodor.doem.artemis.server.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.bucket.ActionManager;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.KafkaTaskBucket;
import com.ixnodor.doem.artemis.bucket.TaskProcessExecutor;
import com.ixnodor.doem.artemis.server.action.GroupCondenseAction;
import com.ixnodor.doem.artemis.server.action.IncidentAssignAction;
import com.ixnodor.doem.artemis.server.action.IncidentAutoInvalidAction;
import com.ixnodor.doem.artemis.server.action.IncidentAutoInvalidProcessAction;
import com.ixnodor.doem.artemis.server.action.IncidentHandleAction;
import com.ixnodor.doem.artemis.server.action.IncidentInvalidAction;
import com.ixnodor.doem.artemis.server.action.IncidentMergeAction;
import com.ixnodor.doem.artemis.server.action.IncidentRemoveAction;
import com.ixnodor.doem.artemis.server.action.IncidentSilenceAction;
import com.ixnodor.doem.artemis.server.bucketcontext.GroupProcessContextFactory;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentAssignContextFactory;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContextFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProcessBucketInit {
	private static final Logger log = LoggerFactory.getLogger(MessageProcessBucketInit.class);
	/**
	 * Action names are the keys passed with messages, as in sendAll, to reach a registered action;
	 * they are used verbatim, mixed capitalisation included. As compile-time string constants they
	 * are inlined into callers such as the test contexts, so reading them does not initialise this
	 * class or load the configuration below.
	 */
	public static final String ACTION_GROUP_CONDENSE = "GroupCondenseAction";
	public static final String ACTION_INCIDENT_MERGE = "incidentMergeAction";
	public static final String ACTION_INCIDENT_HANDLE = "incidentHandleAction";
	public static final String ACTION_INCIDENT_INVALID = "IncidentInvalidAction";
	public static final String ACTION_INCIDENT_AUTO_INVALID = "IncidentAutoInvalidAction";
	public static final String ACTION_INCIDENT_ASSIGN = "incidentAssignAction";
	public static final String ACTION_INCIDENT_SILENCE = "incidentSilenceAction";
	public static final String ACTION_INCIDENT_REMOVE = "incidentRemoveAction";
	public static final String ACTION_INCIDENT_AUTO_INVALID_PROCESS = "IncidentAutoInvalidProcessAction";

	/**
	 * Bucket names are read from configuration once, when the class is initialised; a missing key
	 * falls back to its default, so an unset group_process_bucket.name gives
	 * "group_process_bucket". Each name is both the registration key and the KafkaTaskBucket's
	 * constructor argument.
	 */
	public static final String BUCKET_GROUP_PROCESS = CommonConfigUtils.getConf().getString("group_process_bucket.name",
			"group_process_bucket");
	public static final String BUCKET_INCIDENT_PROCESS = CommonConfigUtils.getConf()
			.getString("incident_process_bucket.name", "incident_process_bucket");
	public static final String BUCKET_INCIDENT_ASSIGN = CommonConfigUtils.getConf()
			.getString("incident_assign_bucket.name", "incident_assign_bucket");

	/**
	 * These are process-wide singletons, shared with every other caller of
	 * BucketManager.getInstance and ActionManager.getInstance, such as the test contexts that send
	 * through the bucket manager.
	 */
	private static BucketManager bucketManager = BucketManager.getInstance();
	private static ActionManager actionManager = ActionManager.getInstance();

	public static void init() {
		try {
			actionManager.registAction(ACTION_GROUP_CONDENSE,
					CommonConfigUtils.getInstance(GroupCondenseAction.class));
			actionManager.registAction(ACTION_INCIDENT_MERGE,
					CommonConfigUtils.getInstance(IncidentMergeAction.class));
			actionManager.registAction(ACTION_INCIDENT_HANDLE,
					CommonConfigUtils.getInstance(IncidentHandleAction.class));
			actionManager.registAction(ACTION_INCIDENT_INVALID,
					CommonConfigUtils.getInstance(IncidentInvalidAction.class));
			actionManager.registAction(ACTION_INCIDENT_AUTO_INVALID,
					CommonConfigUtils.getInstance(IncidentAutoInvalidAction.class));
			actionManager.registAction(ACTION_INCIDENT_AUTO_INVALID_PROCESS,
					CommonConfigUtils.getInstance(IncidentAutoInvalidProcessAction.class));
			actionManager.registAction(ACTION_INCIDENT_ASSIGN,
					CommonConfigUtils.getInstance(IncidentAssignAction.class));
			actionManager.registAction(ACTION_INCIDENT_SILENCE,
					CommonConfigUtils.getInstance(IncidentSilenceAction.class));
			actionManager.registAction(ACTION_INCIDENT_REMOVE,
					CommonConfigUtils.getInstance(IncidentRemoveAction.class));

			// Each bucket pairs a KafkaTaskBucket named after the configured bucket with a context
			// factory. The incident process bucket, for instance, gets
			// IncidentProcessContextFactory, whose contexts the remove and silence actions cast to
			// IncidentProcessContext.
			bucketManager.registBucket(BUCKET_GROUP_PROCESS, new KafkaTaskBucket(BUCKET_GROUP_PROCESS),
					CommonConfigUtils.getInstance(GroupProcessContextFactory.class));

			bucketManager.registBucket(BUCKET_INCIDENT_PROCESS, new KafkaTaskBucket(BUCKET_INCIDENT_PROCESS),
					CommonConfigUtils.getInstance(IncidentProcessContextFactory.class));

			bucketManager.registBucket(BUCKET_INCIDENT_ASSIGN, new KafkaTaskBucket(BUCKET_INCIDENT_ASSIGN),
					CommonConfigUtils.getInstance(IncidentAssignContextFactory.class));

			// The executor receives the shared bucket manager, so it works with the buckets
			// registered above.
			TaskProcessExecutor executor = new TaskProcessExecutor(bucketManager);
			executor.start();

		} catch (Exception e) {
			// Any failure is logged and rethrown: the remaining registrations and the executor start
			// are skipped, so init must not return normally.
			log.error(ExceptionUtils.getStackTrace(e));
			throw new IllegalStateException("Message process bucket init failed", e);
		}
	}
}
