/*
 * Reads and writes alert source records in an Elasticsearch index, using the search, save, count,
 * aggregation and scroll helpers inherited from RestBaseDAOImpl. Most lookups build a list of
 * QueryCondition entries (field, value, clause such as must or mustNot, query kind such as term,
 * terms, wildcard or match, and a flag) and pass it with the shared index and type to a base-class
 * helper. The id-list methods instead build an Elasticsearch bool query directly, serialize it to
 * JSON with one property left out, and send it raw. Deleting only sets the status to DELETED:
 * several reads filter that status out, while others, such as lookups by id or id list and the
 * full listings, still return such records. The paged listings turn a 1-based page number into an
 * offset, and the full listing walks the index with a scroll that it releases at the end.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.column.AlertSourceColumn;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AlertSourceDAOImpl extends RestBaseDAOImpl<AlertSource> implements AlertSourceDAO {

    /**
     * Resolved once from the ESIndex entry; every method sends its requests to this index and
     * type, and listAllAlertSources reads the same two values from the enum directly.
     */
    public static final String index = ESIndex.ALERTSOURCE.getIndexName();
    public static final String type = ESIndex.ALERTSOURCE.getType();

    /**
     * Stores the injected creator in the queryCreator field inherited from the base class, where
     * the base-class helpers can reach it.
     */
    @Autowired
    public AlertSourceDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    /**
     * Always passes refresh as true to the base save; the two-argument overload below lets the
     * caller choose the flag instead.
     */
    @Override
    public boolean saveAlertSource(AlertSource alertSourceVO) throws Exception {
        return save(index, type, alertSourceVO, true);
    }

    @Override
    public boolean saveAlertSource(AlertSource alertSourceVO, boolean refresh) throws Exception {
        return save(index, type, alertSourceVO, refresh);
    }

    /**
     * Soft-deleted records are always excluded. queryStr and accountId are skipped only when null
     * or empty, so a whitespace-only value still becomes a condition here, whereas listAlertSource
     * skips blank values. The name filter lowercases queryStr and runs it as a wildcard on
     * ignoreCaseName without adding any wildcard characters, so the caller supplies any * or ?.
     */
    @Override
    public long countAlertSource(String queryStr, String accountId, String isAlgorithm) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        if (queryStr != null && !queryStr.equals("")) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), queryStr.toLowerCase(), "must", "wildcard", true));
        }
        if (accountId != null && !accountId.equals("")) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        }
        if (Strings.isNotBlank(isAlgorithm)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.isAlgorithm.name(), isAlgorithm, "must", "term", true));
        }
        return count(index, type, queryConditions);
    }

    /**
     * Offset is pageSize * (currentPage - 1): page 3 with pageSize 20 asks for offset 40 and size
     * 20, and currentPage 0 gives a negative offset. The sort map is a LinkedHashMap so that, if
     * more keys are added, they reach search in insertion order.
     */
    @Override
    public List<AlertSource> listAlertSource(String queryStr, String accountId, int currentPage, int pageSize, String isAlgorithm) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        if (Strings.isNotBlank(queryStr)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), queryStr.toLowerCase(), "must", "wildcard", true));
        }
        if (Strings.isNotBlank(accountId)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        }
        if (Strings.isNotBlank(isAlgorithm)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.isAlgorithm.name(), isAlgorithm, "must", "term", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(AlertSourceColumn.createTime.name(), false);
        return search(index, type, queryConditions, sort, pageSize * (currentPage - 1), pageSize);
    }

    /**
     * Unlike the other listings, this one has no status condition, so records marked DELETED of
     * the given type are also returned. The type filter is always added, even when alertSourceType
     * is null.
     */
    @Override
    public List<AlertSource> listAlertSourceByType(String accountId, String alertSourceType, int currentPage, int pageSize) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.type.name(), alertSourceType, "must", "term", true));
        if (accountId != null && !accountId.equals("")) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(AlertSourceColumn.createTime.name(), false);
        return search(index, type, queryConditions, sort, pageSize * (currentPage - 1), pageSize);
    }

    /**
     * Read-modify-write: the whole document is fetched by id, only its status is changed, and the
     * full document is saved back through the three-argument save. Returns false without writing
     * when no document exists for the id.
     */
    @Override
    public boolean doSetAlertSourceStatus(String id, String status) throws Exception {
        AlertSource alertSourceVO = get(index, type, id);
        if (alertSourceVO != null) {
            alertSourceVO.setStatus(status);
            return save(index, type, alertSourceVO);
        }
        return false;
    }

    /**
     * Soft delete: the document stays in the index with status DELETED, so it still shows up in
     * any query here that has no status condition.
     */
    @Override
    public boolean deleteAlertSource(String id) throws Exception {
        return doSetAlertSourceStatus(id, AlertSourceStatusEnum.DELETED.name());
    }

    /**
     * Matches on id and account together and skips DELETED records, so an id that belongs to
     * another account does not match.
     */
    @Override
    public AlertSource doGetAlertSource(String accountId, String id) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.id.name(), id, "must", "term", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        return getByConditions(index, type, queryConditions, AlertSource.class);
    }

    /**
     * Looks up the non-deleted record by appKey across all accounts; no account condition is
     * applied.
     */
    @Override
    public AlertSource doGetAlertSourceByAppkey(String appKey) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.appKey.name(), appKey, "must", "term", true));
        return getByConditions(index, type, queryConditions, AlertSource.class);
    }

    /**
     * Filters on id alone, with no status or account condition, so soft-deleted records and
     * records of any account can be returned.
     */
    @Override
    public AlertSource doGetAlertSourceById(String id) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.id.name(), id, "must", "term", true));
        return getByConditions(index, type, queryConditions, AlertSource.class);
    }

    /**
     * Exact term match on ignoreCaseName; the value is not lowercased here, unlike the list
     * methods, which lowercase queryStr before matching that field. No status condition, so a
     * DELETED record with the same name can be returned.
     */
    @Override
    public AlertSource doGetAlertSourceByIgnoreCaseName(String accountId, String ignoreCaseName) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), ignoreCaseName, "must", "term", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        return getByConditions(index, type, queryConditions, AlertSource.class);
    }

    /**
     * Same account and non-deleted scope as the match variant below, but ignoreCaseName is
     * compared with a wildcard query; the pattern is passed through unchanged and is not
     * lowercased.
     */
    @Override
    public List<AlertSource> doGetAlertSourceByIgnoreCaseNameWildcard(String accountId, String ignoreCaseName) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), ignoreCaseName, "must", "wildcard", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        return search(index, type, queryConditions, new LinkedHashMap<String, Boolean>(), 0, 0);
    }

    /**
     * Uses a match query on ignoreCaseName instead of term or wildcard, so the value goes through
     * Elasticsearch full-text matching rather than an exact comparison.
     */
    @Override
    public List<AlertSource> doGetAlertSourceByIgnoreCaseNameMatch(String accountId, String ignoreCaseName) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), ignoreCaseName, "must", "match", true));
        queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        return search(index, type, queryConditions, new LinkedHashMap<String, Boolean>(), 0, 0);
    }


    /**
     * An empty or null id list returns an empty list without querying. Both filters target the
     * .keyword subfields for exact matching. Status is not checked, so names of soft-deleted
     * records are included, and the returned names follow the order of the hits, not the order of
     * ids.
     */
    @Override
    public List<String> getAlertSourceNameByIds(String accountId, List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        TermQueryBuilder accountIdFilter = QueryBuilders.termQuery(AlertSourceColumn.accountId.name().concat(".keyword"), accountId);
        TermsQueryBuilder idsFilter = QueryBuilders.termsQuery(AlertSourceColumn.id.name().concat(".keyword"), ids);
        queryBuilder.must(accountIdFilter).must(idsFilter);
        // QueryBuilder.toString gives the JSON of the bool clause alone, so it is parsed and
        // wrapped under a "query" key to form a full request body, and the serializer leaves out
        // the auto_generate_synonyms_phrase_query property.
        String query = queryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        List<AlertSource> alertSources = selectByQuery(index, type, queryJson);
        List<String> names = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(alertSources)) {
            alertSources.stream().forEach(alertSource -> {
                names.add(alertSource.getName());
            });
        }
        return names;
    }

    /**
     * Builds the same account and id query as getAlertSourceNameByIds but returns the entities
     * from selectByQuery unchanged.
     */
    @Override
    public List<AlertSource> getAlertSourceByIds(String accountId, List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        TermQueryBuilder accountIdFilter = QueryBuilders.termQuery(AlertSourceColumn.accountId.name().concat(".keyword"), accountId);
        TermsQueryBuilder idsFilter = QueryBuilders.termsQuery(AlertSourceColumn.id.name().concat(".keyword"), ids);
        queryBuilder.must(accountIdFilter).must(idsFilter);
        String query = queryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        List<AlertSource> alertSources = selectByQuery(index, type, queryJson);
        return alertSources;
    }

    @Override
    public List<AlertSource> selectAlertSources(String accountId, List<String> ids) throws Exception {
        if (CollectionUtils.isNotEmpty(ids)) {
            List<QueryCondition> queryConditions = new ArrayList<>();
            // The "terms" kind takes the whole id list as its value, so any of the ids matches.
            queryConditions.add(new QueryCondition(AlertSourceColumn.id.name(), ids, "must", "terms", true));
            queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
            // With offset 0 and size equal to the number of ids, every requested record can come
            // back. An empty or null id list returns null here, not an empty list.
            return search(index, type, queryConditions, new LinkedHashMap<String, Boolean>(), 0, ids.size());
        }
        return null;

    }

    /**
     * Counts the same set that listAlertSourceByRecovery pages through, except that queryStr and
     * accountId are skipped only when null or empty. The recovered condition sends
     * String.valueOf(recovery), which is "true" or "false", and it is the only condition here
     * built with a false final flag.
     */
    @Override
    public long countAlertSourceByRecovery(String queryStr, String accountId, String isAlgorithm, Boolean recovery, String types) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        if (queryStr != null && !queryStr.equals("")) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), queryStr.toLowerCase(), "must", "wildcard", true));
        }
        if (accountId != null && !accountId.equals("")) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        }
        if (Strings.isNotBlank(isAlgorithm)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.isAlgorithm.name(), isAlgorithm, "must", "term", true));
        }
        if (null != recovery) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.recovered.name(), String.valueOf(recovery), "must", "term", false));
        }
        if (StrUtil.isNotEmpty(types)) {
            // types is split on commas without trimming: "a,b" becomes terms [a, b], while "a, b"
            // yields " b" with a leading space.
            String[] typeArray = types.split(",");
            queryConditions.add(new QueryCondition(AlertSourceColumn.type.name(), Arrays.asList(typeArray), "must", "terms", true));
        }
        return count(index, type, queryConditions);
    }

    @Override
    public List<AlertSource> listAlertSourceByRecovery(String queryStr, String accountId, int currentPage, int pageSize, String isAlgorithm, Boolean isRecovered, String types) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceColumn.status.name(), AlertSourceStatusEnum.DELETED.name(), "mustNot", "term", true));
        if (Strings.isNotBlank(queryStr)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.ignoreCaseName.name(), queryStr.toLowerCase(), "must", "wildcard", true));
        }
        if (Strings.isNotBlank(accountId)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true));
        }
        if (Strings.isNotBlank(isAlgorithm)) {
            queryConditions.add(new QueryCondition(AlertSourceColumn.isAlgorithm.name(), isAlgorithm, "must", "term", true));
        }
        if (StrUtil.isNotEmpty(types)) {
            String[] typeArray = types.split(",");
            queryConditions.add(new QueryCondition(AlertSourceColumn.type.name(), Arrays.asList(typeArray), "must", "terms", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        if (null!=isRecovered) {
            // The recovered filter is added only when isRecovered is given; with null, both
            // recovered and unrecovered records are listed, sorted by createTime.
            queryConditions.add(new QueryCondition(AlertSourceColumn.recovered.name(), String.valueOf(isRecovered), "must", "term", false));
            //已恢复排序
            if (isRecovered) {
                sort.put(AlertSourceColumn.recoverTime.name(), false);
            }//未恢复排序规则
            else {
                sort.put(AlertSourceColumn.createTime.name(), false);
            }
        } else {//默认排序规则
            sort.put(AlertSourceColumn.createTime.name(), false);
        }
        return search(index, type, queryConditions, sort, pageSize * (currentPage - 1), pageSize);
    }

    /**
     * Returns false when the id is not found. recoverTime is set to the current time whether
     * recovery is true or false, so clearing the flag also overwrites the time.
     */
    @Override
    public boolean doSetAlertSourceRecovery(String id, boolean recovery) throws Exception {
        AlertSource alertSourceVO = get(index, type, id);
        if (alertSourceVO != null) {
            alertSourceVO.setRecovered(recovery);
            alertSourceVO.setRecoverTime(System.currentTimeMillis());
            return save(index, type, alertSourceVO);
        }
        return false;
    }

    /**
     * Runs the same account and id query as getAlertSourceNameByIds and keeps only the name, id
     * and recovered flag of each hit in a new AlertSourceRecovery. An empty or null id list
     * returns an empty list.
     */
    @Override
    public List<AlertSourceRecovery> getAlertSourceRecoveryByIds(String accountId, List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        TermQueryBuilder accountIdFilter = QueryBuilders.termQuery(AlertSourceColumn.accountId.name().concat(".keyword"), accountId);
        TermsQueryBuilder idsFilter = QueryBuilders.termsQuery(AlertSourceColumn.id.name().concat(".keyword"), ids);
        queryBuilder.must(accountIdFilter).must(idsFilter);
        String query = queryBuilder.toString();
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(query));
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        List<AlertSource> alertSources = selectByQuery(index, type, queryJson);
        List<AlertSourceRecovery> alertSourcesRecoveries = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(alertSources)) {
            alertSources.stream().forEach(alertSource -> {
                AlertSourceRecovery alertSourcesRecovery = new AlertSourceRecovery();
                alertSourcesRecovery.setName(alertSource.getName());
                alertSourcesRecovery.setId(alertSource.getId());
                alertSourcesRecovery.setRecoveryStatus(alertSource.isRecovered());
                alertSourcesRecoveries.add(alertSourcesRecovery);
            });
        }
        return alertSourcesRecoveries;
    }

    /**
     * Returns a map from accountId to the number of records with the given status.
     * JSONObject.toJSONString quotes and escapes the value before it goes into the query text, and
     * a null status becomes the string "null". A size of 0 asks for no hits, only the aggregation.
     */
    @Override
    public Map<String, Long> getAlertSourceCountByStatus(String status) throws Exception {
        Map<String, Long> resultMap = new HashMap<>();

        //按accountId分组统计，使用min_doc_count：0
        String query = "{\n" +
                "  \"size\": 0,\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"term\": {\n" +
                "            \"status.keyword\": " + JSONObject.toJSONString(String.valueOf(status)) + "\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"aggs\": {\n" +
                "    \"alertsource_accountId\": {\n" +
                "      \"terms\": {\n" +
                "        \"field\": \"accountId.keyword\",\n" +
                "        \"size\": 10000,\n" +
                "        \"min_doc_count\": 0\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";
        // The code reads the aggregation name straight from the returned object and fetches its
        // buckets. When the response is null or has no buckets, the map is returned empty.
        JSONObject response = aggsByQuery(index, type, query);
        if (response != null) {
            JSONArray buckets = response.getJSONObject("alertsource_accountId").getJSONArray("buckets");
            if (!buckets.isEmpty()) {
                // The terms aggregation returns up to 10000 accounts. Because min_doc_count is 0,
                // accounts with no document in this status can still appear with a count of 0.
                for (int i = 0; i < buckets.size(); i++) {
                    JSONObject bucket = buckets.getJSONObject(i);
                    resultMap.put(bucket.getString("key"), bucket.getLongValue("doc_count"));
                }
            }

        }

        return resultMap;
    }

    /**
     * Loads every document in the index regardless of status or account. Sorting by _doc returns
     * the documents in index order, which is the cheapest order for a scroll, with 1000 documents
     * per batch.
     */
    @Override
    public List<AlertSource> listAlertSource() throws Exception {
        List<AlertSource> alertSources = Lists.newArrayList();

        Set<String> scrollIds = Sets.newHashSet();

        String query = "{\n" +
                "    \"query\": { \"match_all\": {}},\n" +
                "    \"sort\" : [\"_doc\"], \n" +
                "    \"size\":  1000\n" +
                "}";

        Map scrollResult = startScroll(index, type, query, AlertSource.class);

        // Concatenating with an empty string turns the id into a String, and a missing id becomes
        // the text "null".
        String scrollId = scrollResult.get("scrollId") + "";
        scrollIds.add(scrollId);

        List<AlertSource> returnAlertSources = (List<AlertSource>) scrollResult.get("result");

        // Each batch is added before the next is requested, and the loop ends on the first empty
        // batch. Every scroll id seen is kept in a set, so repeated ids are stored once and all of
        // them are released together by stopScroll after the loop.
        while (returnAlertSources.size() > 0) {
            alertSources.addAll(returnAlertSources);

            scrollResult = continueScroll(scrollId, AlertSource.class);
            scrollId = scrollResult.get("scrollId") + "";
            scrollIds.add(scrollId);

            returnAlertSources = (List<AlertSource>) scrollResult.get("result");
        }

        stopScroll(scrollIds);

        // Clears only the final, empty batch list; the collected results were copied into
        // alertSources with addAll, so clearing it leaves them intact.
        returnAlertSources.clear();

        return alertSources;
    }

    /**
     * All records of the account, with no status condition, so soft-deleted ones are included. The
     * records are sorted by updateTime, and the offset and size of 0 are passed to search as is.
     */
    @Override
    public List<AlertSource> listAllAlertSources(String accountId) throws Exception {
        List<QueryCondition> match = new ArrayList<>();

        QueryCondition queryCondition = new QueryCondition(AlertSourceColumn.accountId.name(), accountId, "must", "term", true);
        match.add(queryCondition);

        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
        sort.put(AlertSourceColumn.updateTime.name(), false);
        return search(ESIndex.ALERTSOURCE.getIndexName(), ESIndex.ALERTSOURCE.getType(), match, sort, 0, 0);
    }

}
