/*
 * Keeps one recurring cleanup job for each started GC rule and carries out that cleanup. Every ten
 * seconds, execute polls all GC rules. A STARTED rule not yet in the shared static schedulerMap
 * gets a once-a-minute task on the scheduler. A rule with any other non-blank status that is in
 * the map has its task cancelled and removed. manualGc runs the same cleanup once on a new thread.
 * The cleanup lists closed incidents older than the rule's cutoff for the rule's merge rules. For
 * each incident with a cached message group that matches the rule's criteria, it queues a remove
 * request on the incident-process bucket.
 */
package com.ixnodor.doem.artemis.server.executors;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentRemoveModel;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentMenuEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.service.GcRuleService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

@Component
public class GcRuleSchedulerManager {
    private final static Logger log = LoggerFactory.getLogger(GcRuleSchedulerManager.class);
    /**
     * Created here rather than injected; init configures it once after injection, and every GC
     * rule task shares its threads.
     */
    private ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
    @Autowired
    private GcRuleService gcRuleService;
    @Autowired
    private IncidentService incidentService;
    @Autowired
    private IncidentDAO incidentDAO;
    /**
     * Singleton bucket manager; removals go through it as queued requests rather than direct
     * deletes.
     */
    private BucketManager bucketManager = BucketManager.getInstance();
    /**
     * Spring cron for second zero of every minute, so each started rule's cleanup fires once a
     * minute.
     */
    private static final String CRON = "0 0/1 * * * ?";

    //定义线程池key GcRuleName
    public static Map<String, ScheduledFuture<?>> schedulerMap = new ConcurrentHashMap<>();

    /**
     * Runs once after dependency injection, before the scheduled polls submit tasks; on shutdown
     * the scheduler waits up to 60 seconds for running cleanups.
     */
    @PostConstruct
    public void init() {
        threadPoolTaskScheduler.initialize();
        threadPoolTaskScheduler.setPoolSize(20);
        threadPoolTaskScheduler.setThreadNamePrefix("gcRuleTaskExecutor-");
        threadPoolTaskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        threadPoolTaskScheduler.setAwaitTerminationSeconds(60);
    }

    /**
     * Polls every ten seconds; any exception from one sync is logged here, so the next poll still
     * runs.
     */
    @Scheduled(cron = "*/10 * * * * ?")
    public void execute() {
        log.debug("#%&gcrule_scheduler#%&gcRuleSchedulerJobHandler start.");
        try {
            workForGcRuleData();
        } catch (Exception e) {
            log.error("#%&gcrule_scheduler#%&--------gc策略线程同步--------error--------", e);
        }
    }

    /**
     * Reconciles schedulerMap with rule status, keyed by rule name, so rules that share a name
     * share one entry. A blank status neither starts nor stops a rule. Example: a STARTED rule "a"
     * that is absent gets a future. A later poll that sees status STOPPED cancels that future and
     * drops the key, so setting it back to STARTED schedules it again.
     */
    public void workForGcRuleData() throws Exception {
        List<GcRule> gcRules = gcRuleService.listAllGCRules(null);
        for (GcRule gcRule : gcRules) {
            String status = gcRule.getStatus();
            String schedulerKey = gcRule.getName();
            //如果未执行且状态为开启状态，则进行开启
            if (StringUtils.isNotBlank(status) && status.equalsIgnoreCase(AlertSourceStatusEnum.STARTED.name()) && (!schedulerMap.containsKey(schedulerKey))) {
                // The task keeps using the GcRule object read on this poll; rule objects fetched
                // by later polls do not replace it while the key stays in schedulerMap.
                ScheduledFuture<?> future = threadPoolTaskScheduler.schedule(() -> {
                            log.info("#%&gcrule_scheduler#%&执行gc策略{}, 时间: {}", schedulerKey, new Date());
                            try {
                                executeWithGcRule(gcRule);
                            } catch (Exception e) {
                                log.error("#%&gcrule_scheduler#%&执行gc策略失败，异常信息：{}", ExceptionUtils.getStackTrace(e));
                            }
                        }
                        , new CronTrigger(CRON));
                schedulerMap.put(schedulerKey, future);
            }

            //如果已执行且状态为关闭，则进行移除
            if (StringUtils.isNotBlank(status) && !status.equalsIgnoreCase(AlertSourceStatusEnum.STARTED.name()) && schedulerMap.containsKey(schedulerKey)) {
                ScheduledFuture<?> future = schedulerMap.get(schedulerKey);
                // Passing true interrupts a cleanup that is running at this moment; the trigger
                // fires no further runs.
                future.cancel(true);
                log.info("#%&gcrule_scheduler#%&线程池移除gc策略{}, 时间: {}", schedulerKey, new Date());
                schedulerMap.remove(schedulerKey);
            }
        }
    }


