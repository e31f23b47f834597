/*
 * At startup, when isAlgorithm is 1, ensures the algorithm parameter and result Kafka topics exist
 * and logs their partition counts. It then starts two sets of endless worker loops on a shared
 * cached thread pool. One set drains incidentAssignModels and sends each model to the
 * incident-assign bucket through BucketManager. The other drains processDataQueue, parses each
 * JSON string into an alert message map and a MergeRule, and passes them to
 * AiMergeService.processMsg. Both queues are public static, so other code feeds them; topic setup
 * failures are only logged, and the workers start regardless.
 */
package com.ixnodor.doem.artemis.server.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAssignModel;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.service.AiMergeService;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 算法相关配置
 */
@Component
public class AlgorithmTopicInit {

    private static final Logger log = LoggerFactory.getLogger(AlgorithmTopicInit.class);

    @Autowired
    private Config config;

    @Autowired
    private AiMergeService aiMergeService;

    /** 算法分配给的工单，直接处理掉告警 */
    public static LinkedBlockingQueue<IncidentAssignModel> incidentAssignModels = new LinkedBlockingQueue<>(100_0000);

    /** 待算法处理的数据队列 */
    public static volatile BlockingQueue<String> processDataQueue = new LinkedBlockingQueue<>();

    /** threadPools */
    private static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    private BucketManager bucketManager = BucketManager.getInstance();

    /**
     * Loops started per queue, so eight pool threads in all stay occupied.
     */
    private static final int threadCount = 4;

