/*
 * Turns grouped raw messages plus their merge-rule results into RawMessageGroupAndRuleModel
 * objects and hands them to background senders through a static unbounded queue. process() takes a
 * ready merge-rule result, while processForJH() first builds one from the message's merge rule id.
 * Both methods only enqueue and then return. After injection, init() starts threadCount endless
 * workers. Each worker takes a model, offers it to RecoverJudgerVerticle's queue, and sends it to
 * the group-process bucket as a "GroupCondenseAction".
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.recover.RecoverJudgerVerticle;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.RawMessageGroupModel;
import com.ixnodor.doem.artemis.server.service.MergeRuleMatchService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.service.RawMessageProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * 根据聚合规则得到事件的信息，将原始消息和事件信息封装成消息入队列，
 * 由后台线程从队列中取出并发送到分桶。
 */
@Service
@Primary
public class RawMessageProcessServiceImpl implements RawMessageProcessService {
    private static final Logger log = LoggerFactory.getLogger(RawMessageProcessServiceImpl.class);
    @Autowired
    private Config config;
    @Autowired
    private MergeRuleMatchService mergeRuleMatchService;
    @Autowired
    private MergeRuleService mergeRuleService;
    /**
     * One shared bucket manager, obtained once at class load and used by every worker.
     */
    private static BucketManager bucketManager = BucketManager.getInstance();
    /**
     * Static and public, so every instance and outside code share this one queue. It is unbounded,
     * so offer() does not block and producers never wait for the senders.
     */
    public static LinkedBlockingQueue<RawMessageGroupAndRuleModel> queue = new LinkedBlockingQueue<>();
    /**
     * A cached pool creates threads on demand, so each of the threadCount never-ending tasks gets
     * its own thread.
     */
    private static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Number of sender workers started by init(); it defaults to 4 when the property is absent.
     */
    @Value("${messageProcessBucketSender.threadCount:4}")
    private int threadCount;
    /**
     * Runs after field injection, so threadCount already holds the configured value when the loop
     * reads it.
     */
    @PostConstruct
    private void init(){
        //启动发送线程，持续从队列取消息发送到分桶
        for(int i=0;i<threadCount;i++){
            cachedThreadPool.execute(() -> {
                // The loop never exits; an interrupt is only logged, and the worker goes back to
                // take().
                while(true){
                    try {
                        RawMessageGroupAndRuleModel rawMessageModel = queue.take();
                        // Self-healing judges every message too (RecoverJudgerVerticle).
                        RecoverJudgerVerticle.RAW_MESSAGE_GROUP_MODELS_QUEUE.offer(rawMessageModel);
                        bucketManager.send(MessageProcessBucketInit.BUCKET_GROUP_PROCESS, "GroupCondenseAction", rawMessageModel);
                    } catch (InterruptedException e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            });
        }
    }

    @Override
    public void process(RawMessageGroupModel rawMessage, MergeRuleResult mergeRuleResult) throws Exception {
        log.info("process ... {}", JSON.toJSONString(rawMessage));
        Map<String, MergeRuleResult> identitys = new HashMap<>();
        identitys.put(mergeRuleResult.getIncidentNameIdentity(), mergeRuleResult);
        RawMessageGroupAndRuleModel rawMessageModel = new RawMessageGroupAndRuleModel();
        BeanUtils.copyProperties(rawMessage, rawMessageModel);
        rawMessageModel.setMergeRuleResults(identitys);
        log.info("send msg to bucket ... {}", JSON.toJSONString(rawMessageModel));
        queue.offer(rawMessageModel);
    }

    @Override
    public void processForJH(RawMessageGroupModel rawMessage) throws Exception {
        // The merge rule is looked up by the account and rule id carried in the message. The
        // incident name comes from the group and appId, the identity comes from that name, and the
        // display name comes from the group, all using that rule.
        MergeRule mergeRule = mergeRuleService.getMergeRule(rawMessage.getAccountId(), rawMessage.getMergeRuleId());
        IncidentName incidentName = mergeRuleMatchService.generateIncidentName(rawMessage.getGroup(), rawMessage.getAppId(), mergeRule);
        String incidentNameIdentity = mergeRuleMatchService.getIncidentNameIdentity(incidentName);
        IncidentDisplayName incidentDisplayName = mergeRuleMatchService.generateIncidentDisplayName(rawMessage.getGroup(), mergeRule);
        MergeRuleResult mergeRuleResult = new MergeRuleResult(mergeRule, incidentName, incidentDisplayName, incidentNameIdentity);
        Map<String, MergeRuleResult> identitys = new HashMap<>();
        identitys.put(mergeRuleResult.getIncidentNameIdentity(), mergeRuleResult);

        RawMessageGroupAndRuleModel rawMessageModel = new RawMessageGroupAndRuleModel();
        BeanUtils.copyProperties(rawMessage, rawMessageModel);
        rawMessageModel.setMergeRuleResults(identitys);
        // The model is enqueued just like in process(), so it takes the same worker path to the
        // bucket.
        queue.offer(rawMessageModel);
    }

    /**
     * Delegates to the match service and returns its list unchanged.
     */
    private List<MergeRuleResult> matchMergeRule(String accountId, String appid, Map<String, Object> group) {
        List<MergeRuleResult> mergeRuleResults = mergeRuleMatchService.matchMergeRule(accountId, appid, group);
        return mergeRuleResults;
    }

    @Override
    public List<MergeRule> matchMergeRuleByRawMessageMap(String accountId, String appid, Map<String, Object> rawMessageMap) {
        List<MergeRule> mergeRules = mergeRuleMatchService.matchMergeRuleForJH(accountId, appid, rawMessageMap);
        return mergeRules;
    }

}
