package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.RecoverRuleDAO;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.RecoverRule;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * @see RecoverRuleDAO
 */
@Repository
@Primary
public class RecoverRuleDAOImpl extends RestBaseDAOImpl<RecoverRule> implements RecoverRuleDAO {

    private static final Logger log = LoggerFactory.getLogger(RecoverRuleDAOImpl.class);

    /**
     * Constructor injection assigns the inherited queryCreator field.
     */
    @Autowired
    public RecoverRuleDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    @Override
    public void save(RecoverRule recoverRule) throws Exception {

    }

    /**
     * Returns null for every id, so callers must handle a null rule.
     */
    @Override
    public RecoverRule get(String accountId, String id) throws Exception {
        return null;
    }

    @Override
    public Page<RecoverRule> list(String accountId, String queryStr, int currentPage, int pageSize,
                                  String queryName) throws Exception {
        return null;
    }

    @Override
    public List<RecoverRule> list(String accountId, List<String> ids) throws Exception {
        return null;
    }

    @Override
    public void delete(String id) throws Exception {

    }

    /**
     * Returns -1 for every input, a value no real match count can take.
     */
    @Override
    public int getByRuleName(String accountId, String ruleId, String name) {
        return -1;
    }

    @Override
    public List<RecoverRule> listAllRecoverRule(String accountId, String sourceId) {
        // Returns null rather than an empty list for every account and source.
        return null;
    }
}
