/*
 * Holds the working state built up while one account's incident identity is processed, so that the
 * results can be written out together afterwards. The constructor seeds the per-incident group and
 * group-level sets from the active incident, and addIncidentMessageGroupRelation and
 * addFinalStateIncidents keep growing or snapshotting them. addIncidentLog queues log entries.
 * fillCommitRecords turns the active and final-state incidents into keyed records and relation
 * maps for the caller to write, while logIncident and sendIncidentAssigns flush the queued logs
 * and assignment events. getIncidentById answers from this state before falling back to the
 * service.
 */
package com.ixnodor.doem.artemis.server.context;

import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAssignModel;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.NullIncident;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixnodor.doem.artemis.server.service.impl.EsSaveCacheServiceImpl.generateKey;

/**
 * 故障工单过程上下文
 */
public class IncidentContext {

    private static final Logger log = LoggerFactory.getLogger(IncidentContext.class);

    private IncidentLogService incidentLogService;
    private IncidentService incidentService;
    /**
     * Taken from the shared singleton, so every context sends through the same manager.
     */
    private BucketManager bucketManager = BucketManager.getInstance();
    private String accountId;
    private String incidentIdentity;
    //当前处于活跃状态的故障工单
    private Incident activeIncident;
    //当前处于活跃状态的故障工单中的故障分组和分组接收到消息的最新等级关系
    private Map<String, MessageGroupLevel> messageGroupRelationMap;
    //当前处于活跃状态的故障分组
    private Map<String, MessageGroup> messageGroups;
    //当前故障工单过程中转换到关闭的故障工单
    private Map<String, Incident> finalStateIncidents = new LinkedHashMap<>();
    //每个故障工单对应的已转换为故障分组的分组信息，包含移出的故障分组
    private Map<String, Set<MessageGroup>> incidentMessageGroups = new HashMap<>();
    //各个工单的故障分组和分组等级关系，包含移出的分组等级关系
    private Map<String, Set<MessageGroupLevel>> incidentMessageGroupRelationMap = new HashMap<>();
    //故障工单日志，用于一次整体提交
    private List<IncidentLog> incidentLogList = Lists.newArrayList();
    //故障工单分派实体，用于一次整体提交
    private List<IncidentAssignModel> incidentAssigns = new ArrayList<>();
    //缓存中的故障工单合并规则
    private Map<String, MergeRule> mergeRuleInCache;
    private String mergeRuleId;
    private Integer mergeRuleVersion;
    //自动失效的故障工单
    private Map<String, Incident> autoInvalidIncidents;

    /**
     * The active relation and group maps are kept by reference. When activeIncident is non-null,
     * both maps must be non-null, because their values are read right away.
     */
    public IncidentContext(IncidentService incidentService,
                           IncidentLogService incidentLogService,
                           String accountId,
                           String incidentIdentity,
                           Incident activeIncident,
                           Map<String, MessageGroupLevel> activeMessageGroupRelationMap,
                           Map<String, MessageGroup> activeMessageGroup,
                           Map<String, MergeRule> mergeRuleInCache,
                           Map<String, Incident> autoInvalidIncidents) {
        this.incidentLogService = incidentLogService;
        this.incidentService = incidentService;
        this.accountId = accountId;
        this.incidentIdentity = incidentIdentity;
        this.activeIncident = activeIncident;
        this.messageGroupRelationMap = activeMessageGroupRelationMap;
        this.messageGroups = activeMessageGroup;
        this.mergeRuleInCache = mergeRuleInCache;
        this.autoInvalidIncidents = autoInvalidIncidents;

        if (activeIncident != null) {
            //初始化关联关系
            Set<MessageGroupLevel> relations = new HashSet<>();
            for (MessageGroupLevel messageGroupLevel : messageGroupRelationMap.values()) {
                relations.add(messageGroupLevel);
            }
            // Copies the values into a fresh set, so that later additions for this incident do not
            // write into the caller's map.
            incidentMessageGroupRelationMap.put(activeIncident.getId(), relations);

            //初始化故障工单和故障分组映射
            Set<MessageGroup> messageGroups = new HashSet<>();
            for (MessageGroup messageGroup : this.messageGroups.values()) {
                messageGroups.add(messageGroup);
            }
            incidentMessageGroups.put(activeIncident.getId(), messageGroups);
        }
    }

    /**
     * Combines the auto-invalid, active and final-state incidents by id, with later entries
     * winning. For example, a final-state incident whose id is also in the auto-invalid map
     * replaces that entry. The puts go into the map given to the constructor, so that map also
     * gains these entries.
     */
    public List<Incident> listAutoInvalidIncidents() {
        Map<String, Incident> map = this.autoInvalidIncidents;
        if (getActiveIncident() != null) {
            map.put(getActiveIncident().getId(), getActiveIncident());
        }
        if (finalStateIncidents != null && finalStateIncidents.size() > 0) {
            map.putAll(finalStateIncidents);
        }
        if (map != null) {
            return new ArrayList<>(map.values());
        }
        return new ArrayList<>();
    }

