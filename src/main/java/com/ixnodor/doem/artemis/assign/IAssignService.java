package com.ixnodor.doem.artemis.assign;

import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.server.constant.LevelChangeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.UpgradeReceiver;

import java.util.List;
import java.util.Map;

/**
 * Assignment contract covering plan bookkeeping, rule lookup and matching, and notification
 * sending. The implementation in this package is primary, refuses LOOP plans with a zero cycle,
 * and sends notifications as JSON over the Vert.x event bus. Plans are tied to an incident's last
 * open timestamp, so a reopened incident has plans separate from its previous open period.
 */
public interface IAssignService {
    /**
     * 增加一个派单计划
     * @param accountId    账户簇ID
     * @param incidentId   事件ID
     * @param assignRuleId 下发规则ID
     * @param lastSendTime 最近一次下发时间
     * @param nextSendTime 下一次下发时间
     * @param cycleTime    循环下发的时间
     * @param type         类型:初始分派/循环分派/级别更新
     * @param incidentLastOpenTimestamp 事件最后有效时间戳
     */
    void addAssignPlan(String accountId, String incidentId, String assignRuleId, int lastSendTime, int nextSendTime, int cycleTime, AssignPlanTypeEnum type, long incidentLastOpenTimestamp, String groupIds);

    /**
     * 增加一个派单计划
     * @param id               派单计划ID
     * @param accountId        账户簇ID
     * @param incidentId       事件ID
     * @param assignRuleId     下发规则ID
     * @param lastSendTime     最近一次下发时间
     * @param nextSendTime     下一次下发时间
     * @param cycleTime        循环下发的时间
     * @param type             类型:初始分派/循环分派/级别更新
     * @param incidentLastOpenTimestamp 事件最后有效时间戳
     */
    void addAssignPlan(String id, String accountId, String incidentId, String assignRuleId ,int lastSendTime, int nextSendTime, int cycleTime, AssignPlanTypeEnum type, long incidentLastOpenTimestamp, String groupIds);

    /**
     * 校验当前事件等级是否符合规则设置的等级
     *
     * @param currentLevel  当前等级
     * @param settingLevels 设置的规则等级
     * @return true:匹配  false：不匹配
     */
     boolean matchAlertLevel(SeverityLevelEnum currentLevel, List<SeverityLevelEnum> settingLevels);

    /**
     * Filter check for an incident's primary-key values against a merge rule's filter rules. In
     * the primary implementation it holds when any listed rule carries the given mergeRuleId and
     * the key values satisfy all of that rule's criteria; an empty rule list never matches.
     */
    boolean matchFilterCondition(String mergeRuleId, Map<String, Object> valueOfPrimaryKey, List<Rule> filterRule);

    /**
     * 发送组装的派单通知,首次分派时添加到缓存
     * @param accountId 账户簇ID
     * @param userId 操作用户ID
     * @param assignInfoType 派单通知类型:初始分派/循环分派/级别更新/挂起/未解决
     * @param incidentSendSnapshotInfo 事件快照
     * @param receiver 升级受派方
     * @throws Exception 异常
     */
     void sendMessageUpgrade(String accountId, String userId, AssignRule assignRule, AssignInfoType assignInfoType,
                      IncidentSendSnapshotInfo incidentSendSnapshotInfo, UpgradeReceiver receiver) throws Exception;


    /**
     * 发送组装的派单通知,首次分派时添加到缓存
     * @param accountId 账户簇ID
     * @param userId 操作用户ID
     * @param assignInfoType 派单通知类型:初始分派/循环分派/级别更新
     * @param incidentSendSnapshotInfo 事件快照
     * @throws Exception 异常
     */
     void sendMessage(String accountId, String userId, AssignRule assignRule, AssignInfoType assignInfoType,
                      IncidentSendSnapshotInfo incidentSendSnapshotInfo) throws Exception;
    /**
     * 批量删除一个事件指定的派单计划
     * @param accountId 账户簇ID
     * @param incidentId 事件ID
     * @param assignRuleId 下发规则ID
     */
    boolean deleteAssignPlan(String accountId, String incidentId, String assignRuleId) throws Exception;

    /**
     * 删除一个派单计划
     * @param id 派单计划ID
     */
    void deleteAssignPlan(String id) throws Exception;

    /**
     * 判断该事件是否已经派发分派信息
     * @param accountId 账户簇ID
     * @param incidentId 事件ID
     * @param assignRuleId 下发规则
     * @param lastOpenTimestamp 事件生命周期
     * @return
     * @throws Exception
     */
    boolean checkIncidentBeenAssigned(String accountId, String incidentId, String assignRuleId, long lastOpenTimestamp) throws Exception;

    /**
     * 匹配是否有等级升级
     *
     * @param lastLevel 最后等级
     * @param currentLevel 当前等级
     * @param levelChangeList 等级变化配置列表
     * @return true:等级升级了  false:等级未升级
     */
    boolean matchLevelChange(SeverityLevelEnum lastLevel, SeverityLevelEnum currentLevel, List<LevelChangeEnum> levelChangeList);

    /**
     * 获取计划表列表
     * @return
     */
    List<AssignPlan> getAssignPlanList();

    /**
     * 获取下发规则
     *
     * 作用：传入信息事件，得到对应适合的分派规则
     * @param accountId
     * @param mergeRuleId
     * @param incidentId
     * @param group
     * @return
     */
    List<AssignRule> getAssignRuleList(String accountId, String mergeRuleId, String incidentId,  Map<String, Object> group);

    /**
     * 查询定义的处理规则
     * @param accountId
     * @param mergeRuleId
     * @return
     * @throws Exception
     */
    List<AssignRule> getAssignRuleList(String accountId, String mergeRuleId) throws Exception;

    /**
     * 查询定义的处理规则
     * @param accountId
     * @param assignRuleIds
     * @return
     * @throws Exception
     */
    List<AssignRule> getAssignRuleList(String accountId, List<String> assignRuleIds) throws Exception;

    /**
     * 计算当前批次派单的数量
     * @param accountId
     * @param incidentId
     * @param assignRuleId
     * @param type
     * @param incidentOpenTimestamp
     * @return
     */
    long countAssignPlan(String accountId, String incidentId,String assignRuleId,
                                AssignPlanTypeEnum type, long incidentOpenTimestamp) throws Exception;


    /**
     * Counts plans like countAssignPlan, but across several plan types in one call, with the types
     * given as strings instead of AssignPlanTypeEnum. The incident, rule and open timestamp narrow
     * the count the same way as the single-type version.
     */
    long countAssignPlanByTypes(String accountId, String incidentId,String assignRuleId,
                         List<String> type, long incidentOpenTimestamp) throws Exception;
}
