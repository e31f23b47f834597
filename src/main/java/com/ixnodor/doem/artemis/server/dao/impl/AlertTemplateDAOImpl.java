/*
 * Reads and writes alert templates in the ESIndex.ALERT_TEMPLATE index through the CRUD and query
 * helpers of RestBaseDAOImpl. The single-document methods delegate directly, and get also checks
 * that the template belongs to the caller's account. The query methods each build an Elasticsearch
 * BoolQueryBuilder that always requires the account id. They turn it into JSON, wrap it under a
 * "query" key and, where sorted, add a descending updatedTime sort. The result goes through
 * JsonUtil.parseObject2Json to selectByQuery.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.AssignRuleEnum;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.AlertTemplateDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AlertTemplateDAOImpl extends RestBaseDAOImpl<AlertTemplate> implements AlertTemplateDAO {

    private static final Logger log = LoggerFactory.getLogger(AlertTemplateDAOImpl.class);

    @Autowired
    public AlertTemplateDAOImpl(EsQueryCreator queryCreator) {
        // The inherited queryCreator field is filled here, so it is set before any query method
        // runs.
        this.queryCreator = queryCreator;
    }

    @Override
    public void save(AlertTemplate alertTemplate) throws Exception {
        save(ESIndex.ALERT_TEMPLATE.getIndexName(), ESIndex.ALERT_TEMPLATE.getType(), alertTemplate);
    }

    @Override
    public AlertTemplate get(String accountId, String id) throws Exception {
        AlertTemplate template = get(ESIndex.ALERT_TEMPLATE.getIndexName(), ESIndex.ALERT_TEMPLATE.getType(), id);
        // A template stored under another account is returned as null, the same as a missing one.
        // Objects.equals lets a null accountId match only a template whose account id is also
        // null.
        return template != null && Objects.equals(accountId, template.getAccountId()) ? template : null;
    }

    @Override
    public List<AlertTemplate> list(String accountId, List<String> ids) throws Exception {
        return null;
    }

    @Override
    public void delete(String id) throws Exception {
        delete(ESIndex.ALERT_TEMPLATE.getIndexName(), ESIndex.ALERT_TEMPLATE.getType(), id);
    }

    /**
     * Counts templates in the account with the given name, used as a name clash count. When ruleId
     * is given, the template with that id is excluded, so re-saving a template under its own name
     * counts 0 rather than 1.
     */
    @Override
    public int getByRuleName(String accountId, String ruleId, String name) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ACCOUNT_ID.toString(), accountId);
        // The name is lower-cased and matched against the templateName.keyword field. A null name
        // throws NullPointerException here.
        MatchQueryBuilder nameQueryBuilder = QueryBuilders.matchQuery("templateName".concat(".keyword"), name.toLowerCase());
        if (!Strings.isNullOrEmpty(ruleId)) {
            MatchQueryBuilder idQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ID.toString(), ruleId);
            // The must_not on id applies only when ruleId is non-empty. Otherwise every matching
            // template in the account is counted.
            boolQueryBuilder.mustNot(idQueryBuilder);
        }
        boolQueryBuilder.must(accountIdQueryBuilder).must(nameQueryBuilder);
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        // The builder's JSON text is parsed back into an object so it nests under "query" as a
        // JSON object rather than as a quoted string.
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        List<AlertTemplate> list = selectByQuery(ESIndex.ALERT_TEMPLATE.getIndexName(), ESIndex.ALERT_TEMPLATE.getType(), queryJson);
        // A null or empty result counts as 0. Otherwise the count is the number of hits returned
        // by selectByQuery.
        return CollectionUtils.isNotEmpty(list) ? list.size() : 0;
    }

    /**
     * Returns only enabled templates (enabled equal to 1) of one type in the account, newest
     * updatedTime first.
     */
    @Override
    public List<AlertTemplate> listAllTemplateByType(String accountId, String type) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ACCOUNT_ID.toString(), accountId);
        MatchQueryBuilder typeQueryBuilder = QueryBuilders.matchQuery("templateType", type);
        MatchQueryBuilder statusQueryBuilder = QueryBuilders.matchQuery("enabled", 1);
        boolQueryBuilder.must(accountIdQueryBuilder).must(statusQueryBuilder).must(typeQueryBuilder);
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        // The Boolean means ascending. false here becomes DESC in the loop below.
        sort.put(AssignRuleEnum.UPDATED_TIME.toString(), false);
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        // The size check is always true here because one entry was just added. The loop keeps the
        // insertion order of the LinkedHashMap keys in the sort list.
        if (sort.size() > 0) {
            for (String key : sort.keySet()) {
                Map<String, String> m = new HashMap<>();
                // Each sort entry becomes {field: {"order": "ASC"|"DESC"}}. With the single entry
                // above, sort is [{updatedTime: {order: DESC}}].
                m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String, Map<String, String>> sortM = new HashMap<>();
                sortM.put(key, m);
                orders.add(sortM);
            }
            queryMap.put("sort", orders);
        }
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        log.debug(queryJson);
        return selectByQuery(ESIndex.ALERT_TEMPLATE.getIndexName(), ESIndex.ALERT_TEMPLATE.getType(), queryJson);
    }

    /**
     * Lists templates in the account, optionally narrowed by a name substring and by exact type,
     * sorted by updatedTime descending. Empty or null name and type skip their filters, so both
     * empty returns every template in the account.
     */
    @Override
    public List<AlertTemplate> selectAlertTemplatesByName(String accountId, String name, String type) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AssignRuleEnum.ACCOUNT_ID.toString(), accountId);
        boolQueryBuilder.must(accountIdQueryBuilder);
        if (!Strings.isNullOrEmpty(name)) {
            BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
            // The name is wrapped in * on both sides, so "cpu" matches any templateName containing
            // "cpu", such as "high cpu load". It is matched against the keyword field, so the
            // whole stored name is compared.
            WildcardQueryBuilder nameQueryBuilder = QueryBuilders.wildcardQuery("templateName".concat(".keyword"), "*" + name + "*");
            boolQueryBuilderInside.should(nameQueryBuilder);
            // The wildcard sits as the only should clause of an inner bool placed under must, so a
            // template must match it to be returned.
            boolQueryBuilder.must(boolQueryBuilderInside);
        }
        if (!Strings.isNullOrEmpty(type)) {
            MatchQueryBuilder typeQueryBuilder = QueryBuilders.matchQuery("templateType", type);
            boolQueryBuilder.must(typeQueryBuilder);
        }
        String query = boolQueryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        // false means descending. The loop below yields [{updatedTime: {order: DESC}}], newest
        // updates first.
        sort.put(AssignRuleEnum.UPDATED_TIME.toString(), false);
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
        log.debug(queryJson);
        return selectByQuery(ESIndex.ALERT_TEMPLATE.getIndexName(), ESIndex.ALERT_TEMPLATE.getType(), queryJson);
    }
}
