/*
 * Stores and queries assignment-rule documents in the one index and type given by
 * ESIndex.ASSIGN_RULE, using the save, get, search, count, delete and selectByQuery helpers
 * inherited from the parent class. Paged and status-based lookups describe their filters as
 * QueryCondition lists and hand them to search and count. The other lookups build an Elasticsearch
 * BoolQueryBuilder directly, render it to JSON, nest it under "query" and pass the JSON string to
 * selectByQuery. Most lookups are limited to one account id; the status-based ones span all
 * accounts.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.AssignRuleEnum;
import com.ixnodor.doem.artemis.server.constant.AssignRuleStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.RuleEnum;
import com.ixnodor.doem.artemis.server.dao.AssignRuleDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * @Title: AssignRuleDAOImpl.java
 * @Package com.ixnodor.doem.artemis.server.dao.impl
 */
@Repository
@Primary
public class AssignRuleDAOImpl extends RestBaseDAOImpl<AssignRule> implements AssignRuleDAO {

    private static final Logger log = LoggerFactory.getLogger(AssignRuleDAOImpl.class);

    /**
     * The query creator is written into a field that the parent class declares.
     */
    @Autowired
    public AssignRuleDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    @Override
    public void save(AssignRule assignRule) throws Exception {
        save(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), assignRule);
    }

    @Override
    public AssignRule get(String accountId, String id) throws Exception {
        return get(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), id);
    }

    /**
     * Returns one page of an account's rules, newest update first, together with the total hit
     * count for the same filters. The total is counted separately, so it does not depend on which
     * page was asked for.
     */
    @Override
    public Page<AssignRule> list(String accountId,
                                 int currentPage,
                                 int pageSize,
                                 String queryName,
                                 String roles,
                                 String mergeRuleIds) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        QueryCondition accountCondition =
            new QueryCondition(AssignRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true);
        match.add(accountCondition);

        // The name filter is a substring search. Lucene special characters are escaped first, then
        // the text is lowercased and compared against ignoreCaseName. For example, "Db+" becomes
        // "db\+", and the query creator wraps it as "*db\+*".
        if (!Strings.isNullOrEmpty(queryName)) {
            queryName = QueryParser.escape(queryName);
            QueryCondition nameCondition =
                new QueryCondition("ignoreCaseName", queryName.toLowerCase(), "must", "wildcard", true);
            match.add(nameCondition);
        }

        if (StringUtils.isNotEmpty(roles)) {
            QueryCondition nameCondition =
                new QueryCondition("roles", roles, "must", "match", true);
            match.add(nameCondition);
        }

        // The ids arrive as one comma-separated string and are not trimmed, so "a, b" yields "a"
        // and " b". A terms query on rules.mergeRuleId matches a rule when any of its nested rules
        // carries any of the ids.
        if (StrUtil.isNotEmpty(mergeRuleIds)) {
            String[] mergeRuleIdArray = mergeRuleIds.split(",");
            QueryCondition queryCondition = new QueryCondition(String.join(".", "rules", "mergeRuleId"),
                Arrays.asList(mergeRuleIdArray), "must", "terms", true);
            match.add(queryCondition);
        }
        // False means descending: an entry is sorted ascending only when its value is true, as the
        // mapping further down this file shows.
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
        sort.put(AssignRuleEnum.UPDATED_TIME.toString(), false);

        // The offset is pageSize * (currentPage - 1). With page 3 and size 20 it is 40, and page 1
        // starts at 0.
        List<AssignRule> assignRuleList = search(ESIndex.ASSIGN_RULE.getIndexName(),
            ESIndex.ASSIGN_RULE.getType(),
            match,
            sort,
            pageSize * (currentPage - 1),
            pageSize);

        long totalCount = count(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), match);

        Page<AssignRule> result = new Page<>((long) currentPage, (long) pageSize);
        result.setList(assignRuleList, totalCount);
        return result;
    }

    /**
     * Fetches the given ids, but only those belonging to the account. No sort is given, and from
     * and size are both 0. EsQueryCreatorImpl.createQuery turns a non-positive size into from 0
     * and size 10000.
     */
    @Override
    public List<AssignRule> list(String accountId, List<String> ids) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();

        QueryCondition accountCondition =
            new QueryCondition(AssignRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true);
        QueryCondition idsCondition = new QueryCondition(AssignRuleEnum.ID.toString(), ids, "must", "terms", true);
        queryConditions.add(accountCondition);
        queryConditions.add(idsCondition);

        return search(ESIndex.ASSIGN_RULE.getIndexName(),
            ESIndex.ASSIGN_RULE.getType(),
            queryConditions,
            new LinkedHashMap<>(5),
            0,
            0);
    }

    @Override
    public void delete(String id) throws Exception {
        delete(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), id);
    }

    /**
     * Counts other rules in the account whose lowercased name exactly equals the lowercased name
     * given, for a duplicate-name check. When ruleId is set, that rule is excluded, so a rule
     * being renamed is not counted against itself. The result is the size of the returned list,
     * and 0 when nothing comes back. A null name throws on toLowerCase.
     */
    @Override
    public int getByRuleName(String accountId, String ruleId, String name) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ACCOUNT_ID.toString(), accountId);
        // The .keyword sub-field is matched against the whole lowercased name, not against
        // analyzed words of it.
        MatchQueryBuilder nameQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.IGNORE_CASE_NAME.toString().concat(".keyword"), name.toLowerCase());
        if(!Strings.isNullOrEmpty(ruleId)){
            MatchQueryBuilder idQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ID.toString(), ruleId);
            boolQueryBuilder.mustNot(idQueryBuilder);
        }
        boolQueryBuilder.must(accountIdQueryBuilder).must(nameQueryBuilder);
        // toString renders the bool query as JSON. Parsing it back into a JSONObject makes it
        // serialize as a nested object under "query" rather than as a quoted string.
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        List<AssignRule> list = selectByQuery(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), queryJson);
        return CollectionUtils.isNotEmpty(list) ?list.size():0;
    }

    /**
     * Lists an account's started rules, newest update first. When mergeRuleId is non-blank, only
     * rules whose nested rules carry that id are kept.
     */
    @Override
    public List<AssignRule> listAllAssignRule(String accountId, String mergeRuleId) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ACCOUNT_ID.toString(), accountId);
        MatchQueryBuilder statusQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.STATUS.toString(), AssignRuleStatusEnum.STARTED.toString());
        if (org.apache.commons.lang3.StringUtils.isNotBlank(mergeRuleId)) {
            // A bool query holding a single should clause and no other clause requires that
            // clause. Placing it under must therefore makes the mergeRuleId match mandatory.
            BoolQueryBuilder subBoolQueryBuilder = new BoolQueryBuilder();
            MatchQueryBuilder mergeRuleIdQueryBuilder =
                QueryBuilders.matchQuery(AssignRuleEnum.RULES.toString().concat(".").concat(RuleEnum.mergeRuleId.name()), mergeRuleId);
            subBoolQueryBuilder.should(mergeRuleIdQueryBuilder);
            boolQueryBuilder.must(subBoolQueryBuilder);
        }
        boolQueryBuilder.must(accountIdQueryBuilder).must(statusQueryBuilder);
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(AssignRuleEnum.UPDATED_TIME.toString(), false);
        // Builds the same sort layout as EsQueryCreatorImpl, [{<updated-time field>: {"order":
        // "DESC"}}]. The map always holds that one entry, so the size check always passes.
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        if (sort.size() > 0) {
            for (String key : sort.keySet()) {
                Map<String, String> m = new HashMap<>();
                m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String, Map<String, String>> sortM = new HashMap<>();
                sortM.put(key, m);
                orders.add(sortM);
            }
            queryMap.put("sort", orders);
        }
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        // rule日志记录
        log.debug(queryJson);
        // No from or size is set in this body.
        return selectByQuery(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), queryJson);
    }

    /**
     * Counts rules in the given status across every account. The long count is narrowed to int.
     */
    @Override
    public int queryAssignRuleSize(AssignRuleStatusEnum status) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        QueryCondition accountCondition = new QueryCondition(AssignRuleEnum.STATUS.toString(), status.toString(), "must", "match", true);
        match.add(accountCondition);
        return (int) count(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), match);
    }

    /**
     * Pages through rules in the given status across every account, newest update first. from and
     * size are passed through unchanged.
     */
    @Override
    public List<AssignRule> listAssignRule(AssignRuleStatusEnum status, int from, int size) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        QueryCondition accountCondition =
            new QueryCondition(AssignRuleEnum.STATUS.toString(), status.toString(), "must", "match", true);
        match.add(accountCondition);
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
        sort.put(AssignRuleEnum.UPDATED_TIME.toString(), false);
        return search(ESIndex.ASSIGN_RULE.getIndexName(),
            ESIndex.ASSIGN_RULE.getType(),
            match,
            sort,
            from,
            size);
    }

    /**
     * Unlike listAllAssignRule, both filters here are exact term queries on .keyword sub-fields,
     * and there is no status filter. Rules in any status are returned.
     */
    @Override
    public List<AssignRule> listByAccountIdAndMergeRuleId(String accountId, String mergeRuleId) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder accountIdQueryBuilder = QueryBuilders.termQuery(AssignRuleEnum.ACCOUNT_ID.toString().concat(".keyword"), accountId);
        TermQueryBuilder mergeRuleIdQueryBuilder =
            QueryBuilders.termQuery(AssignRuleEnum.RULES.toString().concat(".")
                .concat(RuleEnum.mergeRuleId.name().concat(".keyword")), mergeRuleId);
        boolQueryBuilder.must(accountIdQueryBuilder).must(mergeRuleIdQueryBuilder);
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        return selectByQuery(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), queryJson);
    }

    /**
     * Finds an account's rules where any receiver has an alarm mode whose alertTemplateId exactly
     * equals templateId.
     */
    @Override
    public List<AssignRule> listByTemplate(String accountId, String templateId) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder accountIdQueryBuilder = QueryBuilders.termQuery(AssignRuleEnum.ACCOUNT_ID.toString().concat(".keyword"), accountId);
        TermQueryBuilder mergeRuleIdQueryBuilder =
            QueryBuilders.termQuery(AssignRuleEnum.RECEIVERS.toString().concat(".alarmModes.alertTemplateId")
                .concat(".keyword"), templateId);
        boolQueryBuilder.must(accountIdQueryBuilder).must(mergeRuleIdQueryBuilder);
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        return selectByQuery(ESIndex.ASSIGN_RULE.getIndexName(), ESIndex.ASSIGN_RULE.getType(), queryJson);
    }
}
