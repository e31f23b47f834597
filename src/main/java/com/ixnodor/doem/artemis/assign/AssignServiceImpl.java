/*
 * Stores and deletes assignment plans through AssignPlanDao, and checks incidents against severity
 * levels, level changes and filter criteria. The send methods pick receivers by notification kind,
 * serialize an AssignInfo to JSON and put it on the Vert.x event bus address "assign_incident". A
 * FIRST send also caches an AssignIncidentLog marked as assigned. checkIncidentBeenAssigned later
 * reads that log back by a key built from the account, incident id, rule id and last-open
 * timestamp. Rule lookups go to the match service, the rule service or the rule DAO, depending on
 * the overload.
 */
package com.ixnodor.doem.artemis.assign;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.dto.AssignIncidentLog;
import com.ixnodor.doem.artemis.assign.dto.AssignInfo;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.caffeine.AssignIncidentLogCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.LevelChangeEnum;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.dao.AssignPlanDao;
import com.ixnodor.doem.artemis.server.dao.AssignRuleDAO;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.UpgradeReceiver;
import com.ixnodor.doem.artemis.server.service.AssignRuleMatchService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.dpm.common.util.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service("AssignServiceImpl")
@Primary
public class AssignServiceImpl implements IAssignService {

    private static final Logger log = LoggerFactory.getLogger(AssignServiceImpl.class);

    @Autowired
    private AssignRuleMatchService assignRuleMatchService;

    @Autowired
    private AssignPlanDao assignPlanDao;

    @Autowired
    private AssignIncidentLogCaffeineCache assignIncidentLogCaffeineCache;

    @Autowired
    private AssignRuleDAO assignRuleDAO;

    @Autowired
    private AssignRuleService assignRuleService;

    @Override
    public void addAssignPlan(String accountId, String incidentId, String assignRuleId, int lastSendTime,
                              int nextSendTime, int cycleTime, AssignPlanTypeEnum type, long incidentLastOpenTimestamp,
                              String groupIds) {

        // A random UUID becomes the plan id, and the work goes to the overload that takes an
        // explicit id.
        String id = UUID.randomUUID().toString();
        // A LOOP plan with cycle time 0 is logged and dropped, and nothing is stored. type is read
        // only when cycleTime is 0.
        if (cycleTime==0 && type.name().equalsIgnoreCase(AssignPlanTypeEnum.LOOP.name())){
            log.error("can not set cycle time as 0 in loop mode! incidentId:{}, assignRuleId:{}",
                    incidentId, assignRuleId);
            return;
        }
        addAssignPlan(id,accountId,incidentId,assignRuleId,lastSendTime,nextSendTime,cycleTime,type,
                incidentLastOpenTimestamp,groupIds);
    }

    @Override
    public void addAssignPlan(String id, String accountId, String incidentId, String assignRuleId, int lastSendTime,
                              int nextSendTime, int cycleTime, AssignPlanTypeEnum type, long incidentLastOpenTimestamp,
                              String groupIds) {

        // The same check is repeated here so that callers who pass their own id are held to it
        // too.
        if (cycleTime==0 && type.name().equalsIgnoreCase(AssignPlanTypeEnum.LOOP.name())){
            log.error("can not set cycle time as 0 in loop mode! incidentId:{}, assignRuleId:{}",
                    incidentId, assignRuleId);
            return;
        }

        AssignPlan assignPlan = new AssignPlan();
        assignPlan.setId(id);
        assignPlan.setAccountId(accountId);
        assignPlan.setIncidentId(incidentId);
        assignPlan.setAssignRuleId(assignRuleId);
        assignPlan.setCreateTime(System.currentTimeMillis());
        assignPlan.setIncidentLastOpenTimestamp(incidentLastOpenTimestamp);
        assignPlan.setLastSendTime(lastSendTime);
        assignPlan.setNextSendTime(nextSendTime);
        assignPlan.setCycleTime(cycleTime);
        assignPlan.setType(type);
        assignPlan.setGroupIds(groupIds);

        // A DAO failure is logged and swallowed, so the caller gets no sign that the plan was not
        // saved.
        try{
            log.info("Insert a assign plan into AssignPlan! Type:{}, Id:{}",
                    assignPlan.getType().name(), assignPlan.getId());
            assignPlanDao.saveAssignPlan(assignPlan);
        }catch (Exception e){
            log.error("Insert a assign plan failed! Id:{}", assignPlan.getId(), e);
        }
    }

    @Override
    public boolean matchAlertLevel(SeverityLevelEnum currentLevel, List<SeverityLevelEnum> settingLevels) {
        // This is a plain membership test. A null settingLevels list throws NullPointerException.
        if (settingLevels.contains(currentLevel)){
            return true;
        }

        return false;
    }