    /**
     * Checks the active incident first, then the final-state incidents. Only when neither holds
     * the id does it fall back to incidentService, which costs a query.
     */
    public Incident getIncidentById(String incidentId) {
        //如果存在于当前处理的上下文中则直接取出，避免重复查询
        if (getActiveIncident() != null && incidentId.equals(getActiveIncident().getId())) {
            return getActiveIncident();
        } else if (finalStateIncidents != null && finalStateIncidents.size() > 0 && finalStateIncidents.containsKey(incidentId)) {
            return finalStateIncidents.get(incidentId);
        }
        //缓存中不存在则通过服务层查询
        return incidentService.getIncident(accountId, incidentId);
    }

    /**
     * 发送故障分配事件
     */
    public void sendIncidentAssigns() {
        // Sends each queued assignment to the incident-assign bucket under the
        // "incidentAssignAction" action. The list is not cleared, so a second call sends the same
        // events again.
        if (incidentAssigns != null && incidentAssigns.size() > 0) {
            for (IncidentAssignModel incidentAssign : incidentAssigns) {
                bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_ASSIGN, "incidentAssignAction", incidentAssign);
            }
        }
    }

    /**
     * Fills the four maps passed in. With no active incident (an invalidated one), only the
     * final-state incidents and a NullIncident for the identity are written.
     */
    public void fillCommitRecords(Map<String, Incident> incidentRecords,
                                  Map<String, Incident> incidentIdentityRecords,
                                  Map<String, Map<String, MessageGroupLevel>> incidentMessageGroupRelationMap,
                                  Map<String, IncidentMessageGroupRelation> messageGroupRelations) {
        Incident activeIncident = getActiveIncident();
        String accountId = getAccountId();
        String incidentIdentity = getIncidentIdentity();
        //新建故障或关闭的故障
        if (activeIncident != null) {
            // addProcessTimes increments counters on every call, so this method should run once
            // per context, or the time would be counted twice.
            addProcessTimes(activeIncident);
            associateMessageGroup(activeIncident, incidentMessageGroupRelationMap, messageGroupRelations);
            // Active incidents are stored twice: under account plus id, and under account plus
            // name identity, so that lookups by either key find the same object.
            incidentRecords.put(generateKey(activeIncident.getAccountId(), activeIncident.getId()), activeIncident);
            incidentIdentityRecords.put(generateKey(activeIncident.getAccountId(), activeIncident.getNameIdentity()), activeIncident);
        } else {
            // With no active incident, a NullIncident is placed under the identity key, so the
            // stored identity record is replaced by a placeholder.
            incidentIdentityRecords.put(generateKey(accountId, incidentIdentity), new NullIncident());
        }

        // Final-state incidents are recorded only by id and never under the identity key, which
        // stays with the active incident or the NullIncident.
        if (finalStateIncidents != null && finalStateIncidents.size() > 0) {
            for (Incident incident : finalStateIncidents.values()) {
                associateMessageGroup(incident, incidentMessageGroupRelationMap, messageGroupRelations);
                incidentRecords.put(generateKey(incident.getAccountId(), incident.getId()), incident);
            }
        }
    }

    /**
     * Adds the time spent in the incident's status (since the last open, or since the reopen) to
     * its processing or closed time.
     */
    private static void addProcessTimes(Incident activeIncident) {
        // time is measured from the last open and reopen from the reopen time. For example, with
        // lastOpen = now-5000 and reopenTime = now-2000, time = 5000 and reopen = 2000.
        long time = System.currentTimeMillis() - activeIncident.getLastOpenTimestamp();
        long reopen = (System.currentTimeMillis() - activeIncident.getReopenTime());
        // For a first PROCESSING pass, the count goes from 0 to 1 and 5000 is added. For a later
        // pass, the count goes from 1 to 2 and only 2000, the span since the reopen, is added.
        if (IncidentProcessStatusEnum.PROCESSING.equals(activeIncident.getProcessStatus())) {
            activeIncident.setProcessingCount(activeIncident.getProcessingCount() + 1);
            if (activeIncident.getProcessingCount() > 1) {
                activeIncident.setProcessingProcessTime(activeIncident.getProcessingProcessTime() + reopen);
            } else {
                activeIncident.setProcessingProcessTime(activeIncident.getProcessingProcessTime() + time);
            }
        }
        // For a first close, closedCount goes from 0 to 1 and 5000 is added. On a second close,
        // closedCount becomes 2 and 2000 is added.
        if (IncidentProcessStatusEnum.CLOSED.equals(activeIncident.getProcessStatus())) {
            activeIncident.setClosedCount(activeIncident.getClosedCount() + 1);
            if (activeIncident.getClosedCount() > 1) {
                activeIncident.setClosedProcessTime(activeIncident.getClosedProcessTime() + reopen);
            } else {
                activeIncident.setClosedProcessTime(activeIncident.getClosedProcessTime() + time);
            }
            // If the incident went straight to CLOSED without any processing time, processing is
            // credited with one pass of the full 5000 span.
            if (activeIncident.getProcessingProcessTime() == 0) {
                activeIncident.setProcessingCount(1);
                activeIncident.setProcessingProcessTime(time);
            }
            // This keeps processingCount at least equal to closedCount. With closedCount 2 and
            // processingCount 1, processingCount becomes 2 and processing time gains 2000.
            if (activeIncident.getClosedCount() > activeIncident.getProcessingCount()) {
                activeIncident.setProcessingCount(activeIncident.getProcessingCount() + 1);
                activeIncident.setProcessingProcessTime(activeIncident.getProcessingProcessTime() + reopen);
            }
        }
    }

    /**
     * Each queued log is saved through the service one at a time. The list is not cleared
     * afterwards.
     */
    public void logIncident() {
        if (incidentLogList != null && incidentLogList.size() > 0) {
            for (IncidentLog incidentLog : incidentLogList) {
                incidentLogService.addIncidentLog(incidentLog);
            }
        }
    }

    /**
     * Turns this context's snapshot for one incident into commit structures. Each message group
     * becomes a relation entry keyed by the relation's own id, and the level set becomes a map
     * keyed by group identity.
     */
    private void associateMessageGroup(Incident incident, Map<String, Map<String, MessageGroupLevel>> incidentMessageGroupRelationMap, Map<String, IncidentMessageGroupRelation> messageGroupRelations) {
        Set<MessageGroup> messageGroups = this.incidentMessageGroups.get(incident.getId());
        if (messageGroups != null && messageGroups.size() > 0) {
            for (MessageGroup messageGroup : messageGroups) {
                IncidentMessageGroupRelation relation = new IncidentMessageGroupRelation();
                // The account comes from this context rather than from the incident, while the
                // merge rule id and message count come from the incident and the group.
                relation.setAccountId(accountId);
                relation.setMessageGroup(messageGroup);
                relation.setMsgCount(messageGroup.getMsgCount());
                relation.setIncidentId(incident.getId());
                relation.setMergeRuleId(incident.getMergeRuleId());
                messageGroupRelations.put(relation.getId(), relation);
            }
        }

        // If two levels share a group identity, whichever the HashSet yields last overwrites the
        // other. Incidents with no levels get no entry at all.
        Set<MessageGroupLevel> messageGroupRelationMap = getIncidentMessageGroupRelationMap(incident.getId());
        if (messageGroupRelationMap != null && messageGroupRelationMap.size() > 0) {
            Map<String, MessageGroupLevel> relationMap = new HashMap<>();
            for (MessageGroupLevel messageGroupLevel : messageGroupRelationMap) {
                relationMap.put(messageGroupLevel.getGroupIdentity(), messageGroupLevel);
            }
            incidentMessageGroupRelationMap.put(incident.getId(), relationMap);
        }
    }


    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getIncidentIdentity() {
        return incidentIdentity;
    }

    public String getMergeRuleId() {
        return mergeRuleId;
    }

    public void setMergeRuleId(String mergeRuleId) {
        this.mergeRuleId = mergeRuleId;
    }

    public Integer getMergeRuleVersion() {
        return mergeRuleVersion;
    }

    public void setMergeRuleVersion(Integer mergeRuleVersion) {
        this.mergeRuleVersion = mergeRuleVersion;
    }

    public void setIncidentIdentity(String incidentIdentity) {
        this.incidentIdentity = incidentIdentity;
    }

    public List<IncidentLog> getIncidentLogList() {
        return incidentLogList;
    }

    public void setIncidentLogList(List<IncidentLog> incidentLogList) {
        this.incidentLogList = incidentLogList;
    }

    /**
     * Builds a MessageGroupLevel from the group's identity, level and last data timestamp and
     * tests set membership, so the answer depends on how MessageGroupLevel defines equality. It
     * returns false when the incident has no recorded levels.
     */
    public boolean isGroupExists(String incidentId, MessageGroup messageGroup) {
        Set<MessageGroupLevel> relations = this.incidentMessageGroupRelationMap.get(incidentId);
        MessageGroupLevel messageGroupLevel = new MessageGroupLevel(messageGroup.getGroupIdentity(), messageGroup.getLevel(), messageGroup.getLastDataTimeStamp());
        if (relations != null && relations.contains(messageGroupLevel)) {
            return true;
        }
        return false;
    }

    /**
     * Creates both per-incident sets lazily, and records the level and the group together, so the
     * two maps stay keyed by the same incident ids.
     */
    public void addIncidentMessageGroupRelation(String incidentId, MessageGroup messageGroup, MessageGroupLevel relation) {
        Set<MessageGroupLevel> messageGroupRelationSet = incidentMessageGroupRelationMap.get(incidentId);
        if (messageGroupRelationSet == null) {
            messageGroupRelationSet = new HashSet<>();
            incidentMessageGroupRelationMap.put(incidentId, messageGroupRelationSet);
        }
        messageGroupRelationSet.add(relation);
        Set<MessageGroup> relations = this.incidentMessageGroups.get(incidentId);
        if (relations == null) {
            relations = new HashSet<>();
            this.incidentMessageGroups.put(incidentId, relations);
        }
        relations.add(messageGroup);
    }

    public Set<MessageGroupLevel> getIncidentMessageGroupRelationMap(String incidentId) {
        return incidentMessageGroupRelationMap.get(incidentId);
    }

    public List<IncidentAssignModel> getIncidentAssigns() {
        return incidentAssigns;
    }

    public void setIncidentAssigns(List<IncidentAssignModel> incidentAssigns) {
        this.incidentAssigns = incidentAssigns;
    }

    public Incident getActiveIncident() {
        return activeIncident;
    }

    public void setActiveIncident(Incident activeIncident) {
        this.activeIncident = activeIncident;
    }

    public Map<String, MessageGroupLevel> getMessageGroupRelationMap() {
        return messageGroupRelationMap;
    }

    public Map<String, MessageGroup> getMessageGroups() {
        return messageGroups;
    }

    /**
     * Registers the incident as final-state, replacing any earlier entry with the same id. It then
     * swaps its group and level sets for sets of clones, so later changes made through the
     * original objects, which the active maps may still share, do not alter what is committed for
     * it.
     */
    public void addFinalStateIncidents(Incident finalStateIncident) {
        this.finalStateIncidents.put(finalStateIncident.getId(), finalStateIncident);
        Set<MessageGroup> messageGroups = incidentMessageGroups.get(finalStateIncident.getId());
        Set<MessageGroup> set = new HashSet<>();
        if (messageGroups != null && messageGroups.size() > 0) {
            for (MessageGroup messgeGroup : messageGroups) {
                try {
                    // A group whose clone fails is logged and left out of the new set. The
                    // original set is still replaced.
                    set.add((MessageGroup) messgeGroup.clone());
                } catch (CloneNotSupportedException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
            incidentMessageGroups.put(finalStateIncident.getId(), set);
        }

        // An absent or empty level set is left as it is, without a snapshot.
        Set<MessageGroupLevel> relations = incidentMessageGroupRelationMap.get(finalStateIncident.getId());
        Set<MessageGroupLevel> set2 = new HashSet<>();
        if (relations != null && relations.size() > 0) {
            for (MessageGroupLevel messageGroupLevel : relations) {
                try {
                    set2.add((MessageGroupLevel) messageGroupLevel.clone());
                } catch (CloneNotSupportedException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
            incidentMessageGroupRelationMap.put(finalStateIncident.getId(), set2);
        }
    }

    /**
     * Queues log entries for later flushing by logIncident.
     */
    public void addIncidentLog(Incident incident, IncidentProcessStatusEnum oldProcessStatus, String logStatus, String userId, String userName, String solution) {
        try {
            // Closing from PENDING first queues a PROCESSING entry, so that the log shows the
            // incident passing through processing before it closed.
            if (logStatus.equals(IncidentLogProcessStatus.CLOSED.name())) {
                if (IncidentProcessStatusEnum.PENDING.equals(oldProcessStatus)) {
                    IncidentLog incidentLog = incidentLogService.builder(incident.getAccountId(), userId,
                            incident, IncidentLogProcessStatus.PROCESSING.name(), userName, solution);
                    incidentLogList.add(incidentLog);
                }
                IncidentLog incidentLog = incidentLogService.builder(incident.getAccountId(), userId,
                        incident, IncidentLogProcessStatus.CLOSED.name(), userName, solution);
                // The CLOSED entry's timestamp is bumped by one, so it follows an entry built with
                // the same timestamp, such as the PROCESSING one above.
                incidentLog.setTimestamp(incidentLog.getTimestamp() + 1);
                incidentLogList.add(incidentLog);
            }else{
                IncidentLog incidentLog = incidentLogService.builder(incident.getAccountId(), userId,
                        incident, logStatus, userName, solution);
                incidentLogList.add(incidentLog);
            }
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public Map<String, MergeRule> getMergeRuleInCache() {
        return mergeRuleInCache;
    }
}
