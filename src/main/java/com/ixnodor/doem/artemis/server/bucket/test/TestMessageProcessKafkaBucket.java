/*
 * Sets up the same three actions and three buckets as the Ignite test, but backs each bucket with
 * a KafkaTaskBucket built from its name alone. These buckets get no scheduling strategy or
 * configured size. A TaskProcessExecutor is then started over the shared BucketManager. main runs
 * UnitTest.init and init, then one thread sends 5000 batches of 10 group models to the group
 * bucket under the condense action.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.bucket.ActionManager;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.KafkaTaskBucket;
import com.ixnodor.doem.artemis.bucket.TaskProcessExecutor;
import com.ixnodor.dpm.common.application.UnitTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * test class for kafka bucket
 */
public class TestMessageProcessKafkaBucket {
  private static final Logger log = LoggerFactory.getLogger(TestMessageProcessKafkaBucket.class);

  public static final String ACTION_GROUP_CONDENSE = "GroupCondenseAction";
  public static final String ACTION_INCIDENT_HANDLE = "incidentHandleAction";
  public static final String ACTION_INCIDENT_INVALID = "IncidentInvalidAction";
  public static final String ACTION_INCIDENT_MERGE = "incidentMergeAction";
  public static final String ACTION_INCIDENT_ASSIGN = "incidentAssignAction";

  /**
   * The names the test contexts send to; TestMessageProcessBucket registers the same names.
   */
  public static final String BUCKET_GROUP_PROCESS = "group_process_bucket_testaaa";
  public static final String BUCKET_INCIDENT_PROCESS = "incident_process_bucket_testaaa";
  public static final String BUCKET_INCIDENT_ASSIGN = "incident_assign_bucket_testaaa";

  private static BucketManager bucketManager = BucketManager.getInstance();
  private static ActionManager actionManager = ActionManager.getInstance();

  /**
   * init bucket context
   */
  public static void init() {
    // Setup failures are only logged, so main goes on to start the sender even if a bucket was not
    // registered.
    try {
      actionManager.registAction(ACTION_INCIDENT_MERGE,
          CommonConfigUtils.getInstance(TestIncidentMergeAction.class));
      actionManager.registAction(ACTION_GROUP_CONDENSE,
          CommonConfigUtils.getInstance(TestGroupCondenseAction.class));
      actionManager.registAction(ACTION_INCIDENT_ASSIGN,
          CommonConfigUtils.getInstance(TestIncidentAssignAction.class));

      // The bucket name is passed both to the constructor and to registBucket.
      KafkaTaskBucket groupProcessBucket = new KafkaTaskBucket(BUCKET_GROUP_PROCESS);
      bucketManager.registBucket(TestMessageProcessKafkaBucket.BUCKET_GROUP_PROCESS, groupProcessBucket,
          CommonConfigUtils.getInstance(TestGroupProcessContextFactory.class));

      KafkaTaskBucket incidentProcessBucket = new KafkaTaskBucket(BUCKET_INCIDENT_PROCESS);
      bucketManager.registBucket(TestMessageProcessKafkaBucket.BUCKET_INCIDENT_PROCESS,
          incidentProcessBucket,
          CommonConfigUtils.getInstance(TestIncidentProcessContextFactory.class));

      KafkaTaskBucket incidentAssignBucket = new KafkaTaskBucket(BUCKET_INCIDENT_ASSIGN);
      bucketManager.registBucket(TestMessageProcessKafkaBucket.BUCKET_INCIDENT_ASSIGN,
          incidentAssignBucket,
          CommonConfigUtils.getInstance(TestIncidentAssignContextFactory.class));

      // Created after all three registrations, so the manager it wraps holds every bucket at
      // start.
      TaskProcessExecutor executor = new TaskProcessExecutor(bucketManager);
      executor.start();
    } catch (Exception e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
  }

  public static void main(String[] args) {
    UnitTest.init();
    init();
    // A non-daemon thread, so the process stays alive after main returns while the 50,000 messages
    // are sent.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        for (int j = 0; j < 5000; j++) {
          send();
        }
      }
    });

    thread.start();
  }

  /**
   * to test send task to group
   */
  private static void send() {
    List<TestRawMessageGroupModel> messages = new ArrayList<TestRawMessageGroupModel>();
    for (int i = 0; i < 10; i++) {
      TestRawMessageGroupModel testRawMessageGroupModel = new TestRawMessageGroupModel();
      // This counter is separate from the one in TestMessageProcessBucket, so identities here also
      // start at TestRawMessageGroupModel_0 and reach TestRawMessageGroupModel_49999 after one
      // run.
      testRawMessageGroupModel.setIdentity("TestRawMessageGroupModel_" + atomicInteger.getAndIncrement());
      messages.add(testRawMessageGroupModel);
    }
    bucketManager.sendAll(TestMessageProcessKafkaBucket.BUCKET_GROUP_PROCESS,
        TestMessageProcessKafkaBucket.ACTION_GROUP_CONDENSE, messages);

  }

  /**
   * Atomic, so concurrent send calls never reuse an identity.
   */
  public static AtomicInteger atomicInteger = new AtomicInteger(0);

}
