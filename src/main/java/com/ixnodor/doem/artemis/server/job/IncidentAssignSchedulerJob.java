/*
 * Runs once a minute to work through stored assignment plans, which are timed notifications for
 * incidents. An Ignite cache entry of the form ip@minute@status, read and written under a cluster
 * lock, serves as a per-round execution flag, so only the host that claims it processes plans. The
 * claiming host loads every plan and handles them in parallel on its own ForkJoinPool, checking
 * each one against its incident and assign rule before sending it as a FIRST, LOOP or escalation
 * plan. A FIRST send schedules follow-ups: a LOOP plan, plus PENDING/UNRESOLVED escalation plans
 * that isPlanOf later ties back to their receiver level through the groupIds string. When the
 * round finishes, the flag is rewritten with status end.
 */
package com.ixnodor.doem.artemis.server.job;

import com.ixnodor.doem.artemis.assign.AssignInfoType;
import com.ixnodor.doem.artemis.assign.AssignPlanTypeEnum;
import com.ixnodor.doem.artemis.assign.IAssignService;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.constant.AssignRuleStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.UpgradeReceiver;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AssignRuleMatchService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.impl.IncidentDisplay;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 事件分派发送计划定时任务类
 *
 */

@Component
@EnableScheduling
public class IncidentAssignSchedulerJob {
    private static final Logger log = LoggerFactory.getLogger(IncidentAssignSchedulerJob.class);

    private IAssignService assignService;
    private AssignRuleService assignRuleService;
    private IncidentService incidentService;
    private AlertMsgDataService alertMsgDataService;
    /**
     * Created lazily by getSchedulerJobCache, and reassigned at the start of every
     * executeSchedulerJob tick; checkIfOtherInstanceIsRuningJob reads the field directly, so it
     * relies on a tick having set it first.
     */
    private IgniteCache<String, String> schedulerJobCache;

    /**
     * Key of the Ignite cache lock that makes reading and rewriting the execution flag atomic
     * across hosts.
     */
    private static final String JOB_EXECUTE_LOCK = "joblock";
    /**
     * Used both as the cache name and as the single key under which the flag value
     * ip@minute@status is stored.
     */
    private static final String name = "IncidentAssignSchedulerJob";

    /**
     * Created in init. Plans are streamed inside a task submitted here, so the parallel work runs
     * on this pool's threads.
     */
    private ForkJoinPool forkJoinPool;

    /**
     * Pool size from configuration. The default of 0, or any negative value, means "one thread per
     * available processor".
     */
    @Value("${incident.assign.forkJoinPoolSize:0}")
    private int size;

    @PostConstruct
    public void init() {
        // Example: with the default 0 on a machine reporting 8 processors, the pool gets 8
        // threads; a configured 4 is kept as 4.
        size = size <= 0 ? Runtime.getRuntime().availableProcessors() : size;
        this.forkJoinPool = new ForkJoinPool(size);
    }

    /**
     * 构造器
     *
     * @param assignService
     * @param assignRuleService
     * @param incidentService
     * @param alertMsgDataService
     * @param assignRuleMatchService
     */
    @Autowired
    public IncidentAssignSchedulerJob(
            IAssignService assignService, AssignRuleService assignRuleService,
            IncidentService incidentService, AlertMsgDataService alertMsgDataService,
            AssignRuleMatchService assignRuleMatchService
    ) {
        this.assignService = assignService;
        this.assignRuleService = assignRuleService;
        this.incidentService = incidentService;
        this.alertMsgDataService = alertMsgDataService;

    }

    /**
     * 获取缓存调度Job缓存
     *
     * @return
     */
    public IgniteCache<String, String> getSchedulerJobCache() {
        // getOrCreateCache hands back the existing cluster cache if another node already created
        // it. TRANSACTIONAL atomicity is required because Ignite supports explicit cache.lock()
        // locks only on transactional caches.
        if (this.schedulerJobCache == null) {
            Ignite ignite = CommonUtils.getIgnite();
            CacheConfiguration<String, String> cacheConfig = new CacheConfiguration<>();
            cacheConfig.setName(name);
            cacheConfig.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
            this.schedulerJobCache = ignite.getOrCreateCache(cacheConfig);
        }
        return this.schedulerJobCache;
    }