    @Override
    public boolean matchFilterCondition(String mergeRuleId, Map<String, Object> valueOfPrimaryKey, List<Rule> filterRule) {
        return matchCriteria(mergeRuleId, valueOfPrimaryKey, filterRule);
    }

    /**
     * Returns true when any rule in the list matches this merge rule id and the group values
     * satisfy all of that rule's criteria. An empty list gives false.
     */
    private boolean matchCriteria(String mergeRuleId, Map<String, Object> group, List<Rule> ruleList) {
        return ruleList.stream().anyMatch(r -> matchCriteria(mergeRuleId, group, r));
    }

    /**
     * The rule's mergeRuleId is compared case-insensitively. A criterion with a blank operator
     * counts as satisfied. Any other operator is lowercased and looked up in
     * Operator.operatorMaps, and its calcResult decides. For example, operators "EQ" and "" look
     * up "eq" and skip the second. A rule whose criteria list is empty matches on the id alone,
     * since allMatch on an empty stream is true. An operator name missing from the map gives null,
     * and the call then throws NullPointerException.
     */
    private boolean matchCriteria(String mergeRuleId, Map<String, Object> group, Rule rule) {

        return rule.getMergeRuleId().equalsIgnoreCase(mergeRuleId)
                && rule.getCriterias().stream().allMatch(c -> StringUtils.isBlank(c.getOperator()) || Operator.operatorMaps.get(c.getOperator().toLowerCase()).calcResult(group, c));
    }

    /**
     * FIRST, LOOP and LEVEL_CHANGE take receivers from the rule. PENDING and UNRESOLVED take them
     * from the UpgradeReceiver argument, so receiver must be non-null only for those two kinds.
     * FORWORD and TRANSFER leave receivers null, so nothing is sent.
     */
    @Override
    public void sendMessageUpgrade(String accountId, String userId, AssignRule assignRule, AssignInfoType assignInfoType,
                            IncidentSendSnapshotInfo incidentSendSnapshotInfo, UpgradeReceiver receiver) throws Exception{
        log.info(assignInfoType.getDesc());

        // FIRST LOOP LEVEL_CHANGE PENDING UNRESOLVED 时receivers有值
        List<Receiver> receivers = null;

        // 首次下发时会存到cache里
        AssignIncidentLog assignIncidentLog = null;

        switch(assignInfoType)
        {
            case FIRST: {
                // Only a FIRST send builds a log, marked as assigned and tied to the incident's
                // last-open time, which sets the incident's lifecycle.
                assignIncidentLog = new AssignIncidentLog(accountId,
                        incidentSendSnapshotInfo.getIncidentId(),
                        assignRule.getId(),
                        incidentSendSnapshotInfo.getIncidentLastOpenTime(),
                        true);
                receivers = assignRule.getReceivers();
                break;
            }
            case LOOP:
            case LEVEL_CHANGE:{
                receivers = assignRule.getReceivers();
                break;
            }
            case PENDING: {
                receivers = receiver.getReceivers();
                break;
            }
            case UNRESOLVED: {
                receivers = receiver.getReceivers();
                break;
            }
            default:{
                break;
            }
        }

        // A null receiver list skips both the send and the cache write. An empty list is not null,
        // so it is still sent.
        if (receivers != null){
            // 发送派单信息
            AssignInfo assignInfo = new AssignInfo(accountId, assignRule.getId(), receivers, assignInfoType, incidentSendSnapshotInfo);
            // The event bus send is point-to-point with no reply handler, so a failure after
            // handing the message over does not reach this method.
            CommonUtils.getVertx().eventBus().send("assign_incident", JSON.toJSONString(assignInfo));

            if (assignIncidentLog != null){
                // The cache write comes after the send, so if the send throws, no assigned log is
                // recorded.
                assignIncidentLogCaffeineCache.put(assignIncidentLog);
            }
        }
    }

