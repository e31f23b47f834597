/*
 * Builds an Ignite-backed task pipeline and drives it with synthetic load. init registers three
 * actions, then builds three IgniteQueueTaskBucket instances and registers them with the shared
 * BucketManager. Each bucket has its own ClusterPollingSchedulStrategy on one Ignite instance and
 * its own context factory. init then starts a TaskProcessExecutor over that manager. main runs
 * UnitTest.init, then init, then starts one thread that sends batches of group models to the group
 * bucket under the condense action.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.bucket.ActionManager;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.ClusterPollingSchedulStrategy;
import com.ixnodor.doem.artemis.bucket.IgniteQueueTaskBucket;
import com.ixnodor.doem.artemis.bucket.TaskProcessExecutor;
import com.ixnodor.dpm.common.application.UnitTest;
import com.ixnodor.dpm.common.util.ConfigUtil;
import com.ixnodor.dpm.common.util.IgniteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ignite.Ignite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * test class for ignite model
 */
public class TestMessageProcessBucket {
  private static final Logger log = LoggerFactory.getLogger(TestMessageProcessBucket.class);

  /**
   * Keys under which ActionManager holds actions; init registers the merge, condense and assign
   * names, and send addresses the condense one.
   */
  public static final String ACTION_GROUP_CONDENSE = "GroupCondenseAction";
  public static final String ACTION_INCIDENT_HANDLE = "incidentHandleAction";
  public static final String ACTION_INCIDENT_INVALID = "IncidentInvalidAction";
  public static final String ACTION_INCIDENT_MERGE = "incidentMergeAction";
  public static final String ACTION_INCIDENT_ASSIGN = "incidentAssignAction";

  /**
   * The same constant goes to registBucket and to sendAll, so the names always match exactly.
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
    // Any exception from registration, bucket construction or executor start is only logged below,
    // so init returns normally and main still starts the sender thread.
    try {
      actionManager.registAction(ACTION_INCIDENT_MERGE,
          CommonConfigUtils.getInstance(TestIncidentMergeAction.class));
      actionManager.registAction(ACTION_GROUP_CONDENSE,
          CommonConfigUtils.getInstance(TestGroupCondenseAction.class));
      actionManager.registAction(ACTION_INCIDENT_ASSIGN,
          CommonConfigUtils.getInstance(TestIncidentAssignAction.class));

      // Default size when a config key is absent; on an 8-processor machine with no
      // group_process_bucket.size entry the group bucket gets 8.
      int bucketCount = Runtime.getRuntime().availableProcessors();
      Ignite ignite = IgniteUtil.getIgnite();
      IgniteQueueTaskBucket groupProcessBucket = new IgniteQueueTaskBucket(
          ConfigUtil.getConf().getInt("group_process_bucket.size", bucketCount), BUCKET_GROUP_PROCESS);
      // Each bucket gets its own strategy, built from that bucket and the shared Ignite instance,
      // before it is registered.
      groupProcessBucket
          .setTaskSchedulStrategy(new ClusterPollingSchedulStrategy<>(groupProcessBucket, ignite));
      bucketManager.registBucket(TestMessageProcessBucket.BUCKET_GROUP_PROCESS, groupProcessBucket,
          CommonConfigUtils.getInstance(TestGroupProcessContextFactory.class));

      IgniteQueueTaskBucket incidentProcessBucket = new IgniteQueueTaskBucket(
          ConfigUtil.getConf().getInt("incident_process_bucket.size", bucketCount), BUCKET_INCIDENT_PROCESS);
      incidentProcessBucket
          .setTaskSchedulStrategy(new ClusterPollingSchedulStrategy<>(incidentProcessBucket, ignite));
      bucketManager.registBucket(TestMessageProcessBucket.BUCKET_INCIDENT_PROCESS, incidentProcessBucket,
          CommonConfigUtils.getInstance(TestIncidentProcessContextFactory.class));

      IgniteQueueTaskBucket incidentAssignBucket = new IgniteQueueTaskBucket(
          ConfigUtil.getConf().getInt("incident_assign_bucket.size", bucketCount), BUCKET_INCIDENT_ASSIGN);
      incidentAssignBucket
          .setTaskSchedulStrategy(new ClusterPollingSchedulStrategy<>(incidentAssignBucket, ignite));
      bucketManager.registBucket(TestMessageProcessBucket.BUCKET_INCIDENT_ASSIGN, incidentAssignBucket,
          CommonConfigUtils.getInstance(TestIncidentAssignContextFactory.class));

      // Built after all three registrations, so the manager it wraps already holds every bucket
      // when start runs.
      TaskProcessExecutor executor = new TaskProcessExecutor(bucketManager);
      executor.start();
    } catch (Exception e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
  }

  public static void main(String[] args) {
    UnitTest.init();
    init();

    // A non-daemon thread, so the JVM keeps running after main returns until the loop ends.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // 5000 batches of 10 messages, 50,000 in total.
        for (int j = 0; j < 5000; j++) {
          send();
        }
      }
    });

    thread.start();
  }

  /**
   * send all
   */
  private static void send() {
    List<TestRawMessageGroupModel> messages = new ArrayList<TestRawMessageGroupModel>();
    for (int i = 0; i < 10; i++) {
      TestRawMessageGroupModel testRawMessageGroupModel = new TestRawMessageGroupModel();
      // getAndIncrement returns the old value, so identities run from TestRawMessageGroupModel_0
      // to TestRawMessageGroupModel_49999 with no repeats.
      testRawMessageGroupModel.setIdentity("TestRawMessageGroupModel_" + atomicInteger.getAndIncrement());
      messages.add(testRawMessageGroupModel);
    }
    // The whole batch of 10 goes out in one sendAll call.
    bucketManager.sendAll(TestMessageProcessBucket.BUCKET_GROUP_PROCESS,
        TestMessageProcessBucket.ACTION_GROUP_CONDENSE, messages);

  }

  public static AtomicInteger atomicInteger = new AtomicInteger(0);

}