    /**
     * Runs once after injection, so config and aiMergeService are set before the workers use them.
     */
    @PostConstruct
    public void init() {
        // 0. 建topic操作
        try {
            // Topic setup runs only when isAlgorithm is exactly 1; the default is 0.
            int isAlgorithm = config.getInt("isAlgorithm", 0);
            if (isAlgorithm == 1) {
                // Partition and replication counts default to 1 and apply to both topics. They
                // matter only when a topic is created; an existing topic keeps its own layout.
                int partition = config.getInt("kafka.msg.partition", 1);
                int replication = config.getInt("kafka.msg.replication", 1);
                // A count of 0 means the topic description could not be read.
                int msgResultPartitionCount = createKafaTopic(config.getString("kafka.bootstrap.servers"), config.getString("kafka.msg.result.topic", "artemis_msg_result"), partition, replication);
                int msgParamPartitionCount = createKafaTopic(config.getString("kafka.bootstrap.servers"), config.getString("kafka.msg.param.topic", "artemis_msg"), partition, replication);
                log.info("resultPartitionCount:{}, paramPartitionCount:{}", msgResultPartitionCount, msgParamPartitionCount);
            }
        } catch (Exception e) {
            // The failure is logged and init carries on, so the worker loops below still start.
            log.error(ExceptionUtils.getStackTrace(e));
        }

        // 1. 算法分配给的工单，直接处理掉告警
        for (int i = 0; i < threadCount; i++) {
            // Each loop runs forever, blocking in take() while the queue is empty.
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // This queue is bounded at 1,000,000 entries.
                            IncidentAssignModel incidentAssignModel = incidentAssignModels.take();
                            log.info("take incidentAssignModel:{}", JSON.toJSONString(incidentAssignModel));

                            bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_ASSIGN, "incidentAssignAction", incidentAssignModel);
                        } catch (Exception e) {
                            // Every exception is logged and the loop continues, including
                            // InterruptedException from take(), so interrupting the thread does
                            // not end it.
                            log.error("#%&assign_error#%&incidentAssignModels:{}", ExceptionUtils.getStackTrace(e));
                        }
                    }
                }
            });
        }

        // 2. 算法处理队列
        for (int i = 0; i < threadCount; i++) {
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // This queue has no capacity bound.
                            String data = processDataQueue.take();
                            JSONObject jsonObject = JSON.parseObject(data);
                            // The payload must be a JSON object holding an alertMessageMap object
                            // and a mergeRule value. The mergeRule value is turned back into text
                            // and parsed again as a MergeRule.
                            Map<String, Object> alertMessageMap = (Map<String, Object>) jsonObject.get("alertMessageMap");
                            MergeRule mergeRule = JSON.parseObject(String.valueOf(jsonObject.get("mergeRule")), MergeRule.class);
                            aiMergeService.processMsg(alertMessageMap, mergeRule);
                        } catch (Exception e) {
                            log.error("#%&algorithm_error#%&processDataQueue:{}", ExceptionUtils.getStackTrace(e));
                        }
                    }
                }
            });
        }
    }

    /**
     * 不存在时创建topic，返回其分区数
     */
    private int createKafaTopic(String brokerStr, String topic, int partition, Integer replication) {
        // Stays 0 unless the topic description is read, which is how the caller sees a failure.
        int partitionCount = 0;
        AdminClient adminClient = null;
        // Topic creation waits up to algorithm.topic.init.timeout, default 30000 ms. Listing
        // topics waits a fixed 60 s and describing waits 5 s.
        long timeout = config.getLong("algorithm.topic.init.timeout", 30000L);
        try {
            Properties properties = new Properties();
            properties.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, brokerStr);

            // Each call creates its own admin client, which the finally block closes.
            adminClient = AdminClient.create(properties);
            ListTopicsResult topicList = adminClient.listTopics();
            KafkaFuture<Set<String>> topicNamesFuture = topicList.names();
            Set<String> topicNames = topicNamesFuture.get(60000, TimeUnit.MILLISECONDS);
            // 判断topic存在与否
            if (!topicNames.contains(topic)) {
                // A topic is created only when it is missing from the listing; replication is
                // narrowed to short for NewTopic.
                NewTopic newTopic = new NewTopic(topic, partition, replication.shortValue());
                CreateTopicsResult result = adminClient.createTopics(Collections.singletonList(newTopic));
                // 判断是否创建成功
                result.all().get(timeout, TimeUnit.MILLISECONDS);
                // The get() above already waited for completion, so isDone() reports true here.
                log.info("#%&algorithm_info#%&create topic {} result：{}", topic, result.all().isDone());
            }

            // The topic is described whether or not it was just created.
            DescribeTopicsResult describeTopicsResult = adminClient.describeTopics(Collections.singletonList(topic));
            Map<String, TopicDescription> descMap = describeTopicsResult.all().get(5000, TimeUnit.MILLISECONDS);
            if (descMap != null) {
                TopicDescription desc = descMap.get(topic);
                partitionCount = desc.partitions().size();
            }

        } catch (TopicExistsException e) {
            // In every failure branch the exception is logged with the broker and topic, and the
            // method returns 0.
            log.error("#%&algorithm_error#%&topic exists exception, brokerStr:{}, topic:{}, exception:{}", brokerStr, topic, ExceptionUtils.getStackTrace(e));
        } catch (TimeoutException e) {
            // This is Kafka's own TimeoutException; the java.util.concurrent one thrown by the
            // timed get() calls is caught next.
            log.error("#%&algorithm_error#%&adminClient timout exception, conbrokerStr:{}, topic:{}, exception:{}", brokerStr, topic, ExceptionUtils.getStackTrace(e));
        } catch (InterruptedException | java.util.concurrent.TimeoutException | ExecutionException e) {
            log.error("#%&algorithm_error#%&wait create topic result expcetion, brokerStr:{}, topic:{}, exception:{}", brokerStr, topic, ExceptionUtils.getStackTrace(e));
        } catch (Exception e) {
            log.error("#%&algorithm_error#%&create topic expcetion, brokerStr:{}, topic:{}, exception:{}", brokerStr, topic, ExceptionUtils.getStackTrace(e));
        } finally {
            if (adminClient != null) {
                adminClient.close();
            }
        }

        return partitionCount;
    }


}
