/*
 * Declares persistence for merge rules: save, fetch and delete by id, and paged listing for an
 * account and rule version returned as MergeRuleVO views. It also provides full and query-filtered
 * lists, name-duplicate and fuzzy-name lookups, lookup by name and default flag, and listing the
 * stored versions for an account.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.MergeRuleVO;

import java.util.List;

public interface MergeRuleDAO {

    void save(MergeRule mergeRule) throws Exception;

    MergeRule get(String id) throws Exception;

    Page<MergeRuleVO> listMergeRules(String accountId, Long version, int pageNo, int pageSize, String sortField, String sortOrder) throws Exception;

    List<MergeRule> listAllMergeRules(String accountId) throws Exception;

    /**
     * Differs from listAllMergeRules only in the extra queryStr filter.
     */
    List<MergeRule> listMergeRules(String accountId, String queryStr) throws Exception;

    void delete(String id) throws Exception;

    /**
     * 根据聚合规则名称验证是否聚合规则重名
     * @param ruleName
     * @return 聚合规则的个数
     */
    int getByRuleName(String accountId, String ruleName, String id) throws Exception;
    
    /**
     * 根据聚合规则名称判断是否是默认聚合规则
     * @param accountId
     * @param isDefault
     * @param ruleName
     * @return
     */
    MergeRule getByRuleByNameAndDefault(String accountId,Integer isDefault,String ruleName);

    /**
     * 获取版本列表
     * @param defaultAccountId
     * @return
     */
    List<String> getAllMergeRuleVersions(String defaultAccountId) throws Exception;

    /**
     * 根据名称模糊查找聚合规则
     * @param accountId
     * @param name
     * @return
     */
    List<MergeRule> getMergeRuleByFuzzyName(String accountId,String name) throws Exception;

}