    /**
     * 检查是否别的主机正在运行Job，如果别的机器正在运行则退出Job
     *
     * @return true: 其它主机正在运行Job。 false: 其它主机不没有运行Job。
     */
    private boolean checkIfOtherInstanceIsRuningJob() {
        // Returns true only when a flag exists and its ip part differs from this host's IP.
        // Example: flag hostB@100@running seen on hostA gives true, while an empty flag or
        // hostA@100@end gives false. No lock is taken, so the value is read as it stands.
        String localIp = IPUtil.getLocalIp();
        String flagValue = (String) schedulerJobCache.get(name);
        if (Strings.isBlank(flagValue)) {
            return false;
        }
        String[] keyItems = flagValue.split("@");
        String ip = keyItems[0];
        if (!localIp.equals(ip)) {
            return true;
        }

        return false;
    }

    /**
     * 定时扫描分派计划，对到期的计划按分派规则发送事件通知
     */
    @Scheduled(cron = "0 0/1 * * * ?")
    public void executeSchedulerJob() {
        // Every flag this host writes starts with this IP; checkIfOtherInstanceIsRuningJob
        // compares against that ip part.
        final String localIp = IPUtil.getLocalIp();
        schedulerJobCache = getSchedulerJobCache();

        log.info("#%&assign_info#%&" + "----IncidentAssignSchedulerJob------begin, time:{}", LocalDateTime.now());

        boolean executeFlag = false;
        // Epoch minute, shifted by 10 seconds so a tick firing just before a minute boundary
        // counts as the next minute. Example: a tick at second 55 of minute m gives m+1.
        long currentMin = (System.currentTimeMillis() + 10000) / 1000 / 60;
        try {
            //Try to lock, and try to get execute job first round flag of current host.
            Lock lock = schedulerJobCache.lock(JOB_EXECUTE_LOCK);
            //Synchronize to get job time flag
            try {
                // Blocks until this host holds the cluster-wide lock. The finally block below
                // releases it, so only the flag check and update run under the lock, not the plan
                // processing.
                lock.lock();
                log.info("#%&assign_info#%&" + "Current thred get the lock. " + "localIp:{}", localIp);
                String falgValue = schedulerJobCache.get(name);
                log.info("#%&assign_info#%&" + "Get current execute thread flag:{}", falgValue);

                //If the falg value is blank, that mean no thread execute job, return true.
                if (Strings.isBlank(falgValue)) {
                    // No flag yet: this host claims the first round by writing its ip, the current
                    // minute and running.
                    schedulerJobCache.put(name, localIp + "@" + currentMin + "@running");
                    executeFlag = true;
                    log.info("#%&assign_info#%&" + "First round job begin. Current thred get the execute flag, "
                            + "and will execute assign plan job. " + "localIp:{}", localIp);
                } else {
                    // The flag is split into ip, minute and status. A value without three parts,
                    // or with a non-numeric minute, throws and lands in the catch below.
                    String[] keyItems = falgValue.split("@");
                    String cMin = keyItems[1];
                    String status = keyItems[2];
                    log.info("#%&assign_info#%&" + "cacheMin:{}, currentMin:{}, falgValue:{}", cMin, currentMin,
                            falgValue);

                    //If current min is more than the min in flag, that mean it is new round of task and thread get the execute flag.
                    //If the flag was not refreshed within the configured expiry minutes, the thread which got the flag may
                    // interrupt. So another thread will get execute flag and execute job.
                    if (((currentMin - Long.parseLong(cMin)) >= CommonConfigUtils.getConf()
                            .getInt("job.assignPlan.executeFlag.expired", 2))
                            && "running".equals(status)) {

                        // Takeover of a stale running flag. The default expiry is 2 minutes.
                        // Example: cMin=100 and currentMin=102 gives 2 >= 2, so this host takes
                        // over; with currentMin=101 it does not. The former holder then stops at
                        // its next per-plan check.
                        schedulerJobCache.put(name, localIp + "@" + currentMin + "@running");
                        executeFlag = true;
                        log.info("#%&assign_info#%&" + "The execute flag in cache is not flush over two minute. "
                                + "Current thred get the execute flag, and will execute assign plan job. "
                                + "localIp:{}", localIp);
                        //Compare local time min and server host's min
                    } else if (!cMin.equals(currentMin + "") && "end".equals(status)) {
                        // A finished round from a different minute starts a new round. An end flag
                        // carrying the current minute is left alone, so a second host ticking in
                        // that same minute does not run again.
                        schedulerJobCache.put(name, localIp + "@" + currentMin + "@running");
                        executeFlag = true;
                        log.info("#%&assign_info#%&" + "New round of job begin. Current thred get the execute flag, "
                                + "and will execute assign plan job. " + "localIp:{}", localIp);
                    }
                    // current flag not expired, just return;
                    else {
                        // Reached for a running flag that has not expired, and for an end flag
                        // from this same minute.
                        executeFlag = false;
                    }
                }

            } catch (Exception e) {
                // Returning here leaves the method entirely, so the end flag write at the bottom
                // is skipped for this tick.
                log.error("#%&assign_error#%&" + "Get lock and execute flag failed. " + "localIp:{}", localIp, e);
                return;
            } finally {
                if (lock != null){
                    lock.unlock();
                }
            }

            //If get the job start flag, then execute assign plan.
            if (!executeFlag) {
                // Hosts that did not claim the flag leave it untouched and do no plan work.
                log.info("#%&assign_info#%&" + "Did not get execute flag, return! localIp:{}", localIp);
                return;
            }

            //get assignPlan list
            List<AssignPlan> assignPlans = assignService.getAssignPlanList();
            log.info("#%&assign_info#%&" + "Get assign plan, size: {}", assignPlans.size());
            // Epoch seconds taken once per round, so every plan's nextSendTime (also in seconds)
            // is compared against the same instant.
            int now = (int) (System.currentTimeMillis() / 1000);
            forkJoinPool.submit(() -> {
                    assignPlans.parallelStream().forEach(plan -> {
                        try {
                        // Checked before each plan, so a host whose stale flag another host has
                        // taken over skips its remaining plans.
                        boolean otherIsRunning = checkIfOtherInstanceIsRuningJob();
                        if (otherIsRunning) {
                            log.warn("Have other host is running job, so stop this job.");
                            return;
                        }
                        int nextSendTime = plan.getNextSendTime();
                        // Plans that are not yet due are skipped and left unchanged for a later
                        // tick.
                        if (now < nextSendTime) {
                            return;
                        }
                        AssignPlanTypeEnum planType = plan.getType();
                        String accountId = plan.getAccountId();
                        String incidentId = plan.getIncidentId();
                        Incident incident = null;
                        try {
                            incident = incidentService.getIncident(accountId, incidentId);
                        } catch (Exception e) {
                            log.error("#%&assign_error#%&Get incident occoured exception.", e);
                            return;
                        }
                        // A lookup that throws skips the plan for this tick, while a missing
                        // incident deletes the plan.
                        if (incident == null) {
                            log.warn("Didn't find incident[accountId={}, incidentId={}]", accountId, incidentId);
                            deleteAssignPlan(plan.getId());
                            return;
                        }

                        //incident status is invalid, return.
                        if (incident.getStatus() == IncidentStatusEnum.INVALID) {
                            log.info("#%&assign_info#%&" + "Delete assign plan[{}], because incident[{}] is invalid!",
                                    plan.getId(), incident.getId());
                            deleteAssignPlan(plan.getId());
                            return;
                        }
                        // Once an incident is OK or RESOLVED, its pending, unresolved and loop
                        // reminders are dropped. FIRST plans are not in the list and continue, so
                        // a first notice can still go out.
                        if (incident.getStatus() == IncidentStatusEnum.OK
                                || incident.getStatus() == IncidentStatusEnum.RESOLVED) {
                            List<AssignPlanTypeEnum> assignPlanTypeEnums = Lists
                                    .newArrayList(AssignPlanTypeEnum.PENDING, AssignPlanTypeEnum.UNRESOLVED,
                                            AssignPlanTypeEnum.LOOP);
                            if (assignPlanTypeEnums.contains(plan.getType())) {
                                deleteAssignPlan(plan.getId());
                                return;
                            }

                        }

                        //Reopen time is diff from first send assign time.
                        if (incident.getLastOpenTimestamp() != plan.getIncidentLastOpenTimestamp()) {
                            log.info("#%&assign_info#%&" + "Delete assign plan[{}], because incident[{}] is reopen! "
                                            + "Reopen time is {}", plan.getId(), incident.getId(),
                                    incident.getLastOpenTimestamp());
                            deleteAssignPlan(plan.getId());
                            return;
                        }
                        //get assignRule
                        String assignRuleId = plan.getAssignRuleId();
                        AssignRule assignRule = null;
                        try {
                            // A lookup that throws leaves assignRule null, so unlike the incident
                            // lookup above, a failure here deletes the plan.
                            assignRule = assignRuleService.get(accountId, assignRuleId);
                        } catch (Exception e) {
                            log.error("#%&assign_error#%&Get assign rule failed!", e);
                        }

                        //assignRule not exist, return.
                        if (assignRule == null) {
                            log.info("#%&assign_info#%&" + "Delete assign plan[{}], because assign rule[{}] is "
                                    + "deleted!", plan.getId(), assignRuleId);
                            deleteAssignPlan(plan.getId());
                            return;
                        }
                        // A STOPPED rule keeps its plan undeleted and unsent. The plan stays due
                        // and is rechecked every tick. Statuses other than STARTED and STOPPED are
                        // handled the same way.
                        if (AssignRuleStatusEnum.STOPPED.name().equalsIgnoreCase(assignRule.getStatus())) {
                            return;
                        }

                        if (AssignRuleStatusEnum.STARTED.name().equalsIgnoreCase(assignRule.getStatus())) {
                            IncidentName incidentName = incident.getIncidentName();
                            String mergeRuleId = incident.getMergeRuleId();
                            boolean matchFilterCondition = false;
                            try {
                                Map<String, Object> group = new HashMap<>();
                                if (incidentName.getTags() != null) {
                                    for (IncidentNameTag tag : incidentName.getTags()) {
                                        group.put(tag.getTagName(), tag.getTagValue());
                                    }
                                }
                                // The rule applies when any of its rules has the incident's
                                // mergeRuleId. Any exception, for example from a null rule list,
                                // leaves the match false.
                                List<Rule> ruleList = assignRule.getRules();
                                matchFilterCondition = ruleList.stream()
                                        .anyMatch(r -> r.getMergeRuleId().equals(mergeRuleId));
                            } catch (Exception e) {
                                log.error("#%&assign_error#%&Match assign rule's filter condition "
                                        + "occurred exception.", e);
                            }
                            //filter condition not match, return
                            if (!matchFilterCondition) {
                                // Neither this return nor the level mismatch below deletes the
                                // plan, so it is evaluated again on the next tick.
                                log.warn(
                                        "Didnot match filter condition of assign rule. Incident id[{}], assignRule "
                                                + "id [{}]", incident.getId(), assignRule.getId());
                                return;
                            }

                            //Alert level cannot match notice level, return.
                            SeverityLevelEnum currentLevel = incident.getLevel();
                            List<SeverityLevelEnum> settingLevels = assignRule.getNoticeLevels();
                            boolean matchAlertLevel = assignService.matchAlertLevel(currentLevel, settingLevels);
                            if (!matchAlertLevel) {
                                return;
                            }

                            // Entries whose status is "unpending" (any case) become pending
                            // escalations; every other entry, including one with a null status,
                            // becomes an unresolved escalation. The lists are set on the rule
                            // object fetched for this plan, which the process and upgrade methods
                            // below read.
                            List<UpgradeReceiver> upgradeReceivers = assignRule.getUpgradeReceiver();
                            if (upgradeReceivers != null) {
                                List<UpgradeReceiver> unpending = upgradeReceivers.stream()
                                        .filter(s -> "unpending".equalsIgnoreCase(s.getIncidentStatus())).collect(Collectors.toList());
                                List<UpgradeReceiver> unresolved = upgradeReceivers.stream()
                                        .filter(s -> !"unpending".equalsIgnoreCase(s.getIncidentStatus())).collect(Collectors.toList());

                                assignRule.setUnpendingReceivers(unpending);
                                assignRule.setUnresolveReceivers(unresolved);
                            }else {
                                // Empty lists keep the size logging and the receiver loops
                                // downstream free of null checks.
                                assignRule.setUnpendingReceivers(Lists.newArrayList());
                                assignRule.setUnresolveReceivers(Lists.newArrayList());
                            }

                            log.info("#%&assign_info#%&IncidentAssignSchedulerJob upgradeReceivers {},unpending {},unresolved {}",
                                    upgradeReceivers == null ? 0 : upgradeReceivers.size(),
                                    assignRule.getUnpendingReceivers().size(), assignRule.getUnresolveReceivers().size());

                            // Every type other than FIRST and LOOP, that is PENDING and
                            // UNRESOLVED, goes to escalation handling.
                            if (planType == AssignPlanTypeEnum.FIRST) {
                                processFirstAssignPlan(accountId, incident, plan, assignRule);
                            } else if (planType == AssignPlanTypeEnum.LOOP) {
                                processLoopAssignPlan(accountId, incident, plan, assignRule);
                            } else {
                                processIncidentUpgradeAssignPlan(accountId, incident, plan, assignRule);
                            }
                        }
                        } catch (Exception e) {
                            // Catching per plan keeps one failing plan from aborting the rest of
                            // the parallel stream.
                            log.error("#%&assign_error#%&Handle assign plan[{}] failed.", plan.getId(), e);
                        }
                    });
                });

            // Spins until the pool has no active or queued tasks, so the end flag below is written
            // only after every plan of this round has been handled.
            boolean quiescent;
            do {
                quiescent = forkJoinPool.isQuiescent();
            } while (!quiescent);
        } catch (Exception e) {
            log.error("#%&assign_error#%&" + "----IncidentAssignSchedulerJob execute occured exception.", e);
        }
        if (schedulerJobCache != null) {
            // Reached by the host that claimed the flag, including when processing threw. It marks
            // the round finished for the minute the round started in, which lets the next tick in
            // a later minute claim it through the end branch.
            schedulerJobCache.put(name, localIp + "@" + currentMin + "@end");
        }
        log.info("#%&assign_info#%&" + "----IncidentAssignSchedulerJob------end. time:{}", LocalDateTime.now());
    }

