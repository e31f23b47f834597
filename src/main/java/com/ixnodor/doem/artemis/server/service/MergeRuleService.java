package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.MergeRuleVO;

import java.util.List;
import java.util.Set;

/**
 * 合并规则服务接口
 */
public interface MergeRuleService {

  /**
   * 添加合并规则信息
   *
   * @param userId 用户ID
   * @param mergeRule 合并规则对象
   * @param isNeedCheckName 是否需要检查
   * @return 合并规则添加结果
   */
  String addMergeRule(String userId, MergeRule mergeRule, boolean isNeedCheckName)
      throws Exception;

  /**
   * 修改合并规则信息
   *
   * @param userId 用户ID
   * @param mergeRule 合并规则对象
   * @throws Exception
   */
  void modifyMergeRule(String userId, MergeRule mergeRule) throws Exception;

  /**
   * 获取合并规则
   *
   * @param userId 用户ID
   * @param mergeRuleId 合并规则ID
   * @return 合并规则
   */
  MergeRule getMergeRule(String userId, String mergeRuleId) throws Exception;

  /**
   * 删除合并规则信息
   *
   * @param userId 用户ID
   * @param mergeRuleId 合并规则ID
   */
  void deleteMergeRule(String userId, String mergeRuleId) throws Exception;

  /**
   * 分页全部合并规则
   *
   * @param userId 用户ID
   * @param version 合并规则版本
   * @param pageNo 页码
   * @param pageSize 每页大小
   * @param keyword 关键词
   * @param type 规则类型
   * @return 合并规则
   */
  Page<MergeRuleVO> listMergeRules(
      String userId, Long version, int pageNo, int pageSize, String keyword, String type) throws Exception;

  /**
   * 获取合并规则列表
   *
   * @param userId 用户ID
   * @param type 合并规则类型
   * @return 合并规则列表
   * @throws Exception
   */
  List<MergeRule> listMergeRules(String userId, String type) throws Exception;

  /**
   * 获取全部合并规则
   *
   * @param userId 用户ID
   * @return 合并规则列表
   * @throws Exception
   */
  List<MergeRule> listAllMergeRules(String userId) throws Exception;

  /**
   * 启动/禁用合并规则信息
   *
   * @param userId 用户ID
   * @param mergeRuleId 合并规则ID
   * @param status 状态
   * @param userName 用户名
   * @throws Exception
   */
  void modifyMergeRuleStatus(String userId, String mergeRuleId, String status, String userName)
      throws Exception;

  /**
   * 合并规则是否已经存在
   *
   * @param userId 用户ID
   * @param mergeRuleId 合并规则ID
   * @param mergeRuleName 合并规则名称
   */
  void checkName(String userId, String mergeRuleId, String mergeRuleName) throws Exception;

  /**
   * 通过规则名称和是否初始获取合并规则
   *
   * @param ruleName 规则名称
   * @param isDefault 是否初始
   * @param userId 用户ID
   * @return 合并规则
   */
  MergeRule getByRuleNameAndDefault(String ruleName, Integer isDefault, String userId);

  /**
   * 获取全部合并规则 全部版本
   *
   * @param userId 用户ID
   * @return List<String>
   */
  List<String> getAllMergeRuleVersions(String userId) throws Exception;

  /**
   * listAllMergeField
   *
   * @param userId 用户ID
   * @return Set<String>
   */
  Set<String> listAllMergeField(String userId);
}
