package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;

import java.util.List;
import java.util.Map;

/**
 * Matches raw messages against merge rules and builds incident names from them. As their comments
 * state, the matchMergeRule overloads let one message hit only one rule, while matchMergeRuleForJH
 * may return several. It returns plain MergeRule objects instead of MergeRuleResult.
 */
public interface MergeRuleMatchService {

  /**
   * 匹配合并规则 一次消息只能命中一条合并规则
   *
   * @param userId 用户ID
   * @param rawMessageId 消息ID
   * @param rawMessage 原始消息
   * @return List<MergeRuleResult>
   */
  List<MergeRuleResult> matchMergeRule(
      String userId, String rawMessageId, Map<String, Object> rawMessage);

  /**
   * 匹配合并规则 一次消息只能命中一条合并规则
   *
   * @param mergeRuleList 合并规则
   * @param userId 用户ID
   * @param rawMessage 原始消息
   * @return List<MergeRuleResult>
   */
  List<MergeRuleResult> matchMergeRule(
      List<MergeRule> mergeRuleList, String userId, Map<String, Object> rawMessage);

  /**
   * 匹配合并规则 一次消息可以命中多条合并规则
   *
   * @param userId 用户ID
   * @param rawMessageId 消息ID
   * @param rawMessage 原始消息
   * @return List<MergeRule>
   */
  List<MergeRule> matchMergeRuleForJH(
      String userId, String rawMessageId, Map<String, Object> rawMessage);

  /**
   * 获取事件标识名称
   *
   * @param incidentName IncidentName
   * @return String
   */
  String getIncidentNameIdentity(IncidentName incidentName);

  /**
   * 生成事故标识名称
   *
   * @param rawMessage 原始消息
   * @param mergeRule MergeRule
   * @return IncidentName
   */
  IncidentName generateIncidentName(
      Map<String, Object> rawMessage, String userId, MergeRule mergeRule);

  /**
   * 生成事故展示名称
   *
   * @param rawMessage 原始消息
   * @param mergeRule MergeRule
   * @return IncidentDisplayName
   */
  IncidentDisplayName generateIncidentDisplayName(
      Map<String, Object> rawMessage, MergeRule mergeRule);
}
