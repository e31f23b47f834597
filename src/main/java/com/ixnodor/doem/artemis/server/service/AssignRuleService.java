package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.AssignRuleAuthorityData;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.vo.AssignRuleDebugRequest;
import com.ixnodor.doem.artemis.server.vo.AssignRuleDebugResponse;
import com.ixnodor.doem.artemis.server.vo.AssignRuleFront;
import com.ixnodor.doem.artemis.server.vo.AssignRuleVO;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 协作运维规则Service
 *
 */
public interface AssignRuleService {

    /**
     * 添加或克隆流转规则
     *
     * @param userId
     * @param appKey key
     * @param rule   规则
     * @return 规则ID
     * @throws Exception
     */
    String add(String userId, String appKey, AssignRule rule) throws Exception;


    /**
     * 校验流转规则名字是否已存在
     *
     * @param userId 用户信息
     * @param name   流转规则名字
     * @param id     key
     * @throws Exception 异常
     */
    void checkName(String userId, String name, String id) throws Exception;

    /**
     * 根据 userId, userId等
     *
     * @param userId     userId@userName ,为1的时候表示系统
     * @param ruleId
     * @return AssignRule
     * @throws Exception
     */
    AssignRule get(String userId, String ruleId) throws Exception;

    /**
     * 根据 流转ID 获取流转详情,并将id相关的字段替换成名称陈述
     *
     * @param userId
     * @param ruleId
     * @return AssignRuleVO
     * @throws Exception
     */
    AssignRuleVO getAssignRuleVO(String userId, String ruleId) throws Exception;

    /**
     * @param userId 封装结果的过程中需要用到的用户信息
     * @param key    appKey串
     * @param pageNo
     * @param rows
     * @param sort   排序规则
     * @param filter % 开头为过滤条件
     * @return 流转规则列表
     * @throws Exception
     */
    Page<AssignRuleFront> list(String userId, String key, int pageNo, int rows, String sort, String filter)
            throws Exception;


    /**
     * 修改流转规则
     *
     * @param userId  用户信息
     * @param rule 流转规则
     * @throws Exception 异常
     */
    void modify(String userId, AssignRule rule) throws Exception;


    /**
     * 改变流转状态
     *
     * @param userId      用户信息
     * @param id          流转规则ID
     * @param status      状态
     * @param accessToken 用户信息
     * @throws Exception 异常
     */
    void modifyStatus(String userId, String id, String status, String accessToken) throws Exception;


    /**
     * 删除流转规则
     *
     * @param userId 用户信息
     * @param id     流转规则
     * @throws Exception 异常
     */
    void delete(String userId, String id) throws Exception;


    /**
     * 根据合并规则Id获取合并规则中已经存在的压缩字段
     *
     * @param userId
     * @param mergeRuleId
     * @return List<String> 合并规则中已经存在的压缩字段
     * @throws Exception
     */
    public List<String> getCompressFieldByMergeRule(String userId, String mergeRuleId) throws Exception;

    /**
     * Unpaged lookup of every assign rule for one appKey, alongside the paged list method. It
     * declares no checked exception, while get and list throw Exception, so callers need no try
     * block here. Any failure must surface as an unchecked exception. The userId and appKey pair
     * has the same shape as the first two parameters of AssignRuleMatchService.matchAssignRules,
     * so a caller holding those values can pass them here.
     */
    public List<AssignRule> listAllAssignRule(String userId, String appKey);

    /**
     * 调试规则
     *
     * @param request 请求
     * @return 结果
     * @throws Exception 异常
     */
    public AssignRuleDebugResponse debugAssignRule(String userId, AssignRuleDebugRequest request) throws Exception;

    /**
     * 根据类型 (manual  assign rule) 获取数据配置
     *
     * @param userId
     * @param queryString
     * @param type
     * @param id
     * @param page
     * @param rows
     * @return
     * @throws Exception
     */
    public AssignRuleAuthorityData getDataByTag(String userId, String queryString, String type, String id, int page, int rows) throws Exception;

    /**
     * 根据流转规则刷新cmdb_user_authority中的内容,和利用全量数据刷新cmdb_user_authority的函数在逻辑规范以后,要打包到一起做
     *
     * @param rule 流转规则
     * @throws Exception 异常
     */
    void refreshCmdbAuthorityByAssignRule(AssignRule rule) throws Exception;

    /**
     * 获取domc中的授权信息
     *
     * @param cacheName
     * @return
     */
    Map<String, List<String>> getDatafromIgniteTable(String cacheName);

    /**
     * 获取domc中的cmdb用户
     *
     * @param userId
     * @param dimensions
     * @return
     */
    Set<User> getCMDBOperator(String userId, String dimensions);

    /**
     * 获取domc中的cmdb用户
     *
     * @param userId
     * @param msg
     * @return
     */
    Set<User> getCMDBOperator(String userId, Map<String, Object> msg);

    /**
     * 获取domc中doc用户
     *
     * @param userId
     * @param doclets
     * @return
     */
    Set<User> getDoucUser(String userId, Set<String> doclets);

}
