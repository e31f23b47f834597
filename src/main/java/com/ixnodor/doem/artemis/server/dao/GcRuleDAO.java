/*
 * Declares persistence for GC rules within an account: save, fetch, delete, paged listing returned
 * as GcRuleVO views, and name-duplicate and fuzzy-name lookups. It also removes data matching a
 * QueryCondition list. It covers Elasticsearch snapshots too, with create, list, read, delete and
 * restore, each addressed by snapshot and index names.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.GcRuleVO;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.List;

public interface GcRuleDAO {

    void save(GcRule gcRule) throws Exception;

    GcRule get(String id) throws Exception;

    Page<GcRuleVO> listGcRules(String accountId,int pageNo, int pageSize, String sortField, String sortOrder) throws Exception;
    
    List<GcRule> listAllGcRules(String accountId) throws Exception;

    void delete(String id) throws Exception;

    /**
     * 根据聚合规则名称验证是否聚合规则重名
     * @param ruleName
     * @return 聚合规则的个数
     */
    int getByRuleName(String accountId, String ruleName,String id) throws Exception;
    
    /**
     * 根据名称模糊查找聚合规则
     * @param accountId
     * @param name
     * @return
     */
    List<GcRule> getGcRuleByFuzzyName(String accountId,String name) throws Exception;

    /**
     * Takes a ready condition list rather than a rule id, so the caller builds the match itself.
     */
    boolean removeByGcRule(List<QueryCondition> gcConditions) throws Exception;

    boolean createSnapshot(String snapshotType, String snapshot, String index, String cause) throws Exception;

    List getSnapshotList(String snapshotName) throws Exception;

    Object getEsSnapshot(String snapshotName, String indices) throws Exception;

    boolean deleteSnapshot(String snapshotName, String snapshot) throws Exception;

    boolean restoreSnapshot(String snapshotName, String snapshot, String indices) throws Exception;
}