    /**
     * Builds the payload for one notification from the incident, its display name and the rule
     * name. It also queries alertMsgDataService with the incident's first and last data
     * timestamps, id and level name, and includes that result. Called anew for every send, so each
     * message carries the incident's values at that moment.
     */
    private IncidentSendSnapshotInfo createIncidentSendSnapshotInfo(AssignRule assignRule, Incident incident) {
        //get latest alert_msg which has same alert level as incident
        Map<String, Object> latestAlertMsgWithSameLevelAsIncident = alertMsgDataService.getLatestAlertMsgWithSameLevelAsIncident
                (incident.getFirstDataTimestamp(), incident.getLastDataTimestamp(), incident.getId(),
                        incident.getLevel().name());
        IncidentDisplay display = new IncidentDisplay(incident);

        IncidentSendSnapshotInfo incidentSendSnapshotInfo = new IncidentSendSnapshotInfo(incident.getAccountId(),
                incident.getId(),
                incident.getFirstDataTimestamp(), incident.getLastDataTimestamp(), incident.getUpdatedTime(),
                incident.getCreatedTime(),
                incident.getMergeRuleId(), incident.getMergeRuleName(), incident.getSourceName(),
                display.getNameDisplay(),
                display.getNameDisplayComma(), latestAlertMsgWithSameLevelAsIncident, incident.getLevel(),
                incident.getProcessStatus(),
                incident.getLastOpenTimestamp(), assignRule.getName(),
                incident.getSeriNum(), incident.getIncidentNameText(), incident.getCiId(), 
                null, incident.getIncidentName().getTags());

        return incidentSendSnapshotInfo;
    }