    /**
     * Works like sendMessageUpgrade, but only FIRST, LOOP and LEVEL_CHANGE produce receivers.
     * PENDING, UNRESOLVED, FORWORD and TRANSFER send nothing and cache nothing.
     */
    @Override
    public void sendMessage(String accountId, String userId, AssignRule assignRule, AssignInfoType assignInfoType,
                            IncidentSendSnapshotInfo incidentSendSnapshotInfo) throws Exception
    {
        log.info(assignInfoType.getDesc());

        // FIRST LOOP LEVEL_CHANGE 时receivers有值
        List<Receiver> receivers = null;

        // 首次下发时会存到cache里
        AssignIncidentLog assignIncidentLog = null;

        switch(assignInfoType)
        {
            case FIRST: {
                assignIncidentLog = new AssignIncidentLog(accountId,
                        incidentSendSnapshotInfo.getIncidentId(),
                        assignRule.getId(),
                        incidentSendSnapshotInfo.getIncidentLastOpenTime(),
                        true);
                receivers = assignRule.getReceivers();
                break;
            }
            case LOOP:
            case LEVEL_CHANGE:{
                receivers = assignRule.getReceivers();
                break;
            }
            default:{
                break;
            }
        }

        if (receivers != null){
            // 发送派单信息
            AssignInfo assignInfo = new AssignInfo(accountId, assignRule.getId(), receivers, assignInfoType, incidentSendSnapshotInfo);
            CommonUtils.getVertx().eventBus().send("assign_incident", JSON.toJSONString(assignInfo));

            if (assignIncidentLog != null){
                assignIncidentLogCaffeineCache.put(assignIncidentLog);
            }
        }
    }

    @Override
    public boolean deleteAssignPlan(String accountId, String incidentId, String assignRuleId) throws Exception{
        // Removes every plan that matches the account, incident and rule, and returns the DAO's
        // result.
        log.info("Batch Delete assign plan, accountId:{}, incidentId:{}, assignRuleId:{}",
                accountId, incidentId, assignRuleId);
        return assignPlanDao.deleteAssignPlan(accountId, incidentId, assignRuleId);
    }

    @Override
    public void deleteAssignPlan(String id) throws Exception{
        log.info("Delete a assign plan from AssignPlan! Id:{}",id);
        assignPlanDao.deleteAssignPlan(id);
    }

    @Override
    public boolean checkIncidentBeenAssigned(String accountId, String incidentId, String assignRuleId, long lastOpenTimestamp) throws Exception
    {
        // incidentId@assignRuleId@lastOpenTimestamp
        String id = incidentId.concat("@")
                .concat(assignRuleId)
                .concat("@")
                .concat(lastOpenTimestamp+"");

        String key = Cache.createCacheKey(accountId, id);
        AssignIncidentLog assignIncidentLog = assignIncidentLogCaffeineCache.get(key);
        // A missing entry throws instead of returning false. Callers must therefore tell "never
        // logged" apart from "logged but not assigned".
        if (assignIncidentLog == null){
            throw new Exception("Check incident if been assigned occoured exception.");
        }

        return assignIncidentLog.isAssigned();
    }

    @Override
        public boolean matchLevelChange(SeverityLevelEnum lastLevel, SeverityLevelEnum currentLevel, List<LevelChangeEnum> levelChangeList){

        // A null or empty list gives false. Null entries are skipped, and the first entry whose
        // match holds ends the loop with true.
        if (levelChangeList == null) {
            return false;
        }

        for (LevelChangeEnum levelChange : levelChangeList) {
            if (levelChange == null) {
                continue;
            }

            if (levelChange.match(lastLevel, currentLevel)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<AssignPlan> getAssignPlanList() {
        // Returns every plan the DAO lists, with no filter by account.
        return assignPlanDao.listAssignPlan();
    }

    @Override
    public List<AssignRule> getAssignRuleList(String accountId, String mergeRuleId, String incidentId, Map<String, Object> group) {
        // Rule matching goes to AssignRuleMatchService with the account, merge rule id and group
        // values.
        List<AssignRule> assignRules = assignRuleMatchService.matchAssignRules(accountId, mergeRuleId, group);
        return assignRules;
    }

    @Override
    public List<AssignRule> getAssignRuleList(String accountId, String mergeRuleId) throws Exception {
        List<AssignRule> ruleList = assignRuleService.listAllAssignRule(accountId, mergeRuleId);
        return ruleList;
    }

    @Override
    public List<AssignRule> getAssignRuleList(String accountId, List<String> assignRuleIds) throws Exception {
        return assignRuleDAO.list(accountId, assignRuleIds);
    }

    @Override
    public long countAssignPlan(String accountId, String incidentId, String assignRuleId,
                                AssignPlanTypeEnum type, long  incidentLastOpenTimestamp) throws Exception{

        // Both count methods call the same overloaded DAO method: this one with a single enum
        // type, the next with a list of type names.
        long count = assignPlanDao.countAssignPlan(accountId, incidentId, assignRuleId,
                type,  incidentLastOpenTimestamp);

        return count;
    }

    @Override
    public long countAssignPlanByTypes(String accountId, String incidentId, String assignRuleId,
                                       List<String> type, long  incidentLastOpenTimestamp) throws Exception{

        long count = assignPlanDao.countAssignPlan(accountId, incidentId, assignRuleId, type,  incidentLastOpenTimestamp);

        return count;
    }


}
