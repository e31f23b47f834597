package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.RecoverRule;

import java.util.List;

/**
 * Lookups and listings take an account or enterprise id to stay within one tenant. Delete takes
 * only the rule id.
 */
public interface RecoverRuleDAO {

    void save(RecoverRule recoverRule) throws Exception;

    RecoverRule get(String accountId, String ruleId)  throws Exception;
    
    Page<RecoverRule> list(String accountId, String userId, int pageNo, int pageSize, String keyword) throws  Exception;

    /**
     * 根据Id列表获取规则列表
     *
     * @param accountId 账号Id
     * @param ruleIds   规则列表
     * @return 规则列表
     * @throws Exception exception
     */
    List<RecoverRule> list(String accountId, List<String> ruleIds)  throws  Exception;

    void delete(String recoverRuleId) throws Exception;

    /**
     * 按规则单位按照用户输入的规则名，模糊的较真，如果搜索到相同的名字，说明规则的名字重复，要重新定义规则名
     *
     * @param enterpriseId 企业，enterpriseId
     * @param keyword      关键字，规则名称
     * @param userId       用户id
     */
    int getByRuleName(String enterpriseId, String keyword, String userId);

    /**
     * 列出所有的规则
     * @param enterpriseId 企业，enterpriseId
     * @param userId 用户id
     * @return        规则列表
     */
    List<RecoverRule> listAllRecoverRule(String enterpriseId, String userId);
}
