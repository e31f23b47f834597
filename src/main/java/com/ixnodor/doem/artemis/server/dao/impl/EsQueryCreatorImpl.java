/*
 * Turns a list of QueryCondition objects into the JSON body of an Elasticsearch search. buildQuery
 * maps each condition to a leaf query chosen by its query type and adds it to one bool query under
 * the occurrence the condition names. Each createQuery overload nests that bool query's JSON under
 * "query". The longer overloads also add a sort list, from and size paging, and optionally a
 * _source field list. The class keeps no state between calls.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * @Title: EsQueryCreatorImpl.java
 * @Package com.ixnodor.doem.artemis.server.dao.impl
 */
@Service
@Primary
public class EsQueryCreatorImpl implements EsQueryCreator {

    /**
     * This equals Elasticsearch's default index.max_result_window, the largest from + size a
     * search accepts by default. It is used as the size when the paging arguments are out of
     * range.
     */
    protected static final int max_result_window = 10000;

    /**
     * Produces a body holding only "query", with no sort, paging or source filter.
     */
    @Override
    public String createQuery(List<QueryCondition> queryConditions) {
        String query = buildQuery(queryConditions);
        final Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        return JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
    }

    /**
     * A null or empty list leaves the bool query with no clauses, and such a query matches every
     * document.
     */
    private String buildQuery(List<QueryCondition> queryConditions) {
        final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        if (queryConditions != null && queryConditions.size() > 0) {
            for (QueryCondition condition : queryConditions) {
                QueryBuilder queryBuilder = null;

                // Switching on a String throws NullPointerException when the query type is null.
                // The same holds for the occurrence switch below.
                switch (condition.getQueryType()) {
                    case "match":
                        // When the keyword flag is set, the query targets the field's .keyword
                        // sub-field instead of the field itself. The same applies to term, terms
                        // and wildcard.
                        if (condition.isKeyword()) {
                            queryBuilder = QueryBuilders.matchQuery(condition.getFieldName() + ".keyword", condition.getValue())
                                    .autoGenerateSynonymsPhraseQuery(false);
                        } else {
                            queryBuilder = QueryBuilders.matchQuery(condition.getFieldName(), condition.getValue())
                                    .autoGenerateSynonymsPhraseQuery(false);
                        }
                        break;
                    case "term":
                        if (condition.isKeyword()) {
                            queryBuilder = QueryBuilders.termQuery(condition.getFieldName() + ".keyword", condition.getValue());
                        } else {
                            queryBuilder = QueryBuilders.termQuery(condition.getFieldName(), condition.getValue());
                        }
                        break;
                    // Unlike the other types, terms reads the list from getValues, and a document
                    // matches when the field equals any one of its entries.
                    case "terms":
                        if (condition.isKeyword()) {
                            queryBuilder = QueryBuilders.termsQuery(condition.getFieldName() + ".keyword", condition.getValues());
                        } else {
                            queryBuilder = QueryBuilders.termsQuery(condition.getFieldName(), condition.getValues());
                        }
                        break;
                    // The value is wrapped in * on both sides, so "db" becomes "*db*" and matches
                    // any term containing db. The value is not escaped here; callers must escape
                    // it themselves.
                    case "wildcard":
                        if (condition.isKeyword()) {
                            queryBuilder = QueryBuilders.wildcardQuery(condition.getFieldName() + ".keyword",
                                "*" + condition.getValue() + "*");
                        } else {
                            queryBuilder = QueryBuilders.wildcardQuery(condition.getFieldName(),
                                "*" + condition.getValue() + "*");
                        }
                        break;
                    // Range ignores the keyword flag. A null bound is left out, and with both
                    // bounds null the range has no limits.
                    case "range":
                        final RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(condition.getFieldName());
                        if (condition.getGte() != null) {
                            rangeQueryBuilder.gte(condition.getGte());
                        }
                        if (condition.getLte() != null) {
                            rangeQueryBuilder.lte(condition.getLte());
                        }
                        queryBuilder = rangeQueryBuilder;
                        break;
                    // An unrecognised query type falls back to a match on the bare field, ignoring
                    // the keyword flag.
                    default:
                        queryBuilder = QueryBuilders.matchQuery(condition.getFieldName(), condition.getValue())
                                .autoGenerateSynonymsPhraseQuery(false);
                }

                // An occurrence other than must, mustNot or should adds nothing, so that condition
                // is dropped. When must clauses exist, should clauses only affect scoring and do
                // not filter results.
                switch (condition.getCondition()) {
                    case "must":
                        boolQueryBuilder.must(queryBuilder);
                        break;
                    case "mustNot":
                        boolQueryBuilder.mustNot(queryBuilder);
                        break;
                    case "should":
                        boolQueryBuilder.should(queryBuilder);
                        break;
                }
            }
        }

        return boolQueryBuilder.toString();
    }

    /**
     * Passes null sources, so no _source list is added.
     */
    @Override
    public String createQuery(List<QueryCondition> queryConditions, LinkedHashMap<String, Boolean> sort, int from, int size) {
        return createQuery(queryConditions, sort, null, from, size);
    }

    @Override
    public String createQuery(List<QueryCondition> queryConditions,
                              LinkedHashMap<String, Boolean> sort,
                              List<String> sources,
                              int from,
                              int size) {
        String query = buildQuery(queryConditions);
        final Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        final List<Map<String, Map<String, String>>> orders = new ArrayList<>();

        // LinkedHashMap order is kept, so the first entry is the primary sort key. For example,
        // {updatedTime: false, id: true} gives
        // [{"updatedTime":{"order":"DESC"}},{"id":{"order":"ASC"}}]. A null Boolean value throws
        // when it is unboxed.
        if (sort != null && sort.size() > 0) {
            for (String key : sort.keySet()) {
                Map<String, String> m = new HashMap<>();
                m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                final Map<String, Map<String, String>> sortM = new HashMap<>();
                sortM.put(key, m);
                orders.add(sortM);
            }
            queryMap.put("sort", orders);
        }
        // Both values are reset together. from -20 with size 20, or from 40 with size 0, each
        // become from 0 and size 10000. A valid from combined with a large size is passed through
        // unchecked.
        if (from < 0 || size <= 0) {
            from = 0;
            size = max_result_window;
        }
        queryMap.put("from", from);
        queryMap.put("size", size);
        // A null or empty list adds no _source key, so every field of each document is returned.
        if (CollectionUtils.isNotEmpty(sources)) {
            queryMap.put("_source", sources);
        }
        return JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
    }

}
