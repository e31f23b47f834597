/*
 * Stores and queries recovery rules in the RECOVER_RULE index, keeping them scoped to one account.
 * get returns null for a rule owned by another account, and each query adds an accountId term.
 * Paged listing uses the same conditions for the page and for the total count. getByRuleName and
 * listAllRecoverRule log failures and fall back to 0 or an empty list; the other methods let
 * exceptions propagate.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.RecoverRuleDAO;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.queryparser.classic.QueryParser;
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

    private static final String INDEX = ESIndex.RECOVER_RULE.getIndexName();
    private static final String TYPE = ESIndex.RECOVER_RULE.getType();

    @Autowired
    public RecoverRuleDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    @Override
    public void save(RecoverRule recoverRule) throws Exception {
        save(INDEX, TYPE, recoverRule);
    }

    /**
     * The rule is fetched by id first. A missing rule or one owned by another account yields null,
     * so an id alone never exposes another account's rule. Objects.equals also handles a null
     * accountId.
     */
    @Override
    public RecoverRule get(String accountId, String id) throws Exception {
        RecoverRule rule = get(INDEX, TYPE, id);
        return rule != null && Objects.equals(accountId, rule.getAccountId()) ? rule : null;
    }

    /**
     * A page of the account's rules, newest change first; queryName filters on the name, ignoring
     * case.
     */
    @Override
    public Page<RecoverRule> list(String accountId, String queryStr, int currentPage, int pageSize,
                                  String queryName) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        if (!Strings.isNullOrEmpty(queryName)) {
            // The name is escaped before lowercasing, so Lucene special characters in it are
            // matched literally.
            match.add(new QueryCondition("ignoreCaseName", QueryParser.escape(queryName).toLowerCase(), "must", "wildcard", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put("updatedTime", false);
        Page<RecoverRule> page = new Page<>((long) currentPage, (long) pageSize);
        // Offset pageSize * (currentPage - 1): page 2 with pageSize 20 starts at hit 20. The count
        // reuses the same conditions, so the total covers all pages.
        page.setList(search(INDEX, TYPE, match, sort, pageSize * (currentPage - 1), pageSize), count(INDEX, TYPE, match));
        return page;
    }

    @Override
    public List<RecoverRule> list(String accountId, List<String> ids) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        // A terms condition matches any id in the list. Together with the account term, ids that
        // belong to other accounts are dropped.
        match.add(new QueryCondition("id", ids, "must", "terms", true));
        return search(INDEX, TYPE, match, new LinkedHashMap<>(), 0, 0);
    }

    @Override
    public void delete(String id) throws Exception {
        delete(INDEX, TYPE, id);
    }

    /**
     * How many other rules of the account (not ruleId) have this name, ignoring case.
     */
    @Override
    public int getByRuleName(String accountId, String ruleId, String name) {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        // The lowercased name is matched with an exact term on ignoreCaseName.
        match.add(new QueryCondition("ignoreCaseName", name.toLowerCase(), "must", "term", true));
        // The rule's own id is excluded only when ruleId is non-empty. When creating a rule, pass
        // null so that every same-named rule counts.
        if (!Strings.isNullOrEmpty(ruleId)) {
            match.add(new QueryCondition("id", ruleId, "mustNot", "term", true));
        }
        try {
            // A failed count is logged and reported as 0, the same value as "no other rule has
            // this name".
            return (int) count(INDEX, TYPE, match);
        } catch (Exception e) {
            log.error("#%&recover_rule_error#%&count recover rules by name failed", e);
            return 0;
        }
    }

    /**
     * The account's started rules (status in any letter case) that name the alert source among their sources.
     */
    @Override
    public List<RecoverRule> listAllRecoverRule(String accountId, String sourceId) {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        match.add(new QueryCondition("status", StatusEnum.STARTED.toString(), "must", "match", false));
        // sourceId must equal the sourceId of one of the rule's sources entries.
        match.add(new QueryCondition("sources.sourceId", sourceId, "must", "term", true));
        try {
            // A failed search is logged and yields an empty list instead of an exception.
            return search(INDEX, TYPE, match, new LinkedHashMap<>(), 0, 0);
        } catch (Exception e) {
            log.error("#%&recover_rule_error#%&list recover rules of source {} failed", sourceId, e);
            return new ArrayList<>();
        }
    }
}
