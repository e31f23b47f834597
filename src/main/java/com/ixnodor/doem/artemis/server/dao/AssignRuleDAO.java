/*
 * Declares storage operations for assignment rules: save, fetch by id or by id list, paged listing
 * with sort and a free-text query, deletion, a duplicate-name check, and lookups by status, merge
 * rule or template. Most reads take an accountId. The status count, the status listing and delete
 * do not.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.constant.AssignRuleStatusEnum;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Page;

import java.util.List;

public interface AssignRuleDAO {

    void save(AssignRule assignRule) throws Exception;

    AssignRule get(String accountId,String id) throws Exception;

    Page<AssignRule> list(String accountId,int pageNo, int pageSize, String sortField, String sortOrder,String queryStr) throws Exception;

    List<AssignRule> list(String accountId, List<String> ids) throws Exception;

    /**
     * Deletes by id alone, with no accountId, unlike get.
     */
    void delete(String id) throws Exception;

    /**
     * 根据加签规则名称验证是否加签规则重名
     * @param ruleName
     * @return 加签规则的个数
     */
    int getByRuleName(String accountId, String ruleName,String id);

    List<AssignRule> listAllAssignRule(String accountId,String query);
    int queryAssignRuleSize(AssignRuleStatusEnum status) throws Exception;

    List<AssignRule> listAssignRule(AssignRuleStatusEnum status, int assignRuleStatusEnum, int assignRuleBatchSize) throws Exception;

    List<AssignRule> listByAccountIdAndMergeRuleId(String accountId, String mergeRuleId);

    List<AssignRule> listByTemplate(String accountId, String templateId);
}
