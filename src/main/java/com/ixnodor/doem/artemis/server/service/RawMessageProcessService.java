package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.RawMessageGroupModel;

import java.util.List;
import java.util.Map;

/**
 * Processes raw message groups. process receives an already matched MergeRuleResult. processForJH
 * receives only the group and is the variant allowed to hit several merge rules.
 */
public interface RawMessageProcessService {

  /**
   * 处理原始信息集合
   *
   * @param rawMessageGroupModel 原始信息集合
   * @param mergeRuleResult MergeRuleResult
   */
  void process(RawMessageGroupModel rawMessageGroupModel, MergeRuleResult mergeRuleResult)
      throws Exception;

  /**
   * 处理原始信息集合，可命中多条合并规则
   *
   * @param rawMessageGroupModel 原始信息集合
   */
  void processForJH(RawMessageGroupModel rawMessageGroupModel) throws Exception;

  /**
   * 根据原始消息匹配合并规则
   *
   * @param userId 用户ID
   * @param rawMessageId 消息ID
   * @param rawMessage 原始消息
   * @return List<MergeRule>
   */
  List<MergeRule> matchMergeRuleByRawMessageMap(
      String userId, String rawMessageId, Map<String, Object> rawMessage);

}
