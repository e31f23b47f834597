package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.RecoverRule;

import java.util.List;

/**
 * 恢复服务
 */
public interface RecoverRuleService {

  /**
   * 新增恢复规则
   *
   * @param userId 用户ID
   * @param recoverRule RecoverRule
   * @return String id
   * @throws Exception
   */
  String add(String userId, RecoverRule recoverRule) throws Exception;

  /**
   * 检查恢复规则名称是否已经被使用
   *
   * @param userId 用户ID
   * @param id id
   * @param name 恢复规则名字
   * @throws Exception
   */
  void checkName(String userId, String id, String name) throws Exception;

  /**
   * 根据id 和名称获取恢复名称是否存在
   *
   * @param userId 用户ID
   * @param id id
   * @param name 名称
   * @return RecoverRule
   * @throws Exception
   */
  RecoverRule get(String userId, String id, String name) throws Exception;

  /**
   * 获取规则
   *
   * @param userId 用户ID
   * @param id id
   * @return RecoverRule
   * @throws Exception
   */
  RecoverRule get(String userId, String id) throws Exception;

  /**
   * 获取恢复规则集合
   *
   * @param userId 用户ID
   * @param keyword 关键字
   * @param status 状态
   * @param pageNo pageNo
   * @param pageSize pageSize
   * @param args args
   * @return Page<RecoverRule>
   * @throws Exception
   */
  Page<RecoverRule> list(String userId, String keyword, String status, int pageNo, int pageSize,
      String args) throws Exception;

  /**
   * 更新
   *
   * @param userId 用户ID
   * @param recoverRule RecoverRule
   * @throws Exception
   */
  void modify(String userId, RecoverRule recoverRule) throws Exception;

  /**
   * modify status
   *
   * @param userId 用户ID
   * @param id id
   * @param status 状态
   * @param userName 用户名
   * @throws Exception
   */
  void modifyStatus(String userId, String id, String status, String userName)
      throws Exception;

  /**
   * 删除
   *
   * @param userId 用户ID
   * @param recoverRuleId id
   * @throws Exception
   */
  void delete(String userId, String recoverRuleId) throws Exception;


  /**
   * listAll
   *
   * @param userId
   * @param status
   * @return List<RecoverRule>
   */
  List<RecoverRule> listAllRecoverRule(String userId, String status);

}
