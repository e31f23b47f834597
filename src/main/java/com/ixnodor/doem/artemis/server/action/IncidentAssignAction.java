/*
 * Decides which assignment rules apply to one incident message, then sends notifications or
 * schedules delayed, looping and escalation plans through IAssignService. execute picks the rules,
 * either from earlier send logs when the group holds only an ok level, or from the context cache
 * filtered by matching. processIncidentAssign then classifies the incident as NEW, REOPEN, NORMAL
 * or UPDATE from its previous and current levels, and sends each rule down the first-assign or the
 * non-first-assign path. Handler lists built from each rule's receivers are stored in the
 * AssignedIncidentContext under accountId@incidentId@ruleId, where the immediate first send reads
 * them back. The incidentAssignInfo map outlives single calls and records per incidentId@ruleId
 * whether a rule is new, updated or unchanged, which gates plan creation on later messages.
 */
package com.ixnodor.doem.artemis.server.action;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.AssignIncidentTypeEnum;
import com.ixnodor.doem.artemis.assign.AssignInfoType;
import com.ixnodor.doem.artemis.assign.AssignPlanTypeEnum;
import com.ixnodor.doem.artemis.assign.IAssignService;
import com.ixnodor.doem.artemis.assign.dto.AssignRuleInfo;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentAssignContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAssignModel;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.context.AssignedIncidentContext;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.UpgradeReceiver;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AssignRuleMatchService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.service.impl.IncidentDisplay;
import com.ixnodor.douc.dto.DubboUser;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IncidentAssignAction implements Action<ActionMessage<IncidentAssignModel>> {

    private static final Logger log = LoggerFactory.getLogger(IncidentAssignAction.class);

    /**
     * Holds, per key incidentId@assignRuleId, the rule's last seen update time and an info type:
     * "1" when first matched, "2" when the rule's update time changed, "3" when unchanged. Only
     * filterNeedMatchedAssignRule writes it and only processNonFirstAssign reads it. Nothing in
     * this class removes entries, so they build up across every execute call on this instance.
     */
    private Map<String, AssignRuleInfo> incidentAssignInfo = Maps.newHashMap();

    @Autowired
    private AssignRuleMatchService assignRuleMatchService;

    @Autowired
    private IAssignService assignService;

    @Autowired
    private IncidentService incidentService;

    @Autowired
    private IncidentLogService incidentLogService;

    @Autowired
    private AssignRuleService assignRuleService;

    @Autowired
    private UserService userService;

    @Autowired
    private AlertMsgDataService alertMsgDataService;


    @Override
    public void execute(ActionMessage<IncidentAssignModel> message, Context context) {
        log.warn("run in assign action");

        // The cast assumes the framework passes an IncidentAssignContext; any other Context type
        // throws ClassCastException here.
        IncidentAssignContext incidentAssignContext = (IncidentAssignContext) context;
        IncidentAssignModel incidentAssignModel = message.getModel();

        // 获取分派规则
        List<AssignRule> assignRuleList = this.getAssignRuleForAssign(incidentAssignModel, incidentAssignContext);
        // A null list also counts as empty here: no cached rules for the merge rule, or a failed
        // log lookup on the compensation path.
        if (CollectionUtil.isEmpty(assignRuleList)) {
            log.warn("assign rule not found");
            return;
        }
        String incidentId = incidentAssignModel.getIncidentId();
        String accountId = incidentAssignModel.getAccountId();

        // Handlers built for each rule are stored in this per-account, per-incident context so
        // processFirstAssign can read them back by key.
        AssignedIncidentContext assignedIncidentContext = incidentAssignContext.getAssignedIncidentContext(accountId, incidentId);
        // 对于一个incident， 遍历匹配的assignRule
        processIncidentAssign(incidentAssignModel, assignRuleList, assignedIncidentContext);

    }



    private void processIncidentAssign(IncidentAssignModel incidentAssignModel, List<AssignRule> assignRuleList, AssignedIncidentContext assignedIncidentContext) {

        if (log.isDebugEnabled()) {
            log.debug("Incident assign, incidentId:{},  incident assign model is:{}", incidentAssignModel.getIncidentId(), JSON.toJSON(incidentAssignModel));
        }

        String ciId = incidentAssignModel.getCiId();
        long incidentLastOpenTimestamp = incidentAssignModel.getIncidentLastOpenTimestamp();
        String incidentId = incidentAssignModel.getIncidentId();
        String accountId = incidentAssignModel.getAccountId();
        Map<String, Object> latestMsg = incidentAssignModel.getLastestMsg();
        // Falls back to the stored latest alert message only when the model carries none; every
        // snapshot sent below uses this map.
        if (latestMsg == null || latestMsg.size() == 0) {
            latestMsg = alertMsgDataService.getLatestAlertMsg(incidentAssignModel.getIncidentId());
        }
        Incident incident = incidentService.getIncident(accountId, incidentId);
        // With no incident, no rule is processed, so no message is sent and no plan or handler
        // record is created.
        if (incident == null) {
            log.error("#%&assign_error#%&Didn't find incident, accountId:{}, incidentID:{}", accountId, incidentId);
            return;
        }
        // Computed once and shared by all rules; it drives reopen handling, first-assign detection
        // and whether a level-change notice can be sent.
        AssignIncidentTypeEnum incidentType = getIncidentType(incidentAssignModel);

        Iterator<AssignRule> iterator = assignRuleList.iterator();
        while (iterator.hasNext()) {
            AssignRule assignRule = iterator.next();
            String assignRuleId = assignRule.getId();

            // On reopen the handler list is rebuilt before the first-assign check, so both paths
            // see handlers taken from the rule's current receivers.
            if (incidentType == AssignIncidentTypeEnum.REOPEN) {
                // 故障重开，重新初始化故障处理人
                initIncidentWithHandler(assignRuleId, "", ciId, assignRule.getReceivers(), assignedIncidentContext);
            }

            //拆分升级接收人，分别存储到对应*Receivers中
            processAssignUpgradeReceiver(assignRule);

            //是否首次分派
            boolean isFirstAssign = false;
            try {
                // A failed check skips only this rule; the remaining rules are still processed.
                isFirstAssign = firstAssign(accountId, incidentId, assignRuleId, incidentType, incidentLastOpenTimestamp);
            } catch (Exception e1) {
                log.error("#%&assign_error#%&Check first assign occurred exception.", e1);
                continue;
            }


            // Both branches read the unpending and unresolved lists that
            // processAssignUpgradeReceiver has just set on the rule, so that call must stay before
            // this point.
            if (!isFirstAssign) {
                //非首次分派
                processNonFirstAssign(incident, incidentAssignModel, assignRule, latestMsg, incidentType, assignedIncidentContext);
            } else {
                //首次分派
                processFirstAssign(incident, incidentAssignModel, assignRule, latestMsg, incidentType, assignedIncidentContext);
            }

        }
    }

    /**
     * Handles a rule that already has an assignment record in this open period. It adds loop and
     * escalation plans only when the rule was newly matched or updated. After that, only UPDATE
     * incidents can get a level-change notice.
     */
    private void processNonFirstAssign(Incident incident, IncidentAssignModel incidentAssignModel, AssignRule assignRule, Map<String, Object> latestMsg, AssignIncidentTypeEnum incidentType, AssignedIncidentContext assignedIncidentContext) {

        IncidentProcessStatusEnum incidentProcessStatus = incidentAssignModel.getProcessStatus();
        long incidentLastOpenTimestamp = incidentAssignModel.getIncidentLastOpenTimestamp();
        String incidentId = incidentAssignModel.getIncidentId();
        String accountId = incidentAssignModel.getAccountId();
        SeverityLevelEnum lastLevel = incidentAssignModel.getFromLevel();
        SeverityLevelEnum currentLevel = incidentAssignModel.getCurrentLevel();
        String assignRuleId = assignRule.getId();

        if (log.isDebugEnabled()) {
            log.debug("It is not first assigned, accountId:{}, incidentId:{}, assignRuleId:{}, incidentType:{}, incidentLastOpenTimestamp:{}",
                    accountId, incidentId, assignRuleId, incidentType, incidentLastOpenTimestamp);
        }


        //非首次分派也需要创建定时循环计划 cycleTime > 0 且 分派规则为新匹配或更新过
        String key = incidentId + "@" + assignRuleId;
        // Same key format as filterNeedMatchedAssignRule. A missing entry blocks all plan creation
        // below, for example on the compensation path, which never runs that filter, for an
        // incident this instance has not seen before.
        AssignRuleInfo arInfo = incidentAssignInfo.get(key);
        // Info types "1" and "2" mean newly matched or updated; "3" (unchanged) skips. A loop plan
        // is added only when none exists yet for this incident, rule and open timestamp.
        if (assignRule.getCycleTime() > 0 && (arInfo != null && ("1".equals(arInfo.getInfoType()) || "2".equals(arInfo.getInfoType())))) {
            try {
                long count = assignService.countAssignPlan(accountId, incidentId, assignRuleId, AssignPlanTypeEnum.LOOP, incidentLastOpenTimestamp);
                if (count == 0) {
                    int lastSendTime = 0;
                    // Epoch seconds plus the cycle in minutes: with cycleTime 5 the first loop
                    // send is scheduled at now + 300 seconds.
                    int nextSendTime = (int) ((System.currentTimeMillis() / 1000) + assignRule.getCycleTime() * 60);
                    assignService.addAssignPlan(accountId, incidentId, assignRuleId, lastSendTime, nextSendTime, assignRule.getCycleTime(), AssignPlanTypeEnum.LOOP, incidentLastOpenTimestamp, "");
                }
            } catch (Exception e) {
                log.error("#%&assign_error#%&Count loop assign plan faild!", e);
            }
        }

        //非首次分派，配置了升级接收人时生成对应的升级计划
        if (!upgradeReceiverIsEmpty(assignRule.getUnpendingReceivers()) && (arInfo != null
                && ("1".equals(arInfo.getInfoType()) || "2".equals(arInfo.getInfoType())))) {
            // Escalation plans use the same newly-matched-or-updated condition as the loop plan,
            // and processIncidentUpgradeAssign adds its own count and send-log checks.
            processIncidentUpgradeAssign(incident, incidentAssignModel, assignRule, AssignPlanTypeEnum.PENDING);
        }

        if (!upgradeReceiverIsEmpty(assignRule.getUnresolveReceivers()) && (arInfo != null
                && ("1".equals(arInfo.getInfoType()) || "2".equals(arInfo.getInfoType())))) {
            processIncidentUpgradeAssign(incident, incidentAssignModel, assignRule, AssignPlanTypeEnum.UNRESOLVED);
        }

        // NEW, REOPEN and NORMAL incidents stop here, so only a changed level can lead to a
        // level-change notice.
        if (incidentType != AssignIncidentTypeEnum.UPDATE) {
            log.warn("#%&assign_warn#%& incident status is not change");
            return;
        }
        // getLevelChangeFlag is a Boolean, so null is treated as false.
        if (assignRule.getLevelChangeFlag() != null && assignRule.getLevelChangeFlag()
                && assignService.matchLevelChange(lastLevel, currentLevel, assignRule.getNoticeLevelChanges())) {
            //故障级别发生变化, 匹配了通知规则
            log.info("Incident match level change, lastLevel:{}, currentLevel:{}, assignRule'noticeLevelChanges:{}",
                    lastLevel, currentLevel, assignRule.getNoticeLevelChanges());
            try {
                // Level-change snapshots carry no handler list.
                IncidentSendSnapshotInfo incidentSendSnapshotInfo = this.createIncidentSendSnapshotInfo(assignRule, incident, latestMsg, currentLevel,
                        incidentProcessStatus, incidentLastOpenTimestamp, null);
                assignService.sendMessage(accountId, "-1", assignRule, AssignInfoType.LEVEL_CHANGE, incidentSendSnapshotInfo);
            } catch (Exception e) {
                log.error("#%&assign_error#%&Send message failed!", e);
            }
        } else {
            log.warn("#%&assign_warn#%& No level change was matched");
        }
    }

    /**
     * Adds escalation plans of one type when the rule has no plan of that type and no escalation
     * message of that type was sent in this open period. Each plan is timed from the
     * first-assignment send, not from now: a first log at 1,000,000 ms and a receiver time of 10
     * give 1,000 + 600 = 1,600 seconds.
     */
    private void processIncidentUpgradeAssign(Incident incident, IncidentAssignModel incidentAssignModel, AssignRule assignRule, AssignPlanTypeEnum assignPlanType) {

        long incidentLastOpenTimestamp = incidentAssignModel.getIncidentLastOpenTimestamp();
        String incidentId = incidentAssignModel.getIncidentId();
        String accountId = incidentAssignModel.getAccountId();
        String assignRuleId = assignRule.getId();
        try {
            long count = assignService.countAssignPlan(accountId, incidentId, assignRuleId, assignPlanType, incidentLastOpenTimestamp);
            if (count == 0) {
                IncidentLog incidentLog = incidentLogService.getLatestSendIncidentLog(accountId, incidentId, assignRuleId,
                        incidentLastOpenTimestamp, getAssignInfoType(assignPlanType));
                if (incidentLog == null) {
                    List<UpgradeReceiver> receivers = getUpgradeReceiver(assignRule, assignPlanType);
                    for (UpgradeReceiver receiver : receivers) {
                        // Read again for every receiver. If there is no FIRST log, the dereference
                        // below throws, the catch logs it, and the remaining receivers get no
                        // plans.
                        IncidentLog firstAssignLog = incidentLogService.getLatestSendIncidentLog(accountId, incidentId, assignRuleId, incidentLastOpenTimestamp, AssignInfoType.FIRST);
                        int incidentFirstAssignTime = (int) (firstAssignLog.getTimestamp() / 1000);

                        // The last plan argument joins receiver ids with commas and appends the
                        // status text directly: ids u1 and u2 with status unpending give
                        // "u1,u2unpending".
                        List<String> collect = receiver.getReceivers().stream().map(BaseEntity::getId).collect(Collectors.toList());
                        assignService.addAssignPlan(accountId, incidentId, assignRule.getId(), 0,
                                incidentFirstAssignTime + receiver.getTime() * 60, 0, assignPlanType, incidentLastOpenTimestamp, String.join(",", collect) + receiver.getIncidentStatus());

                    }

                }
            }
        } catch (Exception e1) {
            // Any failure, from counting, the log lookup or adding plans, is only logged.
            log.error("#%&assign_error#%&Process incident upgrade assign failed!", e1);
        }
    }

    /**
     * Returns the unpending list for PENDING and the unresolved list for UNRESOLVED; any other
     * plan type gets null.
     */
    private List<UpgradeReceiver> getUpgradeReceiver(AssignRule assignRule, AssignPlanTypeEnum assignPlanTyp) {
        List<UpgradeReceiver> receivers = null;
        if (assignPlanTyp == AssignPlanTypeEnum.PENDING) {
            receivers = assignRule.getUnpendingReceivers();
        } else if (assignPlanTyp == AssignPlanTypeEnum.UNRESOLVED) {
            receivers = assignRule.getUnresolveReceivers();
        }
        return receivers;
    }

    /**
     * Pairs with getUpgradeReceiver so the sent-log lookup uses the info type that matches the
     * plan type; other plan types yield null.
     */
    private AssignInfoType getAssignInfoType(AssignPlanTypeEnum assignPlanTyp) {
        AssignInfoType assignInfoType = null;
        if (assignPlanTyp == AssignPlanTypeEnum.PENDING) {
            assignInfoType = AssignInfoType.PENDING;
        } else if (assignPlanTyp == AssignPlanTypeEnum.UNRESOLVED) {
            assignInfoType = AssignInfoType.UNRESOLVED;
        }
        return assignInfoType;
    }

    /**
     * Handles a rule with no earlier assignment record. It checks the current level against the
     * rule's notice levels and records handlers. It then either schedules a delayed FIRST plan or
     * sends at once and sets up the follow-up plans.
     */
    private void processFirstAssign(Incident incident, IncidentAssignModel incidentAssignModel,
                                    AssignRule assignRule,
                                    Map<String, Object> latestMsg,
                                    AssignIncidentTypeEnum incidentType, AssignedIncidentContext assignedIncidentContext) {

        IncidentProcessStatusEnum incidentProcessStatus = incidentAssignModel.getProcessStatus();
        String ciId = incidentAssignModel.getCiId();
        long incidentLastOpenTimestamp = incidentAssignModel.getIncidentLastOpenTimestamp();
        String incidentId = incidentAssignModel.getIncidentId();
        String accountId = incidentAssignModel.getAccountId();
        SeverityLevelEnum lastLevel = incidentAssignModel.getFromLevel();
        SeverityLevelEnum currentLevel = incidentAssignModel.getCurrentLevel();
        String assignRuleId = assignRule.getId();

        log.info("It is first assigned, accountId:{}, incidentId:{}, assignRuleId:{}, incidentType:{}, incidentLastOpenTimestamp:{}",
                accountId, incidentId, assignRuleId, incidentType, incidentLastOpenTimestamp);

        // Returning here also skips handler initialisation, so no handlers are stored for a rule
        // whose notice levels exclude the current level.
        boolean incidentTypeMatch = assignService.matchAlertLevel(currentLevel, assignRule.getNoticeLevels());
        if (!incidentTypeMatch) {
            log.warn("#%&assign_warn#%&Not at the monitoring level");
            return;
        }

        log.info("Init incident handler, incident:{}, assignRuleId:{}, ciId:{}", incidentId, assignRuleId, ciId);
        //处理故障投递人
        initIncidentWithHandler(assignRuleId, "", ciId, assignRule.getReceivers(), assignedIncidentContext);

        // delayTime is in minutes and is unboxed in the comparison below.
        Integer delayTime = assignRule.getDelayTime();

        if (delayTime > 0) {
            boolean hasMadeFirstAssignPlan = false;
            try {
                // If any plan already exists for this open period, no FIRST plan is added, so
                // repeated messages during the delay do not stack first sends. A failed check
                // skips the rule.
                hasMadeFirstAssignPlan = hasMadeFirstAssignPlan(accountId, incidentId, assignRuleId, incidentLastOpenTimestamp);
            } catch (Exception e) {
                log.error("#%&assign_error#%&Check if has made first assign plan failed!", e);
                return;
            }
            if (!hasMadeFirstAssignPlan) {
                // A delay of 3 gives a send at now + 180 seconds; the rule's cycle time is passed
                // along with the plan.
                assignService.addAssignPlan(accountId, incidentId, assignRuleId, 0,
                        (int) (System.currentTimeMillis() / 1000) + (delayTime * 60), assignRule.getCycleTime(),
                        AssignPlanTypeEnum.FIRST, incidentLastOpenTimestamp, "");
            }
        } else if (incident != null) {
            // The caller has already returned on a null incident, so this branch runs whenever
            // delayTime is zero or negative. The key must match the one built in
            // initIncidentWithHandler.
            String key = accountId + "@" + incidentId + "@" + assignRuleId;
            List<AlertGroupUserOfIncident> incidentsHandlers = assignedIncidentContext.getIncidentHandlers().get(key);
            // The first message is sent before the loop, level-change and escalation follow-ups
            // are created.
            doFirstAssign(accountId, incident, assignRule, latestMsg, currentLevel, incidentProcessStatus, incidentLastOpenTimestamp, incidentsHandlers);
            doAfterFirstAssign(accountId, incident, assignRule, lastLevel, currentLevel, incidentProcessStatus, incidentLastOpenTimestamp, latestMsg);
        }
    }

    /**
     * Sends the FIRST notice with the handler list; a failed send is only logged, and
     * doAfterFirstAssign still runs afterwards.
     */
    private void doFirstAssign(String accountId, Incident incident, AssignRule assignRule, Map<String, Object> latestMsg, SeverityLevelEnum currentLevel, IncidentProcessStatusEnum incidentProcessStatus, long incidentLastOpenTime, List<AlertGroupUserOfIncident> incidentsHandlers) {
        try {
            IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident, latestMsg, currentLevel,
                    incidentProcessStatus, incidentLastOpenTime, incidentsHandlers);
            assignService.sendMessage(accountId, "-1", assignRule, AssignInfoType.FIRST, incidentSendSnapshotInfo);
        } catch (Exception e) {
            log.error("#%&assign_error#%&Send message failed!", e);
        }
    }

    /**
     * Packs incident fields, display names, the latest message, level, status, open time, rule
     * name and optional handlers into one snapshot. Level-change and escalation sends pass null
     * handlers.
     */
    private IncidentSendSnapshotInfo createIncidentSendSnapshotInfo(AssignRule assignRule, Incident incident, Map<String, Object> lastMsg, SeverityLevelEnum triggerLevel, IncidentProcessStatusEnum incidentProcessStatus, long incidentLastOpenTime, List<AlertGroupUserOfIncident> incidentHandlers) {
        IncidentDisplay display = new IncidentDisplay(incident);
        IncidentSendSnapshotInfo incidentSendSnapshotInfo = new IncidentSendSnapshotInfo(incident.getAccountId(),
                incident.getId(),
                incident.getFirstDataTimestamp(),
                incident.getLastDataTimestamp(),
                incident.getUpdatedTime(),
                incident.getCreatedTime(),
                incident.getMergeRuleId(),
                incident.getMergeRuleName(),
                incident.getSourceName(),
                display.getNameDisplay(),
                display.getNameDisplayComma(), lastMsg, triggerLevel, incidentProcessStatus, incidentLastOpenTime, assignRule.getName(),
                incident.getSeriNum(), incident.getIncidentNameText(), incident.getCiId(), incidentHandlers, incident.getIncidentName().getTags());
        return incidentSendSnapshotInfo;
    }


    /**
     * Runs only after an immediate first send. Unlike the non-first path, it adds the loop plan
     * without counting existing ones.
     */
    private void doAfterFirstAssign(String accountId,
                                    Incident incident,
                                    AssignRule assignRule,
                                    SeverityLevelEnum lastLevel,
                                    SeverityLevelEnum currentLevel,
                                    IncidentProcessStatusEnum incidentProcessStatus,
                                    long incidentLastOpenTimestamp,
                                    Map<String, Object> latestMsg) {
        String incidentId = incident.getId();

        // 首次通知完成后，开启了循环通知时生成循环投递计划
        if (assignRule.getCycleTime() > 0) {
            // The last send time is set to now because a message has just gone out; the next send
            // falls one cycle later, for example now + 600 seconds for cycleTime 10.
            assignService.addAssignPlan(accountId, incidentId, assignRule.getId(), (int) (System.currentTimeMillis() / 1000),
                    (int) (System.currentTimeMillis() / 1000) + assignRule.getCycleTime() * 60, assignRule.getCycleTime(),
                    AssignPlanTypeEnum.LOOP, incidentLastOpenTimestamp, "");
        }

        // 如果需要关注级别变化的投递，那么判断是否匹配
        if (assignRule.getLevelChangeFlag() != null && assignRule.getLevelChangeFlag()
                && assignService.matchLevelChange(lastLevel, currentLevel, assignRule.getNoticeLevelChanges())) {
            try {
                IncidentSendSnapshotInfo incidentSendSnapshotInfo = this.createIncidentSendSnapshotInfo(assignRule, incident, latestMsg, currentLevel, incidentProcessStatus,
                        incidentLastOpenTimestamp, null);
                assignService.sendMessage(accountId, "-1", assignRule, AssignInfoType.LEVEL_CHANGE, incidentSendSnapshotInfo);
            } catch (Exception e) {
                log.error("#%&assign_error#%&Send message failed!", e);
            }
        }
        // Escalation reads the incident's stored process status, not the status from the message.
        incidentUpgrade(accountId, incident, assignRule, incidentLastOpenTimestamp, latestMsg, currentLevel, incidentProcessStatus);
    }


    /**
     * Pending escalation runs before unresolved escalation; each checks its own receivers and
     * status.
     */
    private void incidentUpgrade(String accountId,
                                 Incident incident,
                                 AssignRule assignRule,
                                 long incidentLastOpenTimestamp,
                                 Map<String, Object> latestMsg,
                                 SeverityLevelEnum currentLevel,
                                 IncidentProcessStatusEnum incidentProcessStatus) {
        unPendingUpgrade(accountId, incident, assignRule, incidentLastOpenTimestamp, latestMsg, currentLevel, incidentProcessStatus);
        unResolvedUpgrade(accountId, incident, assignRule, incidentLastOpenTimestamp, latestMsg, currentLevel, incidentProcessStatus);
    }

    /**
     * Applies only to incidents that are PENDING or PROCESSING. Receivers with time 0 get a
     * message right away; the others get an UNRESOLVED plan at now + time minutes, so a time of 30
     * gives now + 1800 seconds.
     */
    private void unResolvedUpgrade(String accountId,
                                   Incident incident,
                                   AssignRule assignRule,
                                   long incidentLastOpenTimestamp,
                                   Map<String, Object> latestMsg,
                                   SeverityLevelEnum currentLevel,
                                   IncidentProcessStatusEnum incidentProcessStatus) {
        if (upgradeReceiverIsEmpty(assignRule.getUnresolveReceivers())) {
            return;
        }
        // Read from the loaded incident, while the snapshot below carries the status from the
        // message.
        IncidentProcessStatusEnum processStatus = incident.getProcessStatus();
        if (processStatus != IncidentProcessStatusEnum.PENDING && processStatus != IncidentProcessStatusEnum.PROCESSING) {
            return;
        }
        IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident, latestMsg, currentLevel,
                incidentProcessStatus, incidentLastOpenTimestamp, null);
        for (UpgradeReceiver unresolve : assignRule.getUnresolveReceivers()) {
            if (unresolve.getTime() == 0) {
                try {
                    assignService.sendMessageUpgrade(accountId, "-1", assignRule, AssignInfoType.UNRESOLVED,
                            incidentSendSnapshotInfo, unresolve);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&Send message failed!", e);
                }
            } else {
                // Uses the same id-list-plus-status encoding as processIncidentUpgradeAssign. This
                // addAssignPlan call has no try around it, so its exceptions propagate out of
                // execute.
                List<String> collect = unresolve.getReceivers().stream().map(BaseEntity::getId).collect(Collectors.toList());
                assignService.addAssignPlan(accountId, incident.getId(), assignRule.getId(), 0,
                        (int) (System.currentTimeMillis() / 1000) + unresolve.getTime() * 60, 0, AssignPlanTypeEnum.UNRESOLVED,
                        incidentLastOpenTimestamp, String.join(",", collect) + unresolve.getIncidentStatus());
            }
        }
    }

    /**
     * Same steps as unResolvedUpgrade, but only for PENDING incidents, and with PENDING plans and
     * PENDING info type.
     */
    private void unPendingUpgrade(String accountId,
                                  Incident incident,
                                  AssignRule assignRule,
                                  long incidentLastOpenTimestamp,
                                  Map<String, Object> latestMsg,
                                  SeverityLevelEnum currentLevel,
                                  IncidentProcessStatusEnum incidentProcessStatus) {
        if (upgradeReceiverIsEmpty(assignRule.getUnpendingReceivers())) {
            return;
        }
        IncidentProcessStatusEnum processStatus = incident.getProcessStatus();
        if (processStatus != IncidentProcessStatusEnum.PENDING) {
            return;
        }
        IncidentSendSnapshotInfo incidentSendSnapshotInfo = createIncidentSendSnapshotInfo(assignRule, incident, latestMsg, currentLevel,
                incidentProcessStatus, incidentLastOpenTimestamp, null);

        for (UpgradeReceiver unpending : assignRule.getUnpendingReceivers()) {
            if (unpending.getTime() == 0) {
                try {
                    assignService.sendMessageUpgrade(accountId, "-1", assignRule, AssignInfoType.PENDING,
                            incidentSendSnapshotInfo, unpending);
                } catch (Exception e) {
                    log.error("#%&assign_error#%&Send message failed!", e);
                }
            } else {
                List<String> collect = unpending.getReceivers().stream().map(BaseEntity::getId).collect(Collectors.toList());
                assignService.addAssignPlan(accountId, incident.getId(), assignRule.getId(), 0,
                        (int) (System.currentTimeMillis() / 1000) + unpending.getTime() * 60, 0, AssignPlanTypeEnum.PENDING,
                        incidentLastOpenTimestamp, String.join(",", collect) + unpending.getIncidentStatus());
            }
        }

    }


    /**
     * True when the list is null or empty, or when no entry has a non-null, non-empty receivers
     * list; for example, [null, an entry with empty receivers] counts as empty.
     */
    private boolean upgradeReceiverIsEmpty(List<UpgradeReceiver> upgradeReceiver) {
        if (CollectionUtils.isNotEmpty(upgradeReceiver)) {
            List<UpgradeReceiver> collect = upgradeReceiver.stream()
                    .filter((s) -> {
                        return s != null && s.getReceivers() != null && s.getReceivers().size() != 0;
                    }).collect(Collectors.toList());
            return collect.size() == 0;
        }
        return true;
    }

    /**
     * Counts plans for this incident, rule and open timestamp with no plan type given. Exceptions
     * propagate to processFirstAssign, which then skips the rule.
     */
    private boolean hasMadeFirstAssignPlan(String accountId, String incidentId, String assignRuleId, long incidentLastOpenTimestamp) throws Exception {
        long count = assignService.countAssignPlan(accountId, incidentId, assignRuleId, null, incidentLastOpenTimestamp);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * A NEW incident is always a first assignment. Any other type is first only when the service
     * finds no assignment record for this rule and open timestamp.
     */
    private boolean firstAssign(String accountId, String incidentId, String assignRuleId, AssignIncidentTypeEnum incidentType, long lastOpenTimestamp) throws Exception {
        /**
         * 首次分派逻辑判断
         * 1.故障是新的，首次分派投递
         * 2.故障不是新的，检查分派记录，没有分派过则触发首次投递
         */
        if (incidentType == AssignIncidentTypeEnum.NEW) {
            return true;
        } else {
            boolean hasExistAssignLog = assignService.checkIncidentBeenAssigned(accountId, incidentId, assignRuleId, lastOpenTimestamp);
            if (!hasExistAssignLog) {
                return true;
            }
            return false;
        }
    }

    /**
     * Splits the rule's combined upgrade list by incidentStatus, ignoring case: "unpending"
     * entries go to the unpending list, "unresolve" entries to the unresolved list, and others are
     * dropped. A null list leaves both lists empty, so later readers never get null lists for this
     * rule. This changes the rule object itself.
     */
    private void processAssignUpgradeReceiver(AssignRule assignRule) {
        List<UpgradeReceiver> upgradeReceivers = assignRule.getUpgradeReceiver();

        if (upgradeReceivers != null) {
            List<UpgradeReceiver> unpending = upgradeReceivers.stream().filter(s -> ("unpending").equalsIgnoreCase(s.getIncidentStatus())).collect(Collectors.toList());
            List<UpgradeReceiver> unresolved = upgradeReceivers.stream().filter(s -> ("unresolve").equalsIgnoreCase(s.getIncidentStatus())).collect(Collectors.toList());

            assignRule.setUnpendingReceivers(unpending);
            assignRule.setUnresolveReceivers(unresolved);
        } else {
            assignRule.setUnpendingReceivers(Lists.newArrayList());
            assignRule.setUnresolveReceivers(Lists.newArrayList());
        }
    }


    /**
     * Builds one handler record per distinct user resolved from the receivers and stores the list
     * under accountId@incidentId@assignRuleId. Each call creates new random ids, so a rebuild
     * after reopen yields fresh records.
     */
    private void initIncidentWithHandler(String assignRuleId, String alertGroupId, String ciId, List<Receiver> receiverList, AssignedIncidentContext assignedIncidentContext) {
        String accountId = assignedIncidentContext.getAccountId();
        String incidentId = assignedIncidentContext.getIncidentId();

        Map<String, User> allUsers = this.convertReceiverToUser(receiverList, ciId, accountId);

        Collection<User> userList = allUsers.values();
        List<AlertGroupUserOfIncident> incidentHandlers = Lists.newArrayList();
        for (User user : userList) {
            AlertGroupUserOfIncident alertGroupUserOfIncident = new AlertGroupUserOfIncident();
            alertGroupUserOfIncident.setId(UUID.randomUUID().toString());
            alertGroupUserOfIncident.setAccountId(accountId);
            alertGroupUserOfIncident.setAlertGroupId(alertGroupId);
            alertGroupUserOfIncident.setAssignRuleId(assignRuleId);
            alertGroupUserOfIncident.setIncidentId(incidentId);
            alertGroupUserOfIncident.setUserId(user.getId());
            alertGroupUserOfIncident.setUser(user);
            incidentHandlers.add(alertGroupUserOfIncident);
        }
        // processFirstAssign reads this list back with the identical key, so both places must
        // build it the same way.
        String key = accountId + "@" + incidentId + "@" + assignRuleId;
        assignedIncidentContext.addIncidentHandlers(key, incidentHandlers);
    }

    /**
     * Collects active users from CMDB, USER and GROUP receivers, keyed by user id. Receiver types
     * are compared with the enum names, ignoring case, and other types are ignored. One exception
     * stops the loop and returns the users collected so far; a null receiver list gives an empty
     * map.
     */
    private Map<String, User> convertReceiverToUser(List<Receiver> receiverList, String ciId, String accountId) {
        Map<String, User> allUsers = Maps.newHashMap();

        try {
            for (Receiver receiver : receiverList) {
                if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.CMDB.name())) {
                    // CMDB receivers ignore their own id and look up operators by the incident's
                    // ciId.
                    Set<User> cmdbOperator = assignRuleService.getCMDBOperator(ciId, accountId);
                    for (User user : cmdbOperator) {
                        this.distinctUserAndCollectAlarmMode(allUsers, user, receiver);
                    }

                } else if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.USER.name())) {
                    // Ids are comma-separated and the set drops repeats, so "u1,u2,u1" queries u1
                    // and u2.
                    Set<String> userIds = Sets.newHashSet(receiver.getId().split(","));

                    List<User> users = userService.doGetUsers(accountId, userIds);

                    for (User user : users) {
                        this.distinctUserAndCollectAlarmMode(allUsers, user, receiver);
                    }

                } else if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.GROUP.name())) {
                    List<String> alertGroupIds = Lists.newArrayList(receiver.getId().split(","));
                    for (String groupId : alertGroupIds) {

                        // Group members arrive as DubboUser and are copied field by field into
                        // User. Status is turned into text so the "1" check in
                        // distinctUserAndCollectAlarmMode applies to them as well.
                        List<DubboUser> dubboUsers = userService.doGetUserIdListByGroupId(accountId, groupId);
                        dubboUsers.stream().forEach(usr2 -> {

                            User user = new User();
                            user.setAccountId(accountId);
                            user.setId(String.valueOf(usr2.getUserId()));
                            user.setName(usr2.getName());
                            user.setUserAlias(usr2.getUserAlias());
                            user.setDingding(usr2.getDingtalkAccount());
                            user.setEmail(usr2.getEmail());
                            user.setMobile(usr2.getMobile());
                            user.setWechat(usr2.getWeixinworkAccount());
                            user.setCode(usr2.getCode());
                            user.setExtra(usr2.getExtra());
                            user.setWorkNum(usr2.getWorkNum());
                            user.setStatus(String.valueOf(usr2.getStatus()));

                            this.distinctUserAndCollectAlarmMode(allUsers, user, receiver);
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("#%&assign_error#%&Get user occurred exception! {}", ExceptionUtils.getMessage(e));
        }

        return allUsers;

    }

    /**
     * Keeps only users with status "1", and only the first occurrence of each id; that
     * occurrence's receiver supplies the alarm modes. If a USER receiver with email comes before a
     * GROUP receiver with sms that also holds the user, the user keeps only email.
     */
    private void distinctUserAndCollectAlarmMode(Map<String, User> allUsers, User user, Receiver receiver) {
        if ("1".equalsIgnoreCase(user.getStatus()) && !allUsers.keySet().contains(user.getId())) {
            user.setAlarmModes(Lists.newArrayList(receiver.getAlarmModes()));
            allUsers.put(user.getId(), user);
        }
    }


    /**
     * The classification depends only on the previous and current levels in the model.
     */
    private AssignIncidentTypeEnum getIncidentType(IncidentAssignModel incidentAssignModel) {
        SeverityLevelEnum currentLevel;
        SeverityLevelEnum lastLevel;
        AssignIncidentTypeEnum incidentType;
        lastLevel = incidentAssignModel.getFromLevel();
        currentLevel = incidentAssignModel.getCurrentLevel();
        incidentType = this.judgeAssignedIncidentType(lastLevel, currentLevel);
        return incidentType;
    }


    /**
     * Returns null when no rules are cached for this account and merge rule, or when the log
     * lookup fails.
     */
    private List<AssignRule> getAssignRuleForAssign(IncidentAssignModel incidentAssignModel, IncidentAssignContext incidentAssignContext) {
        List<AssignRule> assignRuleList = null;
        long incidentLastOpenTime = incidentAssignModel.getIncidentLastOpenTimestamp();

        Map<String, Object> group = incidentAssignModel.getGroup();
        String mergeRuleId = incidentAssignModel.getMergeRuleId();
        String accountId = incidentAssignModel.getAccountId();
        String incidentId = incidentAssignModel.getIncidentId();
        // A group holding only a level of "ok" marks a compensation run: the rules come from
        // earlier send logs instead of matching. A missing level becomes the text "null" and does
        // not match.
        if (group.size() == 1 && "ok".equalsIgnoreCase((group.get("level") + ""))) {
            // 故障补偿,分派日志中查找相关的分派规则
            assignRuleList = this.getAssignRuleWhenManualResolved(accountId, incidentId, incidentLastOpenTime);

        } else {
            // 从缓存中获得分派规则
            assignRuleList = incidentAssignContext.getAssignRuleList(accountId, mergeRuleId);
            if (assignRuleList != null) {
                AssignIncidentTypeEnum incidentType = getIncidentType(incidentAssignModel);
                // 匹配结果分派规则
                assignRuleList = filterNeedMatchedAssignRule(accountId, mergeRuleId, incidentId, group, incidentType, assignRuleList);
            }
        }
        return assignRuleList;
    }

    /**
     * Uses the rule ids from the latest send logs in this open period; an exception yields null,
     * which execute treats as no rules.
     */
    private List<AssignRule> getAssignRuleWhenManualResolved(String accountId, String incidentId, long incidentLastOpenTime) {
        List<AssignRule> assignRuleList = null;
        try {
            Set<String> assignRuleIds = incidentLogService.getLatestSendIncidentLogs(accountId, incidentId, incidentLastOpenTime);

            assignRuleList = assignService.getAssignRuleList(accountId, Lists.newArrayList(assignRuleIds));
        } catch (Exception e1) {
            log.error("#%&assign_error#%&Check incident manual resolved occurred exception.", e1);
        }
        return assignRuleList;
    }


    /**
     * Returns every matched rule, except for NORMAL incidents, which get only rules that are new
     * to this incident or updated since last seen. Example: rule R with update time 100 is
     * returned and stored as "1"; the next NORMAL message with R still at 100 marks it "3" and
     * drops it; after R changes to 200 it is returned again and marked "2". Info types are updated
     * for every incident type.
     */
    private List<AssignRule> filterNeedMatchedAssignRule(String accountId, String mergeRuleId, String incidentId, Map<String, Object> group, AssignIncidentTypeEnum incidentType, List<AssignRule> assignRuleList) {
        //如果有相同的规则被匹配过分派，同一规则只能分派一次的逻辑如下
        List<AssignRule> matchedRules = assignRuleMatchService.matchAssignRules(mergeRuleId, assignRuleList, group);

        List<AssignRule> returnRules = Lists.newArrayList();
        for (AssignRule assignRule : matchedRules) {
            String arId = assignRule.getId();
            String key = incidentId + "@" + arId;
            AssignRuleInfo ai = incidentAssignInfo.get(key);
            if (ai == null) {
                returnRules.add(assignRule);
                ai = new AssignRuleInfo(arId, assignRule.getUpdatedTime(), "1");
                incidentAssignInfo.put(key, ai);
            } else {
                long updateTime = ai.getUpdateTime();
                if (assignRule.getUpdatedTime() != updateTime) {
                    returnRules.add(assignRule);
                    ai.setUpdateTime(assignRule.getUpdatedTime());
                    ai.setInfoType("2");
                } else {
                    ai.setInfoType("3");
                }
            }
        }
        if (incidentType == AssignIncidentTypeEnum.NORMAL) {
            //如果是相同级别的故障，使用分派过滤后的规则
            return returnRules;
        } else {
            //如果不是相同级别的故障，使用配置界面上的规则
            return matchedRules;
        }
    }


    /**
     * No previous level means NEW, and a previous OK means REOPEN, whatever the current level is.
     * Otherwise equal levels mean NORMAL and different levels mean UPDATE.
     */
    private AssignIncidentTypeEnum judgeAssignedIncidentType(SeverityLevelEnum lastLevel, SeverityLevelEnum currentLevel) {
        AssignIncidentTypeEnum incidentType = null;

        if (lastLevel == null) {
            incidentType = AssignIncidentTypeEnum.NEW;
        } else if (lastLevel == SeverityLevelEnum.OK) {
            incidentType = AssignIncidentTypeEnum.REOPEN;
        } else {
            if (currentLevel == lastLevel) {
                incidentType = AssignIncidentTypeEnum.NORMAL;
            } else {
                incidentType = AssignIncidentTypeEnum.UPDATE;
            }
        }

        return incidentType;
    }

}