    /**
     * Order: send, delete the FIRST plan, then schedule follow-ups. doFirstAssign swallows send
     * errors, so the plan is deleted and follow-ups are added even when the first message failed;
     * a FIRST plan is therefore never retried.
     */
    private void processFirstAssignPlan(String accountId, Incident incident, AssignPlan plan, AssignRule assignRule) {
        IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident);
        doFirstAssign(accountId, incident, assignRule, incidentSendSnapshotInfo);
        deleteAssignPlan(plan.getId());
        doAfterFirstAssign(accountId, incident, assignRule);
    }

    private void doFirstAssign(String accountId, Incident incident, AssignRule assignRule,
                                IncidentSendSnapshotInfo incidentSendSnapshotInfo) {
        try {
            assignService.sendMessage(accountId, "-1", assignRule, AssignInfoType.FIRST, incidentSendSnapshotInfo);
        } catch (Exception e) {
            log.error("#%&assign_error#%&" + "Send message failed!", e);
        }
    }

    /**
     * Schedules the follow-ups of a first send. Every plan created here carries the incident's
     * current open timestamp, so a later reopen invalidates them at the check in
     * executeSchedulerJob.
     */
    private void doAfterFirstAssign(String accountId, Incident incident, AssignRule assignRule) {
        String incidentId = incident.getId();
        long incidentLastOpenTimestamp = incident.getLastOpenTimestamp();
        //get latest alert_msg which has same alert level as incident
        Map<String, Object> latestAlertMsgWithSameLevelAsIncident = alertMsgDataService.getLatestAlertMsgWithSameLevelAsIncident
        (incident.getFirstDataTimestamp(), incident.getLastDataTimestamp(), incident.getId(),
        incident.getLevel().name());
        // A cycle time of zero or less means no repeat reminders. Example: cycleTime 30 gives a
        // LOOP plan last-sent now and due now + 1800 seconds.
        if (assignRule.getCycleTime() > 0) {
        //add loop cycle plan
        int now = (int) (System.currentTimeMillis() / 1000);
        assignService.addAssignPlan(accountId, incidentId,
        assignRule.getId(),
        now, now + assignRule.getCycleTime() * 60, assignRule.getCycleTime(),
        AssignPlanTypeEnum.LOOP, incidentLastOpenTimestamp, "");
        }

        //add incident status change plan
        this.incidentUpgrade(accountId, incident, assignRule, incidentLastOpenTimestamp,
                latestAlertMsgWithSameLevelAsIncident);
    }

    /**
     * Sends an escalation only while the incident still needs one: a PENDING plan while the
     * process status is PENDING, an UNRESOLVED plan while it is PENDING or PROCESSING. Otherwise
     * nothing is sent and the plan is not deleted, so it stays due and is rechecked each tick
     * until the status checks above remove it.
     */
    private void processIncidentUpgradeAssignPlan(String accountId, Incident incident, AssignPlan plan, AssignRule assignRule) {
        AssignPlanTypeEnum planType = plan.getType();

        if (planType == AssignPlanTypeEnum.PENDING || planType == AssignPlanTypeEnum.UNRESOLVED) {
            String planId = plan.getId();

            IncidentProcessStatusEnum processStatus = incident.getProcessStatus();
            if (planType == AssignPlanTypeEnum.PENDING && processStatus == IncidentProcessStatusEnum.PENDING) {
                //发消息
                try {
                    UpgradeReceiver upgradeReceiver = null;
                    // upgradeReceiver is the entry whose receiver ids and status the plan was added
                    // with, or null when none matches.
                    for (UpgradeReceiver receiver : assignRule.getUnpendingReceivers()) {
                        // Later matches overwrite earlier ones, so the last matching level wins.
                        // If none matches, null is passed to sendMessageUpgrade.
                        if (isPlanOf(plan, receiver)) {
                            upgradeReceiver  = receiver;
                        }
                    }
                    IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident);
                    assignService.sendMessageUpgrade(accountId, "-1", assignRule, AssignInfoType.PENDING, incidentSendSnapshotInfo, upgradeReceiver);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&" + "Send message failed!", e);
                }

                try {
                    // The plan is deleted even if the send above threw, so each escalation plan is
                    // attempted once.
                    assignService.deleteAssignPlan(planId);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&" + "Delete assign plan failed!", e);
                }

            }
            if (planType == AssignPlanTypeEnum.UNRESOLVED && (processStatus == IncidentProcessStatusEnum.PENDING || processStatus == IncidentProcessStatusEnum.PROCESSING)) {
                //发消息
                try {
                    UpgradeReceiver upgradeReceiver = null;
                    // Same lookup as the pending branch, over the unresolved levels.
                    for (UpgradeReceiver receiver : assignRule.getUnresolveReceivers()) {
                        if (isPlanOf(plan, receiver)) {
                            upgradeReceiver  = receiver;
                        }
                    }
                    IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident);
                    assignService.sendMessageUpgrade(accountId, "-1", assignRule, AssignInfoType.UNRESOLVED, incidentSendSnapshotInfo, upgradeReceiver);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&" + "Send message failed!", e);
                }

                try {
                    assignService.deleteAssignPlan(planId);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&" + "Delete assign plan failed!");
                }
            }
        }
    }


    /**
     * Sends one repeat reminder and writes the plan back with updated times. A plan that fell far
     * behind is moved forward without sending, so missed reminders are not sent in a burst.
     */
    private void processLoopAssignPlan(String accountId, Incident incident, AssignPlan plan, AssignRule assignRule) {

        String assignRuleId = plan.getAssignRuleId();

        String incidentId = incident.getId();
        int lastSendTime = plan.getLastSendTime();
        int nextSendTime = plan.getNextSendTime();
        int now = (int) (System.currentTimeMillis() / 1000);
        int cycleTime = plan.getCycleTime();

        // A stored cycle of zero or less could never advance, so the plan is removed.
        if (cycleTime <= 0) {
            deleteAssignPlan(plan.getId());
            return;
        }
        // More than one cycle overdue: the time is moved to the first cycle point after now, with
        // no send. Example: nextSendTime=1000, cycle 10 min (600 s), now=2500: multiplier =
        // 1500/600+1 = 3, so next = 1000 + 1800 = 2800, which is after now.
        if (now - nextSendTime > cycleTime * 60) {
            int multiplier = (now - nextSendTime) / (cycleTime * 60) + 1;
            nextSendTime = nextSendTime + cycleTime * 60 * multiplier;
        } else {
            try {
                IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident);
                assignService.sendMessage(accountId, "-1", assignRule, AssignInfoType.LOOP,
                        incidentSendSnapshotInfo);

                // Only a successful send moves the times. If sending throws, the old times are
                // written back and the plan is due again on the next tick.
                lastSendTime = (int) (System.currentTimeMillis() / 1000);
                nextSendTime = lastSendTime + cycleTime * 60;
            } catch (Exception e) {
                log.error("#%&assign_error#%&" + "Send message failed!", e);
            }
        }

        String planId = plan.getId();
        // Passes the plan's own id with the new times. The cycle stored from now on is the rule's
        // current cycleTime, while this tick's arithmetic used the plan's stored value.
        assignService.addAssignPlan(planId,
                accountId, incidentId, assignRuleId, lastSendTime, nextSendTime, assignRule.getCycleTime(),
                AssignPlanTypeEnum.LOOP, incident.getLastOpenTimestamp(), "");
    }

    /**
     * Logs and swallows failures, so callers continue as if the plan were removed.
     */
    private void deleteAssignPlan(String planId) {
        try {
            assignService.deleteAssignPlan(planId);
        } catch (Exception e) {
            log.error("#%&assign_error#%&Delete assign plan failed!", e);
        }
    }

    /**
     * Pending escalations are handled before unresolved ones. Each method checks the process
     * status on its own.
     */
    private void incidentUpgrade(String accountId, Incident incident, AssignRule assignRule,
                                 long incidentLastOpenTimestamp, Map<String, Object> lastMsg) {
        unPendingUpgrade(accountId, incident, assignRule, incidentLastOpenTimestamp, lastMsg);
        unResolvedUpgrade(accountId, incident, assignRule, incidentLastOpenTimestamp);
    }

    private void unResolvedUpgrade(String accountId, Incident incident, AssignRule assignRule,
                                    long incidentLastOpenTimestamp) {
        // Unresolved escalations apply only while the incident is PENDING or PROCESSING.
        if (upgradeReceiverIsEmpty(assignRule.getUnresolveReceivers())) {
            return;
        }

        IncidentProcessStatusEnum processStatus = incident.getProcessStatus();
        if (processStatus != IncidentProcessStatusEnum.PENDING && processStatus != IncidentProcessStatusEnum.PROCESSING) {
            return;
        }
        IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident);

        for (UpgradeReceiver unsolve : assignRule.getUnresolveReceivers()) {
            // A level with time 0 is sent right away and gets no plan. This happens even when its
            // receiver list is null, since that check comes after.
            if (unsolve.getTime() == 0) {
                try {
                    assignService.sendMessageUpgrade(accountId, "-1", assignRule, AssignInfoType.UNRESOLVED, incidentSendSnapshotInfo, unsolve);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&" + "Send message failed!", e);
                }
                continue;
            }
            // Delayed level: one UNRESOLVED plan due time minutes from now, with lastSendTime and
            // cycleTime 0. groupIds is the receiver ids joined by commas plus the level's status.
            // Example: ids a,b with status unresolved give "a,bunresolved", which isPlanOf later
            // compares.
            int now = (int) (System.currentTimeMillis() / 1000);
            String assignRuleId = assignRule.getId();
            if (unsolve.getReceivers() == null) {
                continue;
            }
            List<String> collect = unsolve.getReceivers().stream().map(BaseEntity::getId).collect(Collectors.toList());
            assignService.addAssignPlan(accountId,incident.getId(), assignRuleId,
                    0, now + unsolve.getTime() * 60,
                    0, AssignPlanTypeEnum.UNRESOLVED, incidentLastOpenTimestamp, String.join(",", collect) + unsolve.getIncidentStatus());
        }
    }

    private void unPendingUpgrade(String accountId, Incident incident, AssignRule assignRule,
                                   long incidentLastOpenTimestamp, Map<String, Object> lastMsg) {

        if (upgradeReceiverIsEmpty(assignRule.getUnpendingReceivers())) {
            return;
        }

        IncidentProcessStatusEnum processStatus = incident.getProcessStatus();
        // Pending escalations apply only while the process status is exactly PENDING.
        if (processStatus != IncidentProcessStatusEnum.PENDING) {
            return;
        }
        IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident);

        for (UpgradeReceiver unpending : assignRule.getUnpendingReceivers()) {
            // Same scheme as the unresolved levels: time 0 sends immediately, any other time
            // creates a PENDING plan due time minutes ahead, with groupIds built the same way.
            if (unpending.getTime() == 0) {
                try {
                    assignService.sendMessageUpgrade(accountId, "-1", assignRule, AssignInfoType.PENDING, incidentSendSnapshotInfo, unpending);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&" + "Send message failed!", e);
                }
                continue;
            }
            int now = (int) (System.currentTimeMillis() / 1000);
            String assignRuleId = assignRule.getId();
            if (unpending.getReceivers() == null) {
                continue;
            }
            List<String> collect = unpending.getReceivers().stream().map(BaseEntity::getId).collect(Collectors.toList());
            assignService.addAssignPlan(accountId,incident.getId(), assignRuleId,
                    0, now + unpending.getTime() * 60,
                    0, AssignPlanTypeEnum.PENDING, incidentLastOpenTimestamp, String.join(",", collect) + unpending.getIncidentStatus());
        }
    }

    /**
     * Whether the plan was added for this escalation level: its groupIds are the level's receiver
     * ids joined by commas, followed by the level's incident status.
     */
    private boolean isPlanOf(AssignPlan plan, UpgradeReceiver receiver) {
        // The comparison is exact string equality, so the same ids in a different order, or a
        // changed status, no longer identify the level.
        return receiver != null && receiver.getReceivers() != null && plan.getGroupIds().equals(String.join(",",
                receiver.getReceivers().stream().map(BaseEntity::getId).collect(Collectors.toList())) + receiver.getIncidentStatus());
    }

    /**
     * Returns true for a null or empty list, and for a list in which every entry is null or has
     * no receivers.
     */
    private boolean upgradeReceiverIsEmpty(List<UpgradeReceiver> upgradeReceiver) {
        //如果不为空则还需要判断联系人是否为空
        if (CollectionUtils.isNotEmpty(upgradeReceiver)) {
            //过滤掉联系人为空的对象
            List<UpgradeReceiver> collect = upgradeReceiver.stream().filter(s -> s != null && s.getReceivers() != null
                    && s.getReceivers().size() != 0).collect(Collectors.toList());

            // Only entries with a non-empty receiver list survive the filter, so the result is
            // true when none survive.
            return collect.size() == 0 ;
        }
        return true ;
    }

}
