/*
 * Stores, fetches and queries merge rules in the MERGE_RULE Elasticsearch index by passing that
 * index's name and type to the inherited REST helpers. Queries are built in one of two ways: as
 * QueryCondition lists handed to search and count, or as BoolQueryBuilder trees turned into JSON,
 * wrapped under a "query" key (with a "sort" list where needed) and sent through selectByQuery.
 * The paged listing adds to each rule the types of its alert sources, making one AlertSourceDAO
 * call per rule. listAllMergeRules filters on the isAlgorithm value from EventConfiguration. Name
 * checks compare lowercased names against the ignoreCaseName field.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.MergeRuleEnum;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertSourceColumn;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.MergeRuleDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.vo.MergeRuleVO;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.client.ResponseException;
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

/**
 * @see MergeRuleDAO
 */
@Repository
@Primary
public class MergeRuleDAOImpl extends RestBaseDAOImpl<MergeRule> implements MergeRuleDAO {

    private static final Logger log = LoggerFactory.getLogger(MergeRuleDAOImpl.class);

    /**
     * Used only by the paged listMergeRules, to turn each rule's alert source ids into AlertSource
     * records whose types are copied onto the view object.
     */
    @Autowired
    private AlertSourceDAO alertSourceDAO;

    /**
     * Supplies the isAlgorithm value that listAllMergeRules always filters on.
     */
    @Autowired
    private EventConfiguration eventConfiguration;
    /**
     * Stores the injected EsQueryCreator in the inherited queryCreator field. The two fields above
     * are field-injected, so Spring sets them only after this constructor has run.
     */
    @Autowired
    public MergeRuleDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    @Override
    public void save(MergeRule mergeRule) throws Exception {
        super.save(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), mergeRule);
    }

    /**
     * A ResponseException from the lookup is logged and rethrown as an HttpException with status
     * 404, so callers get a not-found error instead of the client failure; any other exception
     * propagates unchanged.
     */
    @Override
    public MergeRule get(String id) throws Exception {
        try {
            return get(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), id);
        }catch (ResponseException e){
            log.error("---查找相关匹配规则不存在。", e);
            throw new HttpException(404, "匹配规则不存在!");
        }
    }

    /**
     * currentPage is counted from 1: the offset is pageSize * (currentPage - 1), so page 3 with
     * pageSize 10 starts at hit 20. The account term is always applied; the other conditions are
     * added only when their argument is present.
     */
    @Override
    public Page<MergeRuleVO> listMergeRules(final String accountId, final Long type, final int currentPage,
                                            final int pageSize, String queryName,String isAlgorithm) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        QueryCondition accountCondition = new QueryCondition(MergeRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true);
        match.add(accountCondition);

        if(type != null) {
            // Both range bounds equal type, so only rules whose default flag equals type match;
            // for example, type 1 keeps flag 1 and drops 0.
            QueryCondition queryCondition = new QueryCondition(MergeRuleEnum.DEFAULT_FLAG.toString(), type, type, "must", "range");
            match.add(queryCondition);
        }
        if(!Strings.isNullOrEmpty(queryName)) {
            // Escaping keeps Lucene special characters in user input from being read as query
            // syntax. Lowercasing matches the case-insensitive ignoreCaseName field.
            queryName = QueryParser.escape(queryName);

            QueryCondition nameCondition = new QueryCondition("ignoreCaseName", queryName.toLowerCase(), "must", "wildcard", true);
            match.add(nameCondition);
        }

        if(!Strings.isNullOrEmpty(isAlgorithm)) {
            match.add(new QueryCondition(AlertSourceColumn.isAlgorithm.name(), isAlgorithm, "must", "term", true));
        }

        // The LinkedHashMap keeps insertion order, so the default flag is the primary sort key and
        // the update time only breaks ties; false means descending.
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
        sort.put(MergeRuleEnum.DEFAULT_FLAG.toString(), false);
        sort.put(MergeRuleEnum.UPDATED_TIME.toString(), false);

        List<MergeRule> mergeRuleList = search(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), match, sort, pageSize * (currentPage - 1), pageSize);
        List<MergeRuleVO> list = new ArrayList<>();
        for (MergeRule mergeRule : mergeRuleList) {
            MergeRuleVO mergeRuleVO = new MergeRuleVO(mergeRule);
            // One lookup per rule on the page. A null or empty result leaves the rule with an
            // empty type list rather than null.
            List<AlertSource> alertSources = alertSourceDAO.selectAlertSources(accountId,mergeRule.getAlertSources());
            boolean hasDola = false;
            List<String> alertSourceTypes = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(alertSources)){
                for(AlertSource alertSource : alertSources){
                    alertSourceTypes.add(alertSource.getType());
                }
            }
            mergeRuleVO.setAlertSourceType(alertSourceTypes);
            list.add(mergeRuleVO);
        }
        // Counts with the same conditions but no paging, so totalCount covers every matching rule,
        // not just this page.
        long totalCount = count(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), match);
        Page<MergeRuleVO> result = new Page<>(currentPage, pageSize);
        result.setList(list, totalCount);
        return result;
    }

    @Override
    public List<MergeRule> listAllMergeRules(String accountId) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        QueryCondition queryCondition = new QueryCondition(MergeRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term",true);
        // The configured flag is converted to a String so that it is compared as the same kind of
        // term value that the paged listing receives.
        match.add(new QueryCondition(AlertSourceColumn.isAlgorithm.name(), String.valueOf(eventConfiguration.getIsAlgorithm()),
                "must", "term", true));
        match.add(queryCondition);

        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
        sort.put(MergeRuleEnum.DEFAULT_FLAG.toString(), false);
        sort.put(MergeRuleEnum.UPDATED_TIME.toString(), false);

        // Offset 0 and size 0 are passed with the same two-key sort as the paged listing.
        List<MergeRule> mergeRuleList = search(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), match, sort, 0, 0);
        return mergeRuleList;
    }

    /**
     * Returns the account's started rules that apply to appId: either ALERT_SOURCES matches appId
     * or ALL_ALERT_SOURCES is true.
     */
    @Override
    public List<MergeRule> listMergeRules(String accountId, String appId) {

        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.ACCOUNT_ID.toString(), accountId);
        MatchQueryBuilder statusQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.STATUS.toString(), StatusEnum.STARTED.toString());

        BoolQueryBuilder appIdQuery = new BoolQueryBuilder();

        // appId is used as the wildcard pattern with no wildcards added, so it matches the whole
        // value unless appId itself contains * or ?.
        WildcardQueryBuilder alertSourcesQueryBuilder = QueryBuilders.wildcardQuery(MergeRuleEnum.ALERT_SOURCES.toString(), appId);
        MatchQueryBuilder allAlertSourcesQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.ALL_ALERT_SOURCES.toString(), true);

        // This inner bool has only should clauses, so Elasticsearch requires at least one of them
        // to match, which gives the "listed source OR all sources" test.
        appIdQuery.should(alertSourcesQueryBuilder).should(allAlertSourcesQueryBuilder);

        boolQueryBuilder.must(accountIdQueryBuilder).must(statusQueryBuilder).must(appIdQuery);

        // toString renders the builder as JSON text; fastjson parses it back into an object so it
        // can be nested under the "query" key.
        String query = boolQueryBuilder.toString();

        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSON.parseObject(query));

        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(MergeRuleEnum.DEFAULT_FLAG.toString(), false);
        sort.put(MergeRuleEnum.UPDATED_TIME.toString(), false);

        // Turns the ordered sort map into the Elasticsearch sort list, for example [{DEFAULT_FLAG:
        // {"order": "DESC"}}, {UPDATED_TIME: {"order": "DESC"}}], keeping the key order.
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : sort.entrySet()) {
            Map<String, String> m = new HashMap<>();
            // Boolean.TRUE.equals treats both false and null as descending.
            m.put("order", Boolean.TRUE.equals(entry.getValue()) ? SortOrder.ASC.name() : SortOrder.DESC.name());

            Map<String, Map<String, String>> sortM = new HashMap<>();
            sortM.put(entry.getKey(), m);

            orders.add(sortM);
        }
        queryMap.put("sort", orders);

        String queryJson = JsonUtil.parseObject2Json(queryMap, "auto_generate_synonyms_phrase_query");

        return selectByQuery(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), queryJson);
    }

    @Override
    public void delete(String id) throws Exception {
        delete(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), id);
    }

    /**
     * Counts the account's rules whose lowercased name exactly equals name.toLowerCase(), skipping
     * the rule with the given id. The .keyword subfield compares whole values rather than analyzed
     * words. name must be non-null.
     */
    @Override
    public int getByRuleName(String accountId, String id, String name) throws Exception {

        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.ACCOUNT_ID.toString(), accountId);
        MatchQueryBuilder nameQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.IGNORE_CASE_NAME.toString().concat(".keyword"), name.toLowerCase());

        // Excluding the rule's own id lets an edited rule keep its name. With a null or empty id,
        // every same-named rule counts.
        if(!Strings.isNullOrEmpty(id)) {
            MatchQueryBuilder idQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.ID.toString(), id);
            boolQueryBuilder.mustNot(idQueryBuilder);
        }

        boolQueryBuilder.must(accountIdQueryBuilder).must(nameQueryBuilder);

        String query = boolQueryBuilder.toString();

        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSON.parseObject(query));

        String queryJson = JsonUtil.parseObject2Json(queryMap, "auto_generate_synonyms_phrase_query");

        List<MergeRule> list = selectByQuery(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), queryJson);

        // An empty or null result gives 0; otherwise the count is the number of hits returned.
        return CollectionUtils.isNotEmpty(list) ?  list.size() : 0;

    }

    /**
     * 根据账号ID，名称，isDefault 获取 mergeRule 规则；
     * 仅当恰好匹配到一条时返回该规则，否则返回空的 MergeRule
     */
    @Override
    public MergeRule  getByRuleByNameAndDefault(String accountId, Integer isDefault, String name){

        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

        MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.ACCOUNT_ID.toString(), accountId);
        MatchQueryBuilder nameQueryBuilder = QueryBuilders.matchQuery(MergeRuleEnum.IGNORE_CASE_NAME.toString().concat(".keyword"), name.toLowerCase());
        // DEFAULT_FLAG must equal isDefault in addition to the account and the exact
        // case-insensitive name.
        MatchQueryBuilder isDefaultFlag = QueryBuilders.matchQuery(MergeRuleEnum.DEFAULT_FLAG.toString(), isDefault);

        boolQueryBuilder.must(accountIdQueryBuilder).must(nameQueryBuilder).must(isDefaultFlag);

        String query = boolQueryBuilder.toString();

        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSON.parseObject(query));

        String queryJson = JsonUtil.parseObject2Json(queryMap, "auto_generate_synonyms_phrase_query");

        List<MergeRule> list = selectByQuery(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), queryJson);
        log.info("-----size:"+list.size()+"-------------------------");
        log.info("-----queryJson：------------------------");
        log.info(queryJson);
        // The placeholder is a new MergeRule, not null. Callers have to tell "not found" or
        // "ambiguous" apart by its fields, because a null check never detects them.
        MergeRule mergeRule=new MergeRule();
        if(!list.isEmpty() && list.size()==1) {
           mergeRule=list.get(0);
           log.info("Description1:"+mergeRule.getDescription());
        }
        return mergeRule;
    }

    /**
     * Returns one version identity per rule of the account, in search order. The empty sort map
     * requests no sorting.
     */
    @Override
    public List<String> getAllMergeRuleVersions(String accountId) throws Exception {
        QueryCondition queryCondition = new QueryCondition(MergeRuleEnum.ACCOUNT_ID.toString(),
                accountId, "must", "term",true);
        List<MergeRule> list = search(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(),
                Lists.newArrayList(queryCondition), new LinkedHashMap<>(), 0, 0);
        return list.stream().map(MergeRule::getMergeRuleVersionIdentity).collect(Collectors.toList());
    }

    /**
     * name is used as the wildcard pattern exactly as given. Unlike the paged listing, it is
     * neither escaped nor lowercased here, so the caller must supply it in that form.
     */
    @Override
    public List<MergeRule> getMergeRuleByFuzzyName(String accountId, String name) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(MergeRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term",true));
        queryConditions.add(new QueryCondition(MergeRuleEnum.IGNORE_CASE_NAME.toString(), name, "must", "wildcard",true));
        return search(ESIndex.MERGE_RULE.getIndexName(), ESIndex.MERGE_RULE.getType(), queryConditions, new LinkedHashMap<>(), 0, 0);
    }
}