    /**
     * Runs one cleanup for the given rule on a new unpooled thread and returns at once. The
     * "finished" log means the thread was started, not that the cleanup completed, and errors
     * reach only the log.
     */
    public void manualGc(String accountId,String gcRuleId) throws Exception {
        log.info("Manual gc, ruleId:{}", gcRuleId);
        GcRule gcRule = gcRuleService.getGCRule(accountId, gcRuleId);
        Thread thread = new Thread(() -> {
            log.info("执行gc策略" + new Date());
            try {
                executeWithGcRule(gcRule);
            } catch (Exception e) {
                log.error("Manual gc error, ruleId:{}", gcRuleId, e);
            }
        });
        thread.start();
        log.info("Manual gc finished, ruleId:{}",gcRuleId);
    }



    /**
     * The cutoff comes from gcRuleService.getGcTime using the rule's amount and unit. The query
     * lists only CLOSED incidents of the rule's account, last updated up to the cutoff, whose
     * merge rule is one of the rule's. An incident with no cached message groups is left alone.
     */
    private void executeWithGcRule(GcRule gcRule) throws Exception {
        log.debug("#%&gcrule_scheduler#%&gc策略执行，gc策略：{}",JSONObject.toJSONString(gcRule));
        Date gcTime = gcRuleService.getGcTime(gcRule.getGcTime(), gcRule.getGcTimeUnit());
        IncidentQO incidentQO = new IncidentQO();
        incidentQO.setAccountId(gcRule.getAccountId());
        // 仅处理关闭过的告警事件
        incidentQO.setProcessStatusList(Lists.newArrayList(IncidentProcessStatusEnum.CLOSED.name()));
        incidentQO.setEndUpdatedTime(gcTime.getTime());
        incidentQO.setType(IncidentMenuEnum.ALL.name());
        List<Rule> rules = gcRule.getRules();
        List<String> mergeRuleIdList = rules.stream().map(Rule::getMergeRuleId).collect(Collectors.toList());
        incidentQO.setMergeRuleIdList(mergeRuleIdList);
        List<Incident> incidents = incidentDAO.listIncident(incidentQO);
        incidents.forEach(incident -> {
            log.debug("#%&gcrule_scheduler#%&gc策略执行，incident：{}",JSONObject.toJSONString(incident));
            IncidentRemoveModel incidentRemoveModel = new IncidentRemoveModel();
            incidentRemoveModel.setAccountId(incident.getAccountId());
            incidentRemoveModel.setIncidentId(incident.getId());
            incidentRemoveModel.setIncidentIdentity(incident.getNameIdentity());
            incidentRemoveModel.setGcTime(gcRule.getGcTime());
            incidentRemoveModel.setGcTimeUnit(gcRule.getGcTimeUnit());
            String mergeRuleId = incident.getMergeRuleId();
            List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incident.getId());
            // The try sits inside the per-incident lambda, so a failed match or send is logged and
            // the remaining incidents are still processed.
            try {
                for (MessageGroup messageGroup : messageGroupList) {
                    boolean matchCriteria = gcRuleService.matchCriteria(mergeRuleId, messageGroup.getGroup(), gcRule);
                    log.debug("#%&gcrule_scheduler#%&gc策略执行，匹配结果：{}",matchCriteria);
                    if (matchCriteria) {
                        // The remove model was built from the incident and rule before matching;
                        // breaking after the first matching group sends at most one removal per
                        // incident.
                        bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS, "incidentRemoveAction", incidentRemoveModel, o -> o);
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("#%&gcrule_scheduler#%&执行gc策略失败，异常信息：{}",ExceptionUtils.getStackTrace(e));
            }
        });
    }


}
