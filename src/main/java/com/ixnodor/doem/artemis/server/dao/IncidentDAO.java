/*
 * Reads and writes incident documents and their child records in one Elasticsearch index through
 * the low-level REST client. Filter arguments become query JSON either by string concatenation or
 * with the QueryBuilder classes. init fixes the inherited indexName and type once the bean is
 * built, and every later call goes to that index and type, including the inherited save, search,
 * count, aggregation and scroll helpers. Handler, assignee and group-user records are child
 * documents of incidents, so several queries reach them through has_child or delete them by
 * incidentId. Dashboard methods turn aggregation buckets into count objects, defaulting to zero,
 * and list methods either page or drain a scroll.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.constant.AlertLevelAnalysisEnum;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.IncidentMenuEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.po.AlertCountVO;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.DomcIncidentVo;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentHandlerCount;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentProperties;
import com.ixnodor.doem.artemis.server.po.IncidentSumVO;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.qo.RuleQo;
import com.ixnodor.doem.artemis.server.vo.IncidentRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.client.Response;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.join.query.HasChildQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class IncidentDAO extends RestBaseDAO<Incident> implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(IncidentDAO.class);

    /**
     * Suffix that targets the keyword sub-field, so term, terms and wildcard clauses compare whole
     * unanalysed values. Only filterIncidents uses the constant; the other methods write the same
     * suffix inline.
     */
    private static final String KEYWORD = ".keyword";

    /**
     * Supplies the merge rule version identities that queryMergeRuleIds joins into the terms
     * filters of the valid-incident statistics.
     */
    @Autowired
    private MergeRuleDAO mergeRuleDAO;

    /**
     * Used only by getAllValidIncidentLis, which makes one lookup per aggregated alert source id
     * to get its display name.
     */
    @Autowired
    private AlertSourceDAO alertSourceDAO;

    /**
     * Provides getFildIncidentEndTime, the upper bound on updatedTime used whenever a query asks
     * for the FILE menu.
     */
    @Autowired
    private EventConfiguration eventConfiguration;


    /**
     * Runs after injection and before the bean is used. Every request path in this class is built
     * from these two inherited fields, for example indexName + "/" + type + "/_search" in
     * selectOneFieldByQuery.
     */
    @PostConstruct
    private void init() {
        indexName = ESIndex.INCIDENT.getIndexName();
        type = ESIndex.INCIDENT.getType();
    }

    /**
     * Turns any value into a quoted, escaped JSON string literal, ready to splice into the
     * hand-written query text. That is why the templates never add quotes of their own around it.
     * String.valueOf maps null to the text null, so a null id becomes the JSON string "null"
     * rather than JSON null. Example: the id a"b becomes "a\"b" with its outer quotes.
     */
    private static String jsonString(Object value) {
        return JSON.toJSONString(String.valueOf(value));
    }


    /**
     * Stores the incident through the inherited save, under this DAO's index and type.
     */
    public void saveIncident(Incident incident) throws Exception {
        save(indexName, type, incident);
    }

    /**
     * Writes every handler record as a child document whose parent is incidentId. The has_child
     * queries and the incidentId-based deletes below find these records.
     */
    public void saveAllIncidentHandler(List<AlertGroupUserOfIncident> incidentHandlers, String incidentId) throws Exception {
        batchSaveChildren(indexName, type, incidentHandlers, incidentId);
    }

    /**
     * Hands the caller's complete request body to the inherited selectAllByQuery without changing
     * it.
     */
    public List<Incident> selectIncidentByQuery(String queryJson) {
        return selectAllByQuery(queryJson);
    }


    /**
     * Builds a bool query with three parts. The account and process-status clauses must match, and
     * at least one of three alternatives must also match: a listed merge rule id, a listed source
     * id, or a name containing the lowercased text. The three alternatives sit as should clauses
     * in an inner bool that has no must, so one hit is enough. Example: an incident from a listed
     * source qualifies even when its name lacks the text.
     */
    public Page<Incident> filterIncidents(String accountId, String query, List<String> mergeRuleIdList,
                                          List<String> alertSourceIdList, List<String> processStatusList,
                                          int currentPage, int pageSize) {
        TermsQueryBuilder mergeRuleIdQueryBuilder = new TermsQueryBuilder(IncidentColumn.mergeRuleId.name().concat(KEYWORD), mergeRuleIdList);
        TermsQueryBuilder alertSourceIdQueryBuilder = new TermsQueryBuilder(IncidentColumn.sourceId.name().concat(KEYWORD), alertSourceIdList);
        // The text is lowercased and wrapped in asterisks. Keyword values compare
        // case-sensitively, so only names stored with the lowercase form of the text match. A null
        // query throws NullPointerException here, before any request is sent.
        WildcardQueryBuilder wildcardQueryBuilder = new WildcardQueryBuilder(IncidentColumn.incidentNameText.name().concat(KEYWORD), "*"+query.toLowerCase()+"*");
        TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(KEYWORD), accountId);
        TermsQueryBuilder processStatusQueryBuilder = new TermsQueryBuilder(IncidentColumn.processStatus.name().concat(KEYWORD), Lists.newArrayList(processStatusList));
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
        boolQueryBuilderInside.should(mergeRuleIdQueryBuilder)
                .should(alertSourceIdQueryBuilder)
                .should(wildcardQueryBuilder);
        boolQueryBuilder.must(boolQueryBuilderInside)
                .must(accountIdQueryBuilder)
                .must(processStatusQueryBuilder);
        JSONObject queryObject = new JSONObject();
        queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        // Sort fields keep insertion order, and false means descending. Here the only entry gives
        // the sort array [{"updatedTime":{"order":"DESC"}}], newest update first.
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(IncidentColumn.updatedTime.name(), false);
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        if (sort.size() > 0) {
            for (String key : sort.keySet()) {
                Map<String, String> m = new HashMap<>();
                m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String, Map<String, String>> sortM = new HashMap<>();
                sortM.put(key, m);
                orders.add(sortM);
            }
            queryObject.put("sort", orders);
        }
        // The offset is (currentPage - 1) * pageSize. Example: page 3 with size 20 starts at hit
        // 40.
        return selectAllByQueryPage(queryObject.toJSONString(), (currentPage - 1) * pageSize, currentPage, pageSize * 2);

    }

    /**
     * Posts the caller's body unchanged to index/type/_search and collects the _source object of
     * each hit. Results go into a HashSet, so the order of the hits is lost and equal sources
     * collapse into one entry. An IOException is printed, and the method returns whatever was
     * collected before it, which is an empty set when the request itself failed.
     */
    public Set<JSONObject> selectOneFieldByQuery(String query) {
        Set<JSONObject> idSet = new HashSet<>();
        log.debug("selectOneFieldByQuery {}", query);
        try {
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.POST.name(),
                    indexName + "/" + type + "/_search",
                    params,
                    entity);
            Integer total = 0;
            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("selectOneFieldByQuery result {}", responseBody);
            JSONObject result = JSONObject.parseObject(responseBody);
            // Each level of the response is checked before it is read, so a response without hits,
            // or with an empty hit array, simply yields an empty set.
            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (null != resultArray && resultArray.size() > 0) {
                        for (int i = 0; i < resultArray.size(); i++) {
                            JSONObject idJsonObject = ((JSONObject) resultArray.get(i)).getJSONObject("_source");
                            idSet.add(idJsonObject);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return idSet;
    }

    /**
     * Each status goes through jsonString, and the results are joined with commas. Example:
     * PENDING and CLOSED become "PENDING","CLOSED" inside the terms array. The has_child clause
     * with match_all keeps only incidents that have at least one child of type groupIdentity. An
     * empty status list leaves an empty terms array, which matches no documents, so the page comes
     * back empty. Unlike the other list methods, fromIndex comes from the caller and is not
     * computed from currentPage.
     */
    public Page<Incident> selectIncidents(String accountid, List<String> statuses, List<String> processStatuses, int fromIndex, int currentPage, int pageSize){
        String processStatusStr = String.join(",", processStatuses.stream().map(s->jsonString(s)).collect(Collectors.toList()));
        String statusStr = String.join(",", statuses.stream().map(s->jsonString(s)).collect(Collectors.toList()));
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":"+jsonString(accountid)+"}}},{\"terms\":{\"processStatus.keyword\":["+processStatusStr+"]}},{\"terms\":{\"status.keyword\":["+statusStr+"]}},{\"has_child\":{\"type\":\"groupIdentity\",\"query\":{\"match_all\":{}}}}]}},\"sort\":[{\"updatedTime\":{\"order\":\"desc\"}}]}";
        log.info("query sql: {}", query);
        return selectAllByQueryPage(query, fromIndex, currentPage, pageSize);
    }

    /**
     * Returns those of the given ids that belong to the account and are still PENDING or
     * PROCESSING. A null or empty id set returns an empty list without contacting Elasticsearch.
     * The hit limit is read from the view.resultsize setting on every call, with 100000 as the
     * default, and matches beyond that many are not returned.
     */
    public List<Incident> selectUnreslovedAndUninvalidIncidents(String accountId, Set<String> ids){
        if(CollectionUtils.isNotEmpty(ids)){
            String query = "{\"query\":{\"bool\":{\"must\":[{\"terms\":{\"processStatus.keyword\":[\"PENDING\",\"PROCESSING\"]}},{\"term\":{\"accountId.keyword\":"+jsonString(accountId)+"}},{\"terms\":{\"id.keyword\":[" + ids.stream().map(e-> jsonString(e)).collect(Collectors.joining(", ")) +"]}}]}},\"size\":"+ CommonConfigUtils.getConf().getInt("view.resultsize", 100000)+"}";
            log.info("selectUnreslovedAndUninvalidIncidents query : " + query);
            return selectByQuery(query);
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Fetches only id, lastOpenTimestamp, level and status for the given ids in the account,
     * mapped onto DomcIncidentVo. The size equals the number of ids, so the response has room for
     * one hit per requested id; an empty set gives size 0. Any failure is printed and rethrown as
     * IllegalStateException, so the caller sees the error instead of an empty list.
     */
    public List<DomcIncidentVo> getDomcIncidentVo(String accountId, Set<String> incidentIds){
        List<DomcIncidentVo> incidents = Lists.newArrayList();;
        String query = "{\"size\": " + incidentIds.size() + ",\"_source\":[\"id\",\"lastOpenTimestamp\",\"level\",\"status\"],\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":"+jsonString(accountId)+"}}},{\"terms\":{\"id.keyword\":[" + incidentIds.stream().map(e-> jsonString(e)).collect(Collectors.joining(", ")) +"]}}]}}}";
        try {
            log.info("getDomcIncidentVo:indexName:{}, type :{}, query:{}", indexName, type, query);
            incidents = selectByQuery(query, DomcIncidentVo.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("getDomcIncidentVo failed", e);
        }
        return incidents;
    }

    /**
     * Same as selectUnreslovedAndUninvalidIncidents, except that CLOSED incidents also qualify.
     */
    public List<Incident> selectUninvalidIncidents(String accountId, Set<String> ids){
        if(CollectionUtils.isNotEmpty(ids)){
            String query = "{\"query\":{\"bool\":{\"must\":[{\"terms\":{\"processStatus.keyword\":[\"PENDING\",\"PROCESSING\",\"CLOSED\"]}},{\"term\":{\"accountId.keyword\":"+jsonString(accountId)+"}},{\"terms\":{\"id.keyword\":[" + ids.stream().map(e-> jsonString(e)).collect(Collectors.joining(", ")) +"]}}]}},\"size\":"+ CommonConfigUtils.getConf().getInt("view.resultsize", 100000)+"}";
            log.info("selectUninvalidIncidents query : " + query);
            return selectByQuery(query);
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Every delete below filters on type.keyword = user together with incidentId and accountId, so
     * it only removes that incident's user records in that account. This overload also requires
     * the given assignRuleId, so records created by other assign rules stay.
     */
    public void removeIncidentAssigners(String accountId, String incidentId, String assignRuleId){
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"type.keyword\":{\"value\":\"user\"}}},{\"term\":{\"incidentId.keyword\":{\"value\":"+jsonString(incidentId)+"}}},{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}},{\"term\":{\"assignRuleId.keyword\":{\"value\":"+jsonString(assignRuleId)+"}}}]}}}";
        deleteByQuery(indexName, type, query);
    }

    /**
     * Sends exactly the same query as removeAllIncidentHandler. It removes every user record of
     * the incident in the account, whichever rule created it.
     */
    public void removeIncidentAssigners(String accountId, String incidentId){
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"type.keyword\":{\"value\":\"user\"}}},{\"term\":{\"incidentId.keyword\":{\"value\":"+jsonString(incidentId)+"}}},{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}}]}}}";
        deleteByQuery(indexName, type, query);
    }

    /**
     * Removes the records of one user from the incident. If the user was added more than once,
     * every matching document is deleted.
     */
    public void removeIncidentHandler(String accountId, String incidentId, String userId){
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"type.keyword\":{\"value\":\"user\"}}},{\"term\":{\"incidentId.keyword\":{\"value\":"+jsonString(incidentId)+"}}},{\"term\":{\"userId.keyword\":{\"value\":"+jsonString(userId)+"}}},{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}}]}}}";
        deleteByQuery(indexName, type, query);
    }

    public void removeAllIncidentHandler(String accountId, String incidentId){
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"type.keyword\":{\"value\":\"user\"}}},{\"term\":{\"incidentId.keyword\":{\"value\":"+jsonString(incidentId)+"}}},{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}}]}}}";
        deleteByQuery(indexName, type, query);
    }

    /**
     * Same filter as the three-argument removeIncidentAssigners with the clauses in a different
     * order, so it deletes the same documents.
     */
    public void removeIncidentHandlerByAssignRuleId(String accountId, String incidentId, String assignRuleId){
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"type.keyword\":{\"value\":\"user\"}}},{\"term\":{\"incidentId.keyword\":{\"value\":"+jsonString(incidentId)+"}}},{\"term\":{\"assignRuleId.keyword\":{\"value\":"+jsonString(assignRuleId)+"}}},{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}}]}}}";
        deleteByQuery(indexName, type, query);
    }

    /**
     * Returns at most 100 user records of the incident, because size is fixed at 100 and no
     * further page is requested.
     */
    public List<AlertGroupUserOfIncident> getAllAlertGroupUserOfIncidents(String accountId, String incidentId) {
        String query = "{\"size\":100,\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}},{\"term\":{\"incidentId.keyword\":{\"value\":"+jsonString(incidentId)+"}}},{\"term\":{\"type.keyword\":{\"value\":\"user\"}}}]}}}";
        return selectByQuery(query, AlertGroupUserOfIncident.class);
    }

    /**
     * Reads every user record of the account with a scroll, in pages of 1000 and as raw maps, then
     * copies each one into an AlertGroupUserOfIncident. The loop asks for the next page with the
     * latest scroll id and stops at the first empty page. It keeps every id it sees so that
     * stopScroll can release them all at once.
     */
    public List<AlertGroupUserOfIncident> scrollAllAlertGroupUserOfIncidents(String accountId){
        List<AlertGroupUserOfIncident> alertGroupUserOfIncidents = Lists.newArrayList();
        List<Map> mapList = Lists.newArrayList();
        String query = "{\"size\":1000,\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":"+ jsonString(accountId)+"}}},{\"term\":{\"type.keyword\":{\"value\":\"user\"}}}]}}}";
        Set<String> scrollIds = Sets.newHashSet();
        Map scrollResult = startScroll(query, Map.class);
        // Appending "" turns the id into a String; a missing value becomes the text null.
        String scrollId = scrollResult.get("scrollId") + "";
        scrollIds.add(scrollId);
        List<Map> returnGroupUsers = (List) scrollResult.get("result");
        while(returnGroupUsers.size()>0){
            mapList.addAll(returnGroupUsers);
            scrollResult = continueScroll(scrollId, Map.class);
            scrollId = scrollResult.get("scrollId") + "";
            scrollIds.add(scrollId);
            returnGroupUsers = (List) scrollResult.get("result");
        }
        stopScroll(scrollIds);
        // Conversion starts only after stopScroll, so mapping does not hold any scroll open. The
        // user value must be a JSONObject. It is serialized back to text and parsed as User, so
        // extra keys are ignored according to the User type.
        mapList.forEach(map->{
            AlertGroupUserOfIncident alertGroupUserOfIncident = new AlertGroupUserOfIncident();
            alertGroupUserOfIncident.setIncidentId((String) map.get("incidentId"));
            alertGroupUserOfIncident.setUserId((String) map.get("userId"));
            alertGroupUserOfIncident.setAccountId((String)map.get("accountId"));
            alertGroupUserOfIncident.setType((String)map.get("type"));
            Object user = map.get("user");
            JSONObject userJson = (JSONObject) map.get("user");
            User user1 = JSONObject.parseObject(userJson.toJSONString(), User.class);
            alertGroupUserOfIncident.setUser(user1);
            alertGroupUserOfIncidents.add(alertGroupUserOfIncident);
        });
        mapList.clear();
        return alertGroupUserOfIncidents;
    }


    /**
     * Returns up to 10000 incidents with exactly this nameIdentity, in any account and any process
     * state, newest firstDataTimestamp first.
     */
    public List<Incident> listIncidentByIdentity(String nameIdentity) {
        int size = 10000;
        String queryJson = "{\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"term\": {\n" +
                "            \"nameIdentity.keyword\": " + jsonString(nameIdentity) + "\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"sort\": {\n" +
                "    \"firstDataTimestamp\": {\n" +
                "      \"order\": \"desc\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"size\": " + size + "\n" +
                "}";

        List<Incident> incidents = selectByQuery(queryJson);
        return incidents;
    }


    /**
     * Same lookup for several identities at once, except that AUTO_EXPIRED and EXPIRED incidents
     * are left out. fastjson serializes the whole list as a JSON array, so no per-item jsonString
     * is needed. Example: [a, b] becomes ["a","b"].
     */
    public List<Incident> listIncidentByIdentity(List<String> nameIdentitys) {
        String nameIdentitiesJson = JSON.toJSONString(nameIdentitys);
        int size = 10000;
        String queryJson = "{\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"terms\": {\n" +
                "            \"nameIdentity.keyword\": " + nameIdentitiesJson + "\n" +
                "          }\n" +
                "        }\n" +
                "      ],\n" +
                "      \"must_not\": [\n" +
                "        {\n" +
                "          \"terms\": {\n" +
                "            \"processStatus.keyword\": [\"AUTO_EXPIRED\", \"EXPIRED\"]\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"sort\": {\n" +
                "    \"firstDataTimestamp\": {\n" +
                "      \"order\": \"desc\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"size\": " + size + "\n" +
                "}";

        List<Incident> incidents = selectByQuery(queryJson);
        return incidents;
    }

    /**
     * @param accountid
     * @param today
     * @return IncidentHandlerCount
     * @throws Exception
     * @Description 查询当天或全部事件按处理状态的统计: 未处理，处理中，已关闭
     * incident_processstatus: {aggs: {terms: {field: "processStatus.keyword", "min_doc_count": 0 }}}
     */
    public IncidentSumVO getIncidentSum(String accountid, boolean today) throws Exception {
        // Computes midnight of today in the server's default time zone, in epoch milliseconds.
        // Formatting and re-parsing the date returns the same date, so the value is the start of
        // today. When today is false the time stays 0 and the range clause is left out, so every
        // incident of the account is counted.
        long time = 0;
        if (today) {
            time = LocalDateTime.of(LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        //p1 QUERY 部分
        String query = "{" +
                "\"query\":{" +
                "\"bool\":{" +
                "\"must\":[{" +
                "\"term\":{" +
                "\"accountId.keyword\":" + jsonString(accountid) +
                "}" +
                "}" +
                (today ? ",{" +
                        "\"range\":{" +
                        "\"lastOpenTimestamp\":{" +
                        "\"gte\":" + time +
                        "}" +
                        "}" +
                        "}" : "") +
                "]" +
                "}" +
                "}," +
                //p2 aggs 部分
                "\"aggs\"" + ":{" +
                "\"incident_processstatus\":{" +
                "\"terms\":{" +
                "\"field\":" + "\"processStatus.keyword\"," +
                "\"min_doc_count\":0" +
                "}" +
                "}" +
                "}," +
                //p3 size 为0
                "\"size\":0" +
                "}";

        // Size 0 returns buckets only, without hits. All three counts start at zero, so a status
        // with no bucket reports 0. A null result or a missing aggregation still returns the
        // object with its zero counts.
        JSONObject result = aggsByQuery(query);
        IncidentSumVO incidentSumVO = new IncidentSumVO();
        IncidentHandlerCount incidentHandlerCount = new IncidentHandlerCount();
        incidentHandlerCount.setResolved(0);
        incidentHandlerCount.setUnResolved(0);
        incidentHandlerCount.setUnHandler(0);
        incidentSumVO.setList(incidentHandlerCount);
        if (result != null && result.containsKey("incident_processstatus")) {
            JSONObject incidentStatus = result.getJSONObject("incident_processstatus");
            if (incidentStatus.containsKey("buckets")) {
                JSONArray buckets = incidentStatus.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for (int index = 0; index < buckets.size(); index++) {
                        String key = buckets.getJSONObject(index).getString("key");
                        // PENDING maps to unHandler, PROCESSING to unResolved and CLOSED to
                        // resolved; other keys such as EXPIRED are ignored. Example: buckets
                        // PENDING 4 and CLOSED 9 give unHandler 4, unResolved 0 and resolved 9.
                        if (IncidentProcessStatusEnum.PENDING.name().equals(key)) {
                            incidentHandlerCount.setUnHandler(buckets.getJSONObject(index).getInteger("doc_count"));
                        } else if (IncidentProcessStatusEnum.PROCESSING.name().equals(key)) {
                            incidentHandlerCount.setUnResolved(Integer.valueOf(buckets.getJSONObject(index).get("doc_count").toString()));
                        } else if (IncidentProcessStatusEnum.CLOSED.name().equals(key)) {
                            incidentHandlerCount.setResolved(Integer.valueOf(buckets.getJSONObject(index).get("doc_count").toString()));
                        }
                    }
                }
            }
        }
        return incidentSumVO;
    }

    /**
     * @param accountid
     * @return AlertCountVO
     * @throws Exception
     * @Description 查询当天各alertSourceId关联的事件个数, 降序排序，前五条
     * alertSourceAggs: {terms: {field: "alertSources.keyword", order:{ _count:"desc"}, "size": 5}}
     */
    public List<AlertCountVO> getIncidentOfAlertSourceTOP5(String accountid) throws Exception {
        // Counts today's incidents per value of alertSources, taking today as createdTime from
        // local midnight. It keeps the 5 values with the most incidents, and under each value
        // splits the count by processStatus.
        long zeroClock = LocalDateTime.of(LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        //p1 query
        String query = "{" +
                "\"query\":{" +
                "\"bool\":{" +
                "\"must\":[{" +
                "\"range\":{" +
                "\"createdTime\":{" +
                "\"gte\":" + zeroClock +
                "}" +
                "}" +
                "},{" +
                "\"term\":{" +
                "\"accountId.keyword\":" + jsonString(accountid) +
                "}" +
                "}]" +
                "}" +
                "}," +
                //p2 aggs
                "\"aggs\":{" +
                "\"alertSourceAggs\":{" +
                "\"terms\":{" +
                "\"field\":\"alertSources.keyword\"," +
                "\"order\":{" +
                "\"_count\":\"desc\"" +
                "}," +
                "\"size\":5" +
                "}," +
                "\"aggs\":{" +
                "\"processStatusAggs\":{" +
                "\"terms\":{" +
                "\"field\":\"" + "processStatus.keyword\"" +
                "}" +
                "}" +
                "}" +
                "}" +
                "}," +
                "\"size\":0" +
                "}";
        JSONObject result = aggsByQuery(query);
        List<AlertCountVO> alertCountVOList = Lists.newArrayList();
        if (result != null && result.containsKey("alertSourceAggs")) {
            JSONObject alertSourceAggs = result.getJSONObject("alertSourceAggs");
            if (alertSourceAggs.containsKey("buckets")) {
                JSONArray buckets = alertSourceAggs.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for (int index = 0; index < buckets.size(); index++) {
                        // Buckets without a key or without the status sub-aggregation are skipped.
                        // A bucket with a blank key is still added, but with uuid left empty and
                        // every count 0.
                        if (buckets.getJSONObject(index).containsKey("key") && buckets.getJSONObject(index).containsKey("processStatusAggs")) {
                            String alertid = buckets.getJSONObject(index).getString("key");
                            AlertCountVO alertCountVO = new AlertCountVO("", "", 0, 0, 0, 0);
                            if (StringUtils.isNotBlank(alertid)) {
                                alertCountVO.setUuid(alertid);
                                JSONObject processStatusAggs = buckets.getJSONObject(index).getJSONObject("processStatusAggs");
                                if (processStatusAggs != null && processStatusAggs.containsKey("buckets")) {
                                    JSONArray bucketsProcessStatusAggs = processStatusAggs.getJSONArray("buckets");
                                    if (null != bucketsProcessStatusAggs) {
                                        // Copies only the PENDING, PROCESSING and CLOSED buckets;
                                        // a null doc_count leaves the preset 0. Example: PENDING 2
                                        // and CLOSED 5 fill pending and closed, and sum() is then
                                        // called before the object is stored.
                                        for (int indexSecond = 0; indexSecond < bucketsProcessStatusAggs.size(); indexSecond++) {
                                            String processStatus = bucketsProcessStatusAggs.getJSONObject(indexSecond).getString("key");
                                            if (StringUtils.isNotBlank(processStatus)) {
                                                Integer docCount = bucketsProcessStatusAggs.getJSONObject(indexSecond).getInteger("doc_count");
                                                if (IncidentProcessStatusEnum.PENDING.name().equals(processStatus) && null != docCount) {
                                                    alertCountVO.setPending(docCount);
                                                } else if (IncidentProcessStatusEnum.PROCESSING.name().equals(processStatus) && null != docCount) {
                                                    alertCountVO.setProcessing(docCount);
                                                } else if (IncidentProcessStatusEnum.CLOSED.name().equals(processStatus) && null != docCount) {
                                                    alertCountVO.setClosed(docCount);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            alertCountVO.sum();
                            alertCountVOList.add(alertCountVO);
                        }
                    }
                }
            }
        }
        if (!alertCountVOList.isEmpty()) {
            // After this sort the order is whatever AlertCountVO's natural ordering defines, which
            // need not be the aggregation's count order.
            Collections.sort(alertCountVOList);
        }
        return alertCountVOList;
    }


    /**
     * Runs the caller's search and reports the hits total plus the highest level among the
     * returned hits. The highest level is the one at the largest position in
     * AlertLevelAnalysisEnum.levelList. A level missing from that list gives index -1, which never
     * beats the starting 0, so the result is at least the list's first entry. Example: hits at
     * positions 1 and 3 give levelList.get(3). Only the returned hits are scanned, so the caller's
     * size decides which hits count toward the level.
     */
    public IncidentProperties getIncidentPropertiesByAnalysisNode(String query) {
        IncidentProperties incidentProperties = new IncidentProperties();
        try {
            log.info("getIncidentIdsByAnalysisNode query:{}", query);
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            log.info("getIncidentIdsByAnalysisNode result {}", responseBody);
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (!resultArray.isEmpty()) {
                        incidentProperties.setCount(hitsObjejct.getIntValue("total"));
                        int levelIndex = 0;
                        for (int i = 0; i < resultArray.size(); i++) {
                            String levelStr = resultArray.getJSONObject(i).getJSONObject("_source").getString("level");
                            int index = AlertLevelAnalysisEnum.levelList.indexOf(levelStr);
                            if (index > levelIndex) {
                                levelIndex = index;
                            }
                        }
                        incidentProperties.setLevel(AlertLevelAnalysisEnum.levelList.get(levelIndex));
                    }
                }
            }
        } catch (Exception e) {
            log.error("getIncidentIdsByAnalysisNode error!", e);
        }
        log.info("getIncidentIdsByAnalysisNode incidentProperties {}", incidentProperties);
        return incidentProperties;
    }

    /**
     * Returns the whole hits object, including the total and the hit array, so the caller can read
     * more than the sources. Returns null when the response has no hits key or the call throws.
     */
    public JSONObject getJsonObjectByAnalysis(String query) {
        JSONObject resultObject = null;
        try {
            log.info("getJsonObjectByAnalysis query:{}", query);
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (!result.containsKey("hits")) {
                return resultObject;
            }
            JSONObject hitsObjejct = result.getJSONObject("hits");
            log.info("getJsonObjectByAnalysis resultArray {}", hitsObjejct);
            return hitsObjejct;
        } catch (Exception e) {
            log.error("getJsonObjectByAnalysis error!", e);
        }
        return resultObject;
    }

    /**
     * Like getJsonObjectByAnalysis, but unwraps to the inner hits array. It returns null rather
     * than an empty array when either hits level is missing or the request fails, so callers must
     * check for null.
     */
    public JSONArray getJsonArrayByAnalysis(String query) {
        JSONArray resultArray = null;
        try {
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (!result.containsKey("hits")) {
                return resultArray;
            }
            JSONObject hitsObjejct = result.getJSONObject("hits");
            if (!hitsObjejct.containsKey("hits")) {
                return resultArray;
            }
            resultArray = hitsObjejct.getJSONArray("hits");
            log.info("getJsonArrayByAnalysis resultArray {}", resultArray);
            return resultArray;
        } catch (Exception e) {
            log.error("getJsonArrayByAnalysis error!", e);
        }
        return resultArray;
    }

    /**
     * Reads only hits.total, so the caller's body can use size 0. A failure or a response without
     * hits returns 0, which cannot be told apart from a real count of zero.
     */
    public Long getUnresolvedAlertCount(String query) {
        try {
            log.info("getUnresolvedAlertCount query:{}", query);
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                long count = hitsObjejct.getLong("total");
                log.info("getUnresolvedAlertCount count {}", count);
                return count;
            }
        } catch (Exception e) {
            log.error("getUnresolvedAlertCount error!", e);
        }
        return 0l;
    }

    /**
     * Maps the _source of each hit onto IncidentMessageGroupRelation. When the response has a hits
     * key, the list is returned even if it is empty; failures also give an empty list.
     */
    public List<IncidentMessageGroupRelation> getAlertByQuery(String query) {
        try {
            List<IncidentMessageGroupRelation> list = new ArrayList<>();
            log.info("getAlertByQuery query:{}", query);
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray arrayData = hitsObjejct.getJSONArray("hits");
                    for (int i = 0; i < arrayData.size(); i++) {
                        JSONObject jsonObject = arrayData.getJSONObject(i);
                        IncidentMessageGroupRelation alertData = JSONObject.parseObject(jsonObject.getJSONObject("_source").toJSONString(), IncidentMessageGroupRelation.class);
                        list.add(alertData);
                    }
                }
                return list;
            }
        } catch (Exception e) {
            log.error("getAlertByQuery error!", e);
        }
        return new ArrayList<>();
    }

    /**
     * Expects the caller's query to define a terms aggregation named bizCount. Each of its buckets
     * becomes a key and doc_count pair, in bucket order. Without that aggregation the list is
     * empty; a response without aggregations, or a failure, also returns an empty list.
     */
    public List<AlertLevelAndCount> getAlertCount(String query) {
        try {
            List<AlertLevelAndCount> list = Lists.newArrayList();
            log.info("getAlertCount query:{}", query);
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map params = new HashMap<>();
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("aggregations")) {
                JSONObject aggregationsObjejct = result.getJSONObject("aggregations");
                if (aggregationsObjejct.containsKey("bizCount")) {
                    JSONObject bizCountObjejct = aggregationsObjejct.getJSONObject("bizCount");
                    if (bizCountObjejct.containsKey("buckets")) {
                        JSONArray buckets = bizCountObjejct.getJSONArray("buckets");
                        for (int i = 0; i < buckets.size(); i++) {
                            JSONObject jsonObject = buckets.getJSONObject(i);
                            list.add(new AlertLevelAndCount(jsonObject.getString("key"), jsonObject.getInteger("doc_count")));
                        }
                    }
                }

                return list;
            }
        } catch (Exception e) {
            log.error("getAlertCount error!", e);
        }
        return Lists.newArrayList();
    }

    /**
     * @param accountId
     * @param processStatus
     * @return countByQuery
     * @throws Exception
     * @Description 通过组织id,事件的处理状态, 查询事件的数量
     */
    public int getIncidentSumAndExcludeInvalid(String accountId, String processStatus) throws Exception {
        // Counts the account's incidents in one process state through the inherited countByQuery;
        // the single status still sits inside a terms array.
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":" + jsonString(accountId) + "}}},{\"terms\":{\"processStatus.keyword\":[" + jsonString(processStatus) + "]}}]}}}";
        return countByQuery(query);
    }

    /**
     * @param accountId
     * @param today
     * @return List<IncidentHandlerCount>
     * @throws Exception
     * @Description 获取所有合法的事件
     */
    public List<IncidentHandlerCount> getAllValidIncidentLis(String accountId, boolean today) throws Exception {
        // Builds one dashboard row per top alert source for today. It loads the merge rule
        // versions, runs one aggregation for the top five sources of today, then for each source
        // makes one name lookup and two searches. That is up to 16 requests besides the version
        // lookup. When the account has no merge rule versions, queryMergeRuleIds returns an empty
        // string and the list comes back empty.
        List<IncidentHandlerCount> alertCountVOS = new ArrayList<>();
        String mergeRuleIds = queryMergeRuleIds(accountId);
        if (StringUtils.isNotEmpty(mergeRuleIds)) {
            long zeroClock = LocalDateTime.of(LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            String queryAlertSourceId = "{\"query\":{\"bool\":{\"must\":[{\"range\":{\"createdTime\":{\"gte\":" + zeroClock + "}}},{\"term\":{\"accountId.keyword\":{\"value\":" + jsonString(accountId) + "}}}]}},\"aggs\":{\"alertSourceAggs\":{\"terms\":{\"field\":\"alertSources.keyword\",\"order\":{\"_count\":\"desc\"},\"size\":5}}},\"size\":0}";
            JSONObject alertSourceIdJS = aggsByQuery(queryAlertSourceId);
            if (alertSourceIdJS.containsKey("alertSourceAggs")) {
                JSONArray buckets = alertSourceIdJS.getJSONObject("alertSourceAggs").getJSONArray("buckets");
                for (int j = 0; j < buckets.size(); j++) {
                    IncidentHandlerCount incidentHandlerCount = new IncidentHandlerCount();
                    String alertSourceId = buckets.getJSONObject(j).getString("key");
                    // getName is called on the lookup result with no null check, so every bucket
                    // key must resolve to an existing alert source.
                    incidentHandlerCount.setAlertSourceName(alertSourceDAO.doGetAlertSource(accountId, alertSourceId).getName());
                    // mergeRuleIds already holds the inside of a list of quoted strings, so
                    // wrapping it in [" and "] restores a complete JSON array (see
                    // queryMergeRuleIds). The aggregation name processStaus must match the key
                    // read further down.
                    String queryIncident = "{\"query\":{\"bool\":{\"must\":[{\"range\":{\"createdTime\":{\"gte\":" + zeroClock + "}}},{\"term\":{\"accountId.keyword\":{\"value\":" + jsonString(accountId) + "}}},{\"term\":{\"sourceId.keyword\":{\"value\":" + jsonString(alertSourceId) + "}}},{\"terms\":{\"mergeRuleVersionIdentity.keyword\":[\"" + mergeRuleIds + "\"]}}]}},\"aggs\":{\"processStaus\":{\"terms\":{\"field\":\"processStatus.keyword\"}}},\"size\":0}";
                    JSONObject incidentsJS = aggsByQueryForGet(queryIncident);
                    // This second query has no aggregation, and only its hits.total is read. It
                    // counts every non-expired incident of the source under current rule versions,
                    // CLOSED ones included.
                    String queryAllIncident = "{\"query\":{\"bool\":{\"must\":[{\"range\":{\"createdTime\":{\"gte\":" + zeroClock + "}}},{\"term\":{\"accountId.keyword\":{\"value\":" + jsonString(accountId) + "}}},{\"term\":{\"sourceId.keyword\":{\"value\":" + jsonString(alertSourceId) + "}}},{\"terms\":{\"mergeRuleVersionIdentity.keyword\":[\"" + mergeRuleIds + "\"]}}],\"must_not\":[{\"terms\":{\"processStatus.keyword\":[\"AUTO_EXPIRED\",\"EXPIRED\"]}}]}}}";
                    JSONObject allIncidentsJS = aggsByQueryForGet(queryAllIncident);
                    int totalCount = 0;
                    if (allIncidentsJS.containsKey("hits")) {
                        totalCount = allIncidentsJS.getJSONObject("hits").getInteger("total");
                    }
                    if (incidentsJS.containsKey("aggregations")) {
                        JSONArray processStausBuckets = incidentsJS.getJSONObject("aggregations").getJSONObject("processStaus").getJSONArray("buckets");
                        int pendingCount = 0;
                        int processingCount = 0;
                        for (int k = 0; k < processStausBuckets.size(); k++) {
                            JSONObject bucket = processStausBuckets.getJSONObject(k);
                            if (bucket.getString("key").equals(IncidentProcessStatusEnum.PENDING.name())) {
                                pendingCount = bucket.getInteger("doc_count");
                            }
                            if (bucket.getString("key").equals(IncidentProcessStatusEnum.PROCESSING.name())) {
                                processingCount = bucket.getInteger("doc_count");
                            }
                        }
                        incidentHandlerCount.setUnHandler(pendingCount);
                        incidentHandlerCount.setUnResolved(processingCount);
                        // Resolved is whatever remains of the source's total after subtracting
                        // pending and processing. Example: total 10, pending 3, processing 2 gives
                        // resolved 5. The total query uses the same rule-version filter and leaves
                        // out expired incidents.
                        incidentHandlerCount.setResolved((totalCount - pendingCount - processingCount));
                    }
                    log.info("获得的事件查询结果是：{}", incidentsJS);
                    alertCountVOS.add(incidentHandlerCount);
                }
            }
        }
        return alertCountVOS;
    }


    /**
     * @param accountId
     * @return
     * @description 查询出所有聚合规则的mergeRuleVersionIdentity
     */
    private String queryMergeRuleIds(String accountId) throws Exception {
        // Joins the account's merge rule version identities into the text that goes between the
        // outer quotes of a JSON string array. Each identity is quoted and followed by a comma,
        // and the trim then drops the first quote and the trailing quote and comma. A null or
        // empty list yields an empty string, which the callers treat as having no valid rules.
        List<String> allMergeRuleVersions = mergeRuleDAO.getAllMergeRuleVersions(accountId);
        String mergeRuleIds = "";
        if (allMergeRuleVersions != null && allMergeRuleVersions.size() > 0) {
            for (int i = 0; i < allMergeRuleVersions.size(); i++) {
                mergeRuleIds = mergeRuleIds + jsonString(allMergeRuleVersions.get(i)) + ",";
            }
            // Example: versions a and b build "a","b", and substring(1, length - 2) leaves a","b.
            // The callers wrap this as ["a","b"].
            mergeRuleIds = mergeRuleIds.substring(1, mergeRuleIds.length() - 2);
        }
        return mergeRuleIds;
    }

    /**
     * @param accountId
     * @param today
     * @return IncidentSumVO
     * @throws Exception
     */
    public IncidentSumVO getIncidentTodaySumAndExcludeInvalid(String accountId, boolean today) throws Exception {
        // Counts the account's pending and processing incidents opened since the chosen start
        // under current merge rule versions, and derives resolved from a second total. When today
        // is false the start is 0, so the range keeps every incident with a non-negative
        // lastOpenTimestamp. If the account has no merge rule versions, the returned object has no
        // list set.
        IncidentSumVO incidentSumVO = new IncidentSumVO();
        String mergeRuleIds = queryMergeRuleIds(accountId);
        if (StringUtils.isNotEmpty(mergeRuleIds)) {
            long time = 0;
            if (today) {
                time = LocalDateTime.of(LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            IncidentHandlerCount incidentHandlerCount = new IncidentHandlerCount();
            String queryProcessStatus = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":" + jsonString(accountId) + "}},{\"range\":{\"lastOpenTimestamp\":{\"gte\":" + time + "}}},{\"terms\":{\"mergeRuleVersionIdentity.keyword\":[\"" + mergeRuleIds + "\"]}}]}},\"aggs\":{\"incident_processstatus\":{\"terms\":{\"field\":\"processStatus.keyword\",\"min_doc_count\":0}}},\"size\":0}";
            // Aggregates by status with min_doc_count 0 and reads only the PENDING and PROCESSING
            // buckets.
            JSONObject incidentsJS = aggsByQueryForGet(queryProcessStatus);
            String queryAllIncident = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":" + jsonString(accountId) + "}},{\"range\":{\"lastOpenTimestamp\":{\"gte\":" + time + "}}},{\"terms\":{\"mergeRuleVersionIdentity.keyword\":[\"" + mergeRuleIds + "\"]}}],\"must_not\":[{\"terms\":{\"processStatus.keyword\":[\"AUTO_EXPIRED\",\"EXPIRED\"]}}]}},\"size\":0}";
            JSONObject allIncidentsJS = aggsByQueryForGet(queryAllIncident);
            int totalCount = 0;
            if (allIncidentsJS.containsKey("hits")) {
                totalCount = allIncidentsJS.getJSONObject("hits").getInteger("total");
            }
            if (incidentsJS.containsKey("aggregations")) {
                JSONArray processStausBuckets = incidentsJS.getJSONObject("aggregations").getJSONObject("incident_processstatus").getJSONArray("buckets");
                int pendingCount = 0;
                int processingCount = 0;
                for (int k = 0; k < processStausBuckets.size(); k++) {
                    JSONObject bucket = processStausBuckets.getJSONObject(k);
                    if (bucket.getString("key").equals(IncidentProcessStatusEnum.PENDING.name())) {
                        pendingCount = bucket.getInteger("doc_count");
                    }
                    if (bucket.getString("key").equals(IncidentProcessStatusEnum.PROCESSING.name())) {
                        processingCount = bucket.getInteger("doc_count");
                    }
                }
                incidentHandlerCount.setUnHandler(pendingCount);
                incidentHandlerCount.setUnResolved(processingCount);
                // Same arithmetic as in getAllValidIncidentLis. The total covers incidents opened
                // in range under valid rule versions, expired ones excluded, like pending and processing.
                // Total 8, pending 1, processing 2 gives 5.
                incidentHandlerCount.setResolved((totalCount - pendingCount - processingCount));
            }
            incidentSumVO.setList(incidentHandlerCount);
        }
        return incidentSumVO;
    }

    /**
     * @param result
     * @param tags
     * @param originObject
     * @return JSONObject
     * @Description 将聚合返回的json按标签组合转为json对象
     */
    private JSONObject convertResult(JSONObject result, List<String> tags, JSONObject originObject) {
        // Walks nested terms aggregations recursively. Each level named agg_by_field adds its
        // bucket key to the tag path, and a level named agg_by_incidentId ends the walk. There the
        // tag path, serialized as a JSON array, becomes a key in originObject that maps to the
        // incident ids of that bucket. Example: field buckets web, then prod, with ids i1 and i2
        // inside, add ["web","prod"] -> [i1, i2].
        if (result.containsKey("agg_by_incidentId")) {
            JSONObject aggByIncidentId = result.getJSONObject("agg_by_incidentId");
            JSONArray buckets = aggByIncidentId.getJSONArray("buckets");
            List<String> incidentIds = Lists.newArrayList();
            for (int i = 0; i < buckets.size(); i++) {
                String key = buckets.getJSONObject(i).getString("key");
                incidentIds.add(key);
            }
            return originObject.fluentPut(JSON.toJSONString(tags), incidentIds);
        }
        JSONObject aggByField = result.getJSONObject("agg_by_field");
        JSONArray buckets = aggByField.getJSONArray("buckets");
        for (int i = 0; i < buckets.size(); i++) {
            JSONObject jsonObject = buckets.getJSONObject(i);
            String key = jsonObject.getString("key");
            // Each bucket gets its own copy of the path, so sibling buckets never see each other's
            // keys.
            List<String> tagList = new LinkedList<>();
            for (String tag : tags) {
                tagList.add(new String(tag));
            }
            tagList.add(key);
            convertResult(jsonObject, tagList, originObject);
        }
        return originObject;
    }

    /**
     * @param accountId
     * @param mergeRuleId
     * @return Set<String>
     * @throws Exception
     * @Description 根据聚合规则id获得该规则下的事件名称，该规则下的事件的处理状态为PENDING， PROCESSING， CLOSED
     */
    public Set<String> getIncidentIdentityByMergeRuleId(String accountId, String mergeRuleId) throws Exception {
        // Collects the distinct nameIdentity values of the rule's incidents through a terms
        // aggregation sized 1000000, so values beyond that many buckets are dropped. Size 0 means
        // no hits are fetched.
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":" + jsonString(accountId) + "}},{\"term\":{\"mergeRuleId.keyword\":" + jsonString(mergeRuleId) + "}},{\"terms\":{\"processStatus.keyword\":[\"PENDING\",\"PROCESSING\",\"CLOSED\"]}}]}},\"aggs\":{\"agg_by_nameIdentity\":{\"terms\":{\"field\":\"nameIdentity.keyword\",\"size\":1000000}}},\"size\":0}";
        JSONObject result = aggsByQuery(query);
        if (result.containsKey("agg_by_nameIdentity")) {
            JSONObject aggByNameIdentity = result.getJSONObject("agg_by_nameIdentity");
            JSONArray buckets = aggByNameIdentity.getJSONArray("buckets");
            Set<String> incidentNames = Sets.newHashSet();
            for (int i = 0; i < buckets.size(); i++) {
                String key = buckets.getJSONObject(i).getString("key");
                incidentNames.add(key);
            }
            return incidentNames;
        }
        return Sets.newHashSet();
    }

    public List<Incident> getIncidentListByIds(String accountId, List<String> incidentIdList, int pageSize){
        // The ids are matched against the incidentId of child documents of type groupIdentity, and
        // has_child returns the parent incidents of those children. An incident without such a
        // child is not returned even if its own id is listed. Results sort by updatedTime, then
        // createdTime, both descending.
        String query = "{\"query\":{\"has_child\":{\"type\":\"groupIdentity\",\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":"+jsonString(accountId)+"}}},{\"terms\":{\"incidentId.keyword\":[" + incidentIdList.stream().map(e -> jsonString(e)).collect(Collectors.joining(",")) +"]}}]}}}},\"sort\":[{\"updatedTime\":{\"order\":\"desc\"}},{\"createdTime\":{\"order\":\"desc\"}}],\"size\":1000000}";
        List<Incident> incidentList = selectByQuery(query);
        return incidentList;
    }


    public Boolean updateIncidentWorkOrder(String incidentId, String workOrderId) throws IOException {
        // Sends a partial-document update that sets only workOrderId and leaves the incident's
        // other fields unchanged.
        String query = "{\"doc\":{\"workOrderId\":" + jsonString(workOrderId) + "}}";
        return updateIncident(query, incidentId);
    }

    /**
     * @param orderId
     * @return Incident
     * @throws Exception
     * @Description 根据工单id返回事件的数据
     */
    public Incident getIncidentByOrderId(String orderId) throws Exception {
        // Matches workOrderId without the keyword suffix, so the match follows whatever mapping
        // that field has. Size 1 with findByQuery returns a single incident.
        String queryJson = "{\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"term\": {\n" +
                "            \"workOrderId\": " + jsonString(orderId) + "\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"size\": 1 \n" +
                "}";
        log.info("getIncidentByOrderId query : " + queryJson);
        return findByQuery(queryJson);
    }

    /**
     * @param incidentId
     * @return Incident
     * @throws Exception
     * @Description 根据事件id返回事件的数据
     */
    public Incident getIncidentById(String incidentId) throws Exception {
        // Looks up the incident by id alone, in any account; the two-argument overload also
        // requires the account to match.
        String queryJson = "{\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"term\": {\n" +
                "            \"id.keyword\": " + jsonString(incidentId) + "\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"size\": 1 \n" +
                "}";
        log.info("getIncidentById query : " + queryJson);
        return findByQuery(queryJson);
    }

    public Incident getIncidentById(String accountId, String incidentId) throws Exception {
        String queryJson = "{\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"term\": {\n" +
                "            \"accountId.keyword\": " + jsonString(accountId) + "\n" +
                "          }\n" +
                "        },\n" +
                "        {\n" +
                "          \"term\": {\n" +
                "            \"id.keyword\": " + jsonString(incidentId) + "\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"size\": 1 \n" +
                "}";
        log.info("getIncidentById query : " + queryJson);
        return findByQuery(queryJson);
    }

    /**
     * @param accountId
     * @param userId
     * @param query
     * @param queryType
     * @param processStatusList
     * @param levelList
     * @param alertSourceId
     * @param controlled
     * @param incidentRequest
     * @param currentPage
     * @param pageSize
     * @return Page<Incident>
     * @description 过滤查询出事件数据
     */
    public Page<Incident> listIncidents(String accountId, String userId, String query, String queryType, List<String> processStatusList, List<String> levelList, String alertSourceId, String controlled, IncidentRequest incidentRequest, int currentPage, int pageSize) {
        try {
            // Account, process status and level must always match, and each optional part below
            // adds one more must or must_not clause to the same bool. An empty status or level
            // list gives an empty terms clause and therefore an empty page. Results sort by
            // updatedTime descending and are paged from (currentPage - 1) * pageSize. Example:
            // page 2 with size 15 starts at hit 15.
            BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
            TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name() + ".keyword", accountId);
            TermsQueryBuilder processStatusQueryBuilder = new TermsQueryBuilder(IncidentColumn.processStatus.name() + ".keyword", Lists.newArrayList(processStatusList));
            TermsQueryBuilder levelQueryBuilder = new TermsQueryBuilder(IncidentColumn.level.name() + ".keyword", Lists.newArrayList(levelList));
            boolQueryBuilder.must(accountIdQueryBuilder)
                    .must(processStatusQueryBuilder)
                    .must(levelQueryBuilder);
            if (StringUtils.isNotBlank(alertSourceId)) {
                // alertSourceId is a comma-separated list matched against the alertSources field.
                // Pieces are not trimmed, so "a, b" looks for " b" with its leading space.
                List<String> ainS = Arrays.asList(alertSourceId.split(",")).stream().collect(Collectors.toList());
                TermsQueryBuilder alertSourceQueryBuilder = new TermsQueryBuilder(IncidentColumn.alertSources.name() + ".keyword", Lists.newArrayList(ainS));
                boolQueryBuilder.must(alertSourceQueryBuilder);
            }
            // isNoneEmpty with a single argument is true only for non-null, non-empty text. The
            // text must appear as a lowercase substring of either the serial number or the name.
            if (StringUtils.isNoneEmpty(query)) {
                BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
                WildcardQueryBuilder wildcardNameQueryBuilder = new WildcardQueryBuilder(IncidentColumn.incidentNameText.name() + ".keyword", "*" + query.toLowerCase() + "*");
                WildcardQueryBuilder wildcardIdQueryBuilder = new WildcardQueryBuilder(IncidentColumn.seriNum.name() + ".keyword", "*" + query.toLowerCase() + "*");
                boolQueryBuilderInside.should(wildcardIdQueryBuilder)
                        .should(wildcardNameQueryBuilder);
                boolQueryBuilder.must(boolQueryBuilderInside);
            }
            // MY keeps incidents that have a child of type alertGroupId with the caller's userId.
            // ScoreMode.None is used because only the presence of a child matters.
            if (IncidentMenuEnum.MY.name().equals(queryType)) {
                BoolQueryBuilder boolQueryBuilderMy = new BoolQueryBuilder();
                TermQueryBuilder userIdQueryBuilder = new TermQueryBuilder("userId" + ".keyword", userId);
                boolQueryBuilderMy.must(userIdQueryBuilder);
                HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder("alertGroupId", boolQueryBuilderMy, ScoreMode.None);
                boolQueryBuilder.must(hasChildQueryBuilder);
            }
            // FILE keeps incidents last updated at or before the configured end time whose status
            // is anything other than UNRESOLVED.
            if (IncidentMenuEnum.FILE.name().equals(queryType)) {
                long endTime = eventConfiguration.getFildIncidentEndTime();
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("updatedTime").lte(endTime);
                boolQueryBuilder.must(rangeQueryBuilder);
                TermQueryBuilder statusQueryBuilder = new TermQueryBuilder(IncidentColumn.status.name() + ".keyword", IncidentStatusEnum.UNRESOLVED.name());
                boolQueryBuilder.mustNot(statusQueryBuilder);
            }
            // The ciId filter applies unless controlled is empty or contains both true and false.
            // Containing true requires a ciId field. Any other non-empty text, including text that
            // mentions neither word, falls to the else branch and requires ciId to be absent.
            // Example: "true,false" adds nothing.
            if (!StringUtils.isEmpty(controlled) && (!controlled.contains("true") || !controlled.contains("false"))) {
                ExistsQueryBuilder existsQueryBuilder = new ExistsQueryBuilder(IncidentColumn.ciId.name());
                if (controlled.contains("true")) {
                    boolQueryBuilder.must(existsQueryBuilder);
                } else {
                    boolQueryBuilder.mustNot(existsQueryBuilder);
                }
            }
            // Creation and update windows are half-open: the begin value is inclusive and the end
            // value exclusive.
            if (incidentRequest != null) {
                if (incidentRequest.getBeginCreateTime() != null) {
                    boolQueryBuilder.must(QueryBuilders.rangeQuery("createdTime").gte(incidentRequest.getBeginCreateTime()));
                }
                if (incidentRequest.getEndCreateTime() != null) {
                    boolQueryBuilder.must(QueryBuilders.rangeQuery("createdTime").lt(incidentRequest.getEndCreateTime()));
                }
                if (incidentRequest.getBeginUpdateTime() != null) {
                    boolQueryBuilder.must(QueryBuilders.rangeQuery("updatedTime").gte(incidentRequest.getBeginUpdateTime()));
                }
                if (incidentRequest.getEndUpdateTime() != null) {
                    boolQueryBuilder.must(QueryBuilders.rangeQuery("updatedTime").lt(incidentRequest.getEndUpdateTime()));
                }
            }
            JSONObject queryObject = new JSONObject();
            queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
            LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
            sort.put("updatedTime", false);
            List<Map<String, Map<String, String>>> orders = new ArrayList<>();
            if (sort.size() > 0) {
                for (String key : sort.keySet()) {
                    Map<String, String> m = new HashMap<>();
                    m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                    Map<String, Map<String, String>> sortM = new HashMap<>();
                    sortM.put(key, m);
                    orders.add(sortM);
                }
                queryObject.put("sort", orders);
            }
            return selectAllByQueryPage(queryObject.toJSONString(), (currentPage - 1) * pageSize, currentPage, pageSize);
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    public Page<Incident> listIncidents(IncidentQO incidentQO) {
        try {
            // Missing page values default to page 1 and size 10 and are written back into
            // incidentQO, so the caller sees the normalized values.
            int currentPage = incidentQO.getCurrentPage();
            int pageSize = incidentQO.getPageSize();
            currentPage = currentPage > 0 ? currentPage : 1;
            pageSize = pageSize > 0 ? pageSize : 10;
            incidentQO.setCurrentPage(currentPage);
            incidentQO.setPageSize(pageSize);
            BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
            TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name() + ".keyword", incidentQO.getAccountId());


            // The status and level lists are used as given, with no default. structureQueryJson
            // instead defaults the statuses to PENDING and skips an empty level list.
            TermsQueryBuilder processStatusQueryBuilder = new TermsQueryBuilder(IncidentColumn.processStatus.name() + ".keyword", incidentQO.getProcessStatusList());

            TermsQueryBuilder levelQueryBuilder = new TermsQueryBuilder(IncidentColumn.level.name() + ".keyword", incidentQO.getLevelList());


            boolQueryBuilder.must(accountIdQueryBuilder)
                    .must(processStatusQueryBuilder).must(levelQueryBuilder);
            List<String> sourceIdList = incidentQO.getSourceIdList();
            // Sources are matched here on the single sourceId field and on sourceName. The
            // argument-list overload matches a comma list against alertSources instead.
            if (CollectionUtils.isNotEmpty(sourceIdList)) {
                TermsQueryBuilder alertSourceQueryBuilder = new TermsQueryBuilder(IncidentColumn.sourceId.name() + ".keyword", sourceIdList);
                boolQueryBuilder.must(alertSourceQueryBuilder);
            }
            List<String> sourceNameList = incidentQO.getSourceNameList();

            if(CollectionUtils.isNotEmpty(sourceNameList)){
                TermsQueryBuilder sourceNameQueryBuilder = new TermsQueryBuilder(IncidentColumn.sourceName.name() + ".keyword", sourceNameList);
                boolQueryBuilder.must(sourceNameQueryBuilder);

            }
            String query = incidentQO.getQuery();
            if (StringUtils.isNoneEmpty(incidentQO.getQuery())) {
                BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
                WildcardQueryBuilder wildcardNameQueryBuilder = new WildcardQueryBuilder(IncidentColumn.incidentNameText.name() + ".keyword", "*" + query.toLowerCase() + "*");
                WildcardQueryBuilder wildcardIdQueryBuilder = new WildcardQueryBuilder(IncidentColumn.seriNum.name() + ".keyword", "*" + query.toLowerCase() + "*");
                boolQueryBuilderInside.should(wildcardIdQueryBuilder).should(wildcardNameQueryBuilder);
                boolQueryBuilder.must(boolQueryBuilderInside);
            }
            if (IncidentMenuEnum.MY.name().equals(incidentQO.getType())) {
                BoolQueryBuilder boolQueryBuilderMy = new BoolQueryBuilder();
                TermQueryBuilder userIdQueryBuilder = new TermQueryBuilder("userId" + ".keyword", incidentQO.getUserId());
                boolQueryBuilderMy.must(userIdQueryBuilder);
                HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder("alertGroupId", boolQueryBuilderMy, ScoreMode.None);
                boolQueryBuilder.must(hasChildQueryBuilder);
            }
            if (IncidentMenuEnum.FILE.name().equals(incidentQO.getType())) {
                long startTime = eventConfiguration.getFildIncidentEndTime();
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("updatedTime").lte(startTime);
                boolQueryBuilder.must(rangeQueryBuilder);
                TermQueryBuilder statusQueryBuilder = new TermQueryBuilder(IncidentColumn.status.name() + ".keyword", IncidentStatusEnum.UNRESOLVED.name());
                boolQueryBuilder.mustNot(statusQueryBuilder);
            }
            String controlled = incidentQO.getControlled();
            // Same controlled rule as in the other listIncidents overload.
            if (!StringUtils.isEmpty(controlled) && (!controlled.contains("true") || !controlled.contains("false"))) {
                ExistsQueryBuilder existsQueryBuilder = new ExistsQueryBuilder(IncidentColumn.ciId.name());
                if (controlled.contains("true")) {
                    boolQueryBuilder.must(existsQueryBuilder);
                } else {
                    boolQueryBuilder.mustNot(existsQueryBuilder);
                }
            }
            Long startTime = incidentQO.getStartTime();
            Long endTime = incidentQO.getEndTime();
            // Here startTime and endTime bound updatedTime, both inclusive. A null or 0 leaves
            // that bound off.
            if (Objects.nonNull(startTime) && startTime != 0) {
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("updatedTime").gte(startTime);
                boolQueryBuilder.must(rangeQueryBuilder);
            }
            if (Objects.nonNull(endTime) && endTime != 0) {
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("updatedTime").lte(endTime);
                boolQueryBuilder.must(rangeQueryBuilder);
            }

            JSONObject queryObject = new JSONObject();
            queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
            LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
            sort.put(IncidentColumn.updatedTime.name(), false);
            List<Map<String, Map<String, String>>> orders = new ArrayList<>();
            if (sort.size() > 0) {
                for (String key : sort.keySet()) {
                    Map<String, String> m = new HashMap<>();
                    m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                    Map<String, Map<String, String>> sortM = new HashMap<>();
                    sortM.put(key, m);
                    orders.add(sortM);
                }
                queryObject.put("sort", orders);
            }
            return selectAllByQueryPage(queryObject.toJSONString(),
                    (currentPage - 1) * pageSize, currentPage, pageSize);
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Uses the _count endpoint instead of a search and counts documents in this index whose
     * incidentId and accountId match. Parsing and re-serializing the query text does not change
     * its clauses. A response without count yields 0.
     */
    public int countAlertByIncidentId(String accountId, String id) throws IOException {
        String query = "{\"query\": {\"bool\": {\"must\": [{\"term\": {\"incidentId.keyword\": {\"value\": " + jsonString(id) + "}}}," +
                "{\"term\": {\"accountId.keyword\": {\"value\": " + jsonString(accountId) + "}}}]}}}";
        JSONObject jsonObject = JSON.parseObject(query);
        HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        Map params = new HashMap<>();
        Response response = elasticsearchService.getRestClient().performRequest(
                HttpMethod.GET.name(),
                getIndexTypePath() + "_count",
                params,
                entity);
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("countByQuery result {}", responseBody);
        JSONObject object = JSONObject.parseObject(responseBody);
        return object.getIntValue("count");
    }

    /**
     * Counts matching documents created between begin and end, both ends inclusive, across every
     * account. The range sits in filter context, so it takes no part in scoring.
     */
    public int countIncidentsByTime(long begin, long end) throws IOException {
        String query = "{\"query\": {\"bool\": {\"must_not\": [{\"term\": {\"incidentId.keyword\":{\"value\": \"\"}}}" +
                "],\"filter\": [{\"range\": {\"createdTime\": {\"gte\": " + begin + ",\"lte\": " + end + "}}}]}}}";
        JSONObject jsonObject = JSON.parseObject(query);
        HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        Map params = new HashMap<>();
        Response response = elasticsearchService.getRestClient().performRequest(
                HttpMethod.GET.name(),
                getIndexTypePath() + "_count",
                params,
                entity);
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("countByQuery result {}", responseBody);
        JSONObject object = JSONObject.parseObject(responseBody);
        return object.getIntValue("count");
    }


    /**
     * @param userId
     * @param accountId
     * @param level
     * @return List<Incident>
     */
    public List<Incident> listTopTenIncidenty(String userId, String accountId, String level) {
        // Returns at most 10 PENDING incidents of the given level in the account, newest update
        // first. Each must have at least one groupIdentity child and an alertGroupId child for the
        // user.
        String queryJson = "{\n" +
                "    \"query\": {\n" +
                "        \"bool\": {\n" +
                "            \"must\": [\n" +
                "                {\n" +
                "                    \"term\": {\n" +
                "                        \"accountId.keyword\": {\n" +
                "                            \"value\": " + jsonString(accountId) + "\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"term\": {\n" +
                "                        \"level.keyword\": {\n" +
                "                            \"value\": " + jsonString(level) + "\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"term\": {\n" +
                "                        \"processStatus.keyword\": {\n" +
                "                            \"value\": \"PENDING\"\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"has_child\": {\n" +
                "                        \"type\": \"groupIdentity\",\n" +
                "                        \"query\": {\n" +
                "                            \"match_all\": {}\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"has_child\": {\n" +
                "                        \"type\": \"alertGroupId\",\n" +
                "                        \"query\": {\n" +
                "                            \"term\": {\n" +
                "                                \"userId.keyword\": " + jsonString(userId) + "\n" +
                "                            }\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            ]\n" +
                "        }\n" +
                "    },\n" +
                "    \"size\": 10,\n" +
                "    \"sort\": [\n" +
                "        {\n" +
                "            \"updatedTime\": {\n" +
                "                \"order\": \"desc\"\n" +
                "            }\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        List<Incident> incidents = selectByQuery(queryJson);
        return incidents;
    }

    public Map<String, Long> getCurrentIncidentCount(long startTime, long endTime) throws Exception {
        Map<String, Long> resultMap = new HashMap<>();
        // Counts incidents created in [startTime, endTime) per account, across all accounts. The
        // terms aggregation sets no size, so Elasticsearch's default of 10 buckets applies and
        // only the busiest accounts appear. min_doc_count 0 can fill remaining bucket slots with
        // accounts that have no incidents in the window, reported as 0.
        String query = "{\n" +
                "  \"size\": 0,\n" +
                "  \"query\": {\n" +
                "    \"bool\": {\n" +
                "      \"must\": [\n" +
                "        {\n" +
                "          \"range\": {\n" +
                "            \"createdTime\": {\n" +
                "              \"gte\": " + startTime + ",\n" +
                "              \"lt\": " + endTime + "\n" +
                "            }\n" +
                "          }\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  },\n" +
                "  \"aggs\": {\n" +
                "    \"incident_accountId\": {\n" +
                "      \"terms\": {\n" +
                "        \"field\": \"accountId.keyword\",\n" +
                "        \"min_doc_count\": 0\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";
        JSONObject response = aggsByQuery(query);
        // A null aggregation response returns an empty map.
        if (null != response) {
            JSONArray buckets = response.getJSONObject("incident_accountId").getJSONArray("buckets");
            if (!buckets.isEmpty()) {
                buckets.forEach(bucket -> {
                    JSONObject jsonObject = (JSONObject) bucket;
                    resultMap.put(jsonObject.getString("key"), jsonObject.getLongValue("doc_count"));
                });
            }
        }
        return resultMap;
    }

    /**
     * @param accountId
     * @param userId
     * @param begin
     * @param end
     * @return OccurValue统计项的条数
     * @throws Exception
     */
    public List<OccurValue> getIncidentSumWithinSomeDays(String accountId, String userId, long begin, long end) throws Exception {
        // Counts the user's incidents in the account per day of createdTime over [begin, end),
        // newest day first. extended_bounds with min_doc_count 0 makes every day in that span
        // appear, even days with no incidents, so the list has no gaps. The -8h offset moves each
        // day boundary from UTC midnight to 16:00 UTC, which is midnight in a UTC+8 zone.
        String query = "{\n" +
                "    \"query\": {\n" +
                "        \"bool\": {\n" +
                "            \"must\": [\n" +
                "                {\n" +
                "                    \"term\": {\n" +
                "                        \"accountId.keyword\": " + jsonString(accountId) + "\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"has_child\": {\n" +
                "                        \"type\": \"alertGroupId\",\n" +
                "                        \"query\": {\n" +
                "                            \"term\": {\n" +
                "                                \"userId.keyword\": " + jsonString(userId) + "\n" +
                "                            }\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"range\": {\n" +
                "                        \"createdTime\": {\n" +
                "                            \"gte\": " + begin + ",\n" +
                "                            \"lt\": " + end + "\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            ]\n" +
                "        }\n" +
                "    },\n" +
                "    \"aggs\": {\n" +
                "        \"some_day_recent\": {\n" +
                "            \"date_histogram\": {\n" +
                "                \"field\": \"createdTime\",\n" +
                "                \"interval\": \"day\",\n" +
                "                \"min_doc_count\": 0,\n" +
                "                \"order\": {\n" +
                "                    \"_key\": \"desc\"\n" +
                "                },\n" +
                "                \"offset\": \"-8h\",\n" +
                "                \"extended_bounds\": {\n" +
                "                    \"min\": " + begin + ",\n" +
                "                    \"max\":" + end + "\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    },\n" +
                "    \"size\": 0\n" +
                "}";

        JSONObject result = aggsByQuery(query);
        List<OccurValue> occurValueList = Lists.newArrayListWithCapacity(8);
        if (result != null && result.containsKey("some_day_recent")) {
            JSONObject someDayRecent = result.getJSONObject("some_day_recent");
            if (someDayRecent.containsKey("buckets")) {
                JSONArray buckets = someDayRecent.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for (int index = 0; index < buckets.size(); index++) {
                        OccurValue occurValue = new OccurValue();
                        int count = buckets.getJSONObject(index).getIntValue("doc_count");
                        // The bucket key is the start of the day in epoch milliseconds and becomes
                        // the time of the value.
                        long time = buckets.getJSONObject(index).getLongValue("key");
                        occurValue.setTime(time);
                        occurValue.setValue(count);
                        occurValueList.add(occurValue);
                    }
                }
            }
        }


        return occurValueList;
    }

    public TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinSomeDays(String accountId, String userId, long todayBegin, long todayEnd, long yesterdayBegin, long yesterdayEnd) throws Exception {
        // Sums the processing and closed durations, and their counts, for the user's incidents in
        // the account created in [yesterdayBegin, yesterdayEnd). Each range aggregation has a
        // single range starting at 1. Incidents whose duration is 0, negative or missing therefore
        // add to neither the sum nor the count.
        String query = "{\n" +
                "    \"query\": {\n" +
                "        \"bool\": {\n" +
                "            \"must\": [\n" +
                "                {\n" +
                "                    \"has_child\": {\n" +
                "                        \"type\": \"alertGroupId\",\n" +
                "                        \"query\": {\n" +
                "                            \"term\": {\n" +
                "                                \"userId.keyword\": " + jsonString(userId) + "\n" +
                "                            }\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"term\": {\n" +
                "                        \"accountId.keyword\": {\n" +
                "                            \"value\": " + jsonString(accountId) + "\n" +
                "                        }\n" +
                "                    }\n" +
                "                },\n" +
                "                {\n" +
                "                    \"bool\": {\n" +
                "                        \"should\": [\n" +
                "                            {\n" +
                "                                \"range\": {\n" +
                "                                    \"createdTime\": {\n" +
                "                                        \"gte\": " + yesterdayBegin + ",\n" +
                "                                        \"lt\": " + yesterdayEnd + "\n" +
                "                                    }\n" +
                "                                }\n" +
                "                            }\n" +
                "                        ]\n" +
                "                    }\n" +
                "                }\n" +
                "            ]\n" +
                "        }\n" +
                "    },\n" +
                "    \"aggs\": {\n" +
                "        \"processingProcessTime_group\": {\n" +
                "            \"range\": {\n" +
                "                \"field\": \"processingProcessTime\",\n" +
                "                \"ranges\": [\n" +
                "                    {\n" +
                "                        \"from\": 1\n" +
                "                    }\n" +
                "                ]\n" +
                "            },\n" +
                "            \"aggs\": {\n" +
                "                \"processingProcessTime_sum\": {\n" +
                "                    \"sum\": {\n" +
                "                        \"field\": \"processingProcessTime\"\n" +
                "                    }\n" +
                "                },\n" +
                "                \"processingCount_sum\": {\n" +
                "                    \"sum\": {\n" +
                "                        \"field\": \"processingCount\"\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        },\n" +
                "        \"closedProcessTime_group\": {\n" +
                "            \"range\": {\n" +
                "                \"field\": \"closedProcessTime\",\n" +
                "                \"ranges\": [\n" +
                "                    {\n" +
                "                        \"from\": 1\n" +
                "                    }\n" +
                "                ]\n" +
                "            },\n" +
                "            \"aggs\": {\n" +
                "                \"closedProcessTime_sum\": {\n" +
                "                    \"sum\": {\n" +
                "                        \"field\": \"closedProcessTime\"\n" +
                "                    }\n" +
                "                },\n" +
                "                \"closedCount_sum\": {\n" +
                "                    \"sum\": {\n" +
                "                        \"field\": \"closedCount\"\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    },\n" +
                "    \"size\": 0\n" +
                "}";

        JSONObject result = aggsByQuery(query);
        List<ProcessTimeAvg> processTimeAvgList = Lists.newArrayListWithCapacity(3);
        List<ProcessTimeAvg> closedTimeAvgList = Lists.newArrayListWithCapacity(3);
        if (result != null && result.containsKey("processingProcessTime_group")) {
            JSONObject processingProcessTimeGroup = result.getJSONObject("processingProcessTime_group");
            if (processingProcessTimeGroup.containsKey("buckets")) {
                JSONArray buckets = processingProcessTimeGroup.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for (int index1 = 0; index1 < buckets.size(); index1++) {
                        JSONObject oneBucket = buckets.getJSONObject(index1);
                        if (oneBucket.containsKey("processingProcessTime_sum")) {
                            // The bucket's duration sum becomes value, and the matching count sum
                            // becomes time. Example: durations 100, 200 and 300 with counts 1, 1
                            // and 2 give value 600 and time 4. A zero sum adds no entry, and each
                            // aggregation has only one bucket, so each list holds at most one
                            // entry.
                            JSONObject processingProcessTimeAvg = oneBucket.getJSONObject("processingProcessTime_sum");
                            float value = processingProcessTimeAvg.getFloatValue("value");
                            if (Objects.nonNull(value) && value != 0) {
                                ProcessTimeAvg avg = new ProcessTimeAvg();
                                avg.setValue(value);
                                JSONObject processingCount_sum = oneBucket.getJSONObject("processingCount_sum");
                                avg.setTime(processingCount_sum.getLong("value"));
                                processTimeAvgList.add(avg);
                            }
                        }
                    }
                }
            }
        }
        if (result != null && result.containsKey("closedProcessTime_group")) {
            JSONObject processingProcessTimeGroup = result.getJSONObject("closedProcessTime_group");
            if (processingProcessTimeGroup.containsKey("buckets")) {
                JSONArray buckets = processingProcessTimeGroup.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for (int index1 = 0; index1 < buckets.size(); index1++) {
                        JSONObject oneBucket = buckets.getJSONObject(index1);
                        if (oneBucket.containsKey("closedProcessTime_sum")) {
                            JSONObject processingProcessTimeAvg = oneBucket.getJSONObject("closedProcessTime_sum");
                            float value = processingProcessTimeAvg.getFloatValue("value");
                            if (Objects.nonNull(value) && value != 0) {
                                ProcessTimeAvg avg = new ProcessTimeAvg();
                                avg.setValue(value);
                                JSONObject closedCount_sum = oneBucket.getJSONObject("closedCount_sum");
                                avg.setTime(closedCount_sum.getLong("value"));
                                closedTimeAvgList.add(avg);
                            }
                        }
                    }
                }
            }
        }
        return new TwoDaysRecentProcessTimeAvg(processTimeAvgList, closedTimeAvgList);
    }

    /**
     * Collects every incident matching the export filters, with no paging, by draining a scroll in
     * pages of 1000. The filters are the same as in listIncidents with the same arguments:
     * account, MY or FILE, status, level, alertSources comma list, controlled, text, and half-open
     * time windows.
     */
    public List<Incident> listExportIncidents(String accountId, String userId, String type, List<String> levelList, String alertSourceId
            , String controlled, String query, List<String> processStatusList, IncidentRequest incidentRequest) {
        List<Incident> incidentList = Lists.newArrayList();
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        boolQueryBuilder.must(QueryBuilders.termQuery(IncidentColumn.accountId.name() + ".keyword", accountId));

        if (IncidentMenuEnum.MY.name().equals(type)) {
            BoolQueryBuilder boolQueryBuilderMy = new BoolQueryBuilder();
            TermQueryBuilder userIdQueryBuilder = new TermQueryBuilder("userId" + ".keyword", userId);
            boolQueryBuilderMy.must(userIdQueryBuilder);
            HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder("alertGroupId", boolQueryBuilderMy, ScoreMode.None);
            boolQueryBuilder.must(hasChildQueryBuilder);
        }else if(IncidentMenuEnum.FILE.name().equals(type)){
            long startTime = eventConfiguration.getFildIncidentEndTime();
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("updatedTime").lte(startTime);
            boolQueryBuilder.must(rangeQueryBuilder);
            TermQueryBuilder statusQueryBuilder = new TermQueryBuilder(IncidentColumn.status.name()+".keyword", IncidentStatusEnum.UNRESOLVED.name());
            boolQueryBuilder.mustNot(statusQueryBuilder);
        }

        boolQueryBuilder.must(QueryBuilders.termsQuery(IncidentColumn.processStatus.name() + ".keyword", Lists.newArrayList(processStatusList)));

        boolQueryBuilder.must(QueryBuilders.termsQuery(IncidentColumn.level.name() + ".keyword", Lists.newArrayList(levelList)));

        if (StringUtils.isNotBlank(alertSourceId)) {
            List<String> alertSourceIds = new ArrayList<>(Arrays.asList(alertSourceId.split(",")));
            TermsQueryBuilder alertSourceQueryBuilder = new TermsQueryBuilder(IncidentColumn.alertSources.name() + ".keyword", Lists.newArrayList(alertSourceIds));
            boolQueryBuilder.must(alertSourceQueryBuilder);
        }

        // The ciId filter follows the same rule as in listIncidents: both true and false, or empty
        // text, add nothing.
        if (!StringUtils.isEmpty(controlled) && (!controlled.contains("true") || !controlled.contains("false"))) {
            if (controlled.contains("true")) {
                boolQueryBuilder.must(new ExistsQueryBuilder(IncidentColumn.ciId.name()));
            } else {
                boolQueryBuilder.mustNot(new ExistsQueryBuilder(IncidentColumn.ciId.name()));
            }
        }

        if (StringUtils.isNoneEmpty(query)) {
            BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
            WildcardQueryBuilder wildcardNameQueryBuilder = new WildcardQueryBuilder(IncidentColumn.incidentNameText.name() + ".keyword", "*" + query.toLowerCase() + "*");
            WildcardQueryBuilder wildcardIdQueryBuilder = new WildcardQueryBuilder(IncidentColumn.seriNum.name() + ".keyword", "*" + query.toLowerCase() + "*");
            boolQueryBuilderInside.should(wildcardIdQueryBuilder)
                    .should(wildcardNameQueryBuilder);
            boolQueryBuilder.must(boolQueryBuilderInside);
        }

        if (incidentRequest != null) {
            if (incidentRequest.getBeginCreateTime() != null) {
                boolQueryBuilder.must(QueryBuilders.rangeQuery("createdTime").gte(incidentRequest.getBeginCreateTime()));
            }
            if (incidentRequest.getEndCreateTime() != null) {
                boolQueryBuilder.must(QueryBuilders.rangeQuery("createdTime").lt(incidentRequest.getEndCreateTime()));
            }
            if (incidentRequest.getBeginUpdateTime() != null) {
                boolQueryBuilder.must(QueryBuilders.rangeQuery("updatedTime").gte(incidentRequest.getBeginUpdateTime()));
            }
            if (incidentRequest.getEndUpdateTime() != null) {
                boolQueryBuilder.must(QueryBuilders.rangeQuery("updatedTime").lt(incidentRequest.getEndUpdateTime()));
            }
        }
        // The bool builder's toString yields its JSON, so it can be spliced into the hand-written
        // body as it is.
        String queryJson = "{\n" +
                "\"query\": " + boolQueryBuilder + ",\n" +
                "\"sort\": [\n" +
                "    {\n" +
                "      \"updatedTime\": {\n" +
                "        \"order\": \"desc\"\n" +
                "      }\n" +
                "    }\n" +
                "  ],\n" +
                "\"size\": 1000" +
                "\n" +
                "}";
        log.debug("导出事件列表的查询语句为：{}", queryJson.replaceAll("\n", ""));

        // Each round asks for the next page with the most recent scroll id and stops at the first
        // empty page. Every id seen is collected so that stopScroll releases all of them together.
        Set<String> scrollIds = Sets.newHashSet();
        Map scrollResult = startScroll(queryJson, Incident.class);
        String scrollId = "" + scrollResult.get("scrollId");
        scrollIds.add(scrollId);
        List<Incident> returnIncidents = (List) scrollResult.get("result");
        while (returnIncidents.size() > 0) {
            incidentList.addAll(returnIncidents);
            scrollResult = continueScroll(scrollId, Incident.class);
            scrollId = "" + scrollResult.get("scrollId");
            scrollIds.add(scrollId);
            returnIncidents = (List<Incident>) scrollResult.get("result");
        }
        stopScroll(scrollIds);
        returnIncidents.clear();

        return incidentList;
    }

    /**
     * 分页对事件数据查询
     *
     * @param incidentQO
     * @return
     */
    public Page<Incident> pageIncident(IncidentQO incidentQO) {
        try {
            // When no sort direction was requested, createdTime is set to 2, which
            // structureQueryJson maps to descending, so pages default to newest-created first. The
            // setter changes the caller's incidentQO.
            if (incidentQO.getOrderCreateTime() == 0 && incidentQO.getOrderUpdatetime() == 0 && incidentQO.getOrderAlarmNum() == 0) {
                incidentQO.setOrderCreateTime(2);
            }
            String queryJson = structureQueryJson(incidentQO);
            int currentPage = incidentQO.getCurrentPage();
            int pageSize = incidentQO.getPageSize();

            // Example: page 4 with size 25 starts at hit 75.
            return selectAllByQueryPage(queryJson, (incidentQO.getCurrentPage() - 1) * pageSize, currentPage, pageSize);
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * 条件查询总数
     *
     * @param incidentQO
     * @return
     */
    public Long countIncident(IncidentQO incidentQO) {
        // The three order fields are reset to 0 on the caller's object, so the body gets no sort
        // and carries only the query. A later pageIncident with the same object then falls back to
        // createdTime descending.
        incidentQO.setOrderAlarmNum(0);
        incidentQO.setOrderCreateTime(0);
        incidentQO.setOrderUpdatetime(0);
        String queryJson = structureQueryJson(incidentQO);
        return (long) countByQuery(queryJson);
    }

    private String structureQueryJson(IncidentQO incidentQO) {
        // Builds the complete search body for pageIncident, countIncident and listIncident from an
        // IncidentQO. Every condition is a must or must_not on one bool query, so all supplied
        // filters must hold together. When the status list is empty, PENDING is written into
        // incidentQO as the default, and callers see that change afterwards.
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name() + ".keyword", incidentQO.getAccountId());
        boolQueryBuilder.must(accountIdQueryBuilder);
        //处理状态 默认查未处理
        if (CollectionUtils.isEmpty(incidentQO.getProcessStatusList())) {
            incidentQO.setProcessStatusList(new ArrayList<>(Arrays.asList(IncidentProcessStatusEnum.PENDING.name())));
        }
        TermsQueryBuilder processStatusQueryBuilder = new TermsQueryBuilder(IncidentColumn.processStatus.name() + ".keyword", incidentQO.getProcessStatusList());
        boolQueryBuilder.must(processStatusQueryBuilder);
        //事件级别
        if (CollectionUtils.isNotEmpty(incidentQO.getLevelList())) {
            TermsQueryBuilder levelQueryBuilder = new TermsQueryBuilder(IncidentColumn.level.name() + ".keyword", incidentQO.getLevelList());
            boolQueryBuilder.must(levelQueryBuilder);
        }
        //根据接入源ID查询
        if (CollectionUtils.isNotEmpty(incidentQO.getSourceIdList())) {
            TermsQueryBuilder alertSourceQueryBuilder = new TermsQueryBuilder(IncidentColumn.sourceId.name() + ".keyword", incidentQO.getSourceIdList());
            boolQueryBuilder.must(alertSourceQueryBuilder);
        }
        //根据接入源name
        if (CollectionUtils.isNotEmpty(incidentQO.getSourceNameList())) {
            TermsQueryBuilder sourceNameQueryBuilder = new TermsQueryBuilder(IncidentColumn.sourceName.name() + ".keyword", incidentQO.getSourceNameList());
            boolQueryBuilder.must(sourceNameQueryBuilder);

        }
        //事件ID or 名称
        String query = incidentQO.getQuery();
        if (StringUtils.isNoneEmpty(incidentQO.getQuery())) {
            BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
            WildcardQueryBuilder wildcardNameQueryBuilder = new WildcardQueryBuilder(IncidentColumn.incidentNameText.name() + ".keyword", "*" + query.toLowerCase() + "*");
            WildcardQueryBuilder wildcardIdQueryBuilder = new WildcardQueryBuilder(IncidentColumn.seriNum.name() + ".keyword", "*" + query.toLowerCase() + "*");
            boolQueryBuilderInside.should(wildcardIdQueryBuilder).should(wildcardNameQueryBuilder);
            boolQueryBuilder.must(boolQueryBuilderInside);
        }
        //处理人
        String assignees = incidentQO.getAssignees();
        if (StringUtils.isNotEmpty(assignees)) {
            // StringUtils.join with separate arguments concatenates them with no separator, so the
            // path is user.keyword.name on the alertGroupId children. The assignee text is matched
            // as a substring and is not lowercased.
            WildcardQueryBuilder wildcardQueryBuilder = new WildcardQueryBuilder(StringUtils.join(IncidentColumn.user.name() + ".keyword", ".", IncidentColumn.name.name()), "*" + assignees + "*");
            HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder(IncidentColumn.alertGroupId.name(), wildcardQueryBuilder, ScoreMode.None);
            boolQueryBuilder.must(hasChildQueryBuilder);
        }
        //我的事件
        if (IncidentMenuEnum.MY.name().equals(incidentQO.getType())) {
            BoolQueryBuilder boolQueryBuilderMy = new BoolQueryBuilder();
            TermQueryBuilder userIdQueryBuilder = new TermQueryBuilder(IncidentColumn.userId.name() + ".keyword", incidentQO.getUserId());
            boolQueryBuilderMy.must(userIdQueryBuilder);
            HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder(IncidentColumn.alertGroupId.name(), boolQueryBuilderMy, ScoreMode.None);
            boolQueryBuilder.must(hasChildQueryBuilder);
        }
        //历史事件
        if (IncidentMenuEnum.FILE.name().equals(incidentQO.getType())) {
            long startTime = eventConfiguration.getFildIncidentEndTime();
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(IncidentColumn.updatedTime.name()).lte(startTime);
            boolQueryBuilder.must(rangeQueryBuilder);
            TermQueryBuilder statusQueryBuilder = new TermQueryBuilder(IncidentColumn.status.name()+".keyword", IncidentStatusEnum.UNRESOLVED.name());
            boolQueryBuilder.mustNot(statusQueryBuilder);
        }
        //是否受控
        String controlled = incidentQO.getControlled();
        // Same controlled rule as in listIncidents: empty text or text containing both words adds
        // nothing, text containing true requires ciId, and anything else requires it to be absent.
        if (!StringUtils.isEmpty(controlled) && (!controlled.contains(Boolean.toString(true)) || !controlled.contains(Boolean.toString(false)))) {
            ExistsQueryBuilder existsQueryBuilder = new ExistsQueryBuilder(IncidentColumn.ciId.name());
            if (controlled.contains(Boolean.toString(true))) {
                boolQueryBuilder.must(existsQueryBuilder);
            } else {
                boolQueryBuilder.mustNot(existsQueryBuilder);
            }
        }
        //条件筛选创建时间段
        Long startTime = incidentQO.getStartTime();
        Long endTime = incidentQO.getEndTime();
        // Unlike listIncidents(IncidentQO), startTime and endTime here bound createdTime, both
        // inclusive. The separate startUpdatedTime and endUpdatedTime bound updatedTime.
        if (Objects.nonNull(startTime) && startTime != 0) {
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(IncidentColumn.createdTime.name()).gte(startTime);//gte
            boolQueryBuilder.must(rangeQueryBuilder);
        }
        if (Objects.nonNull(endTime) && endTime != 0) {
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(IncidentColumn.createdTime.name()).lte(endTime);
            boolQueryBuilder.must(rangeQueryBuilder);
        }
        // A value of 1 requires the field to equal 1. Any other non-null value excludes only
        // documents equal to 1, so documents without the field still pass. Null leaves the filter
        // off.
        if(incidentQO.getIsSilencedOnTriggerAlert() != null){
            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(IncidentColumn.isSilencedOnTriggerAlert.name(),1);
            if(incidentQO.getIsSilencedOnTriggerAlert()==1){
                boolQueryBuilder.must(termQueryBuilder);
            }else{
                boolQueryBuilder.mustNot(termQueryBuilder);
            }
        }
        if(CollectionUtils.isNotEmpty(incidentQO.getMergeRuleIdList())){
            TermsQueryBuilder sourceNameQueryBuilder = new TermsQueryBuilder(IncidentColumn.mergeRuleId.name() + ".keyword", incidentQO.getMergeRuleIdList());
            boolQueryBuilder.must(sourceNameQueryBuilder);
        }


        //开始更新时间
        Long startUpdatedTime = incidentQO.getStartUpdatedTime();
        //结束更新时间
        Long endUpdatedTime = incidentQO.getEndUpdatedTime();
        if (Objects.nonNull(startUpdatedTime) && startUpdatedTime != 0) {
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(IncidentColumn.updatedTime.name()).gte(startUpdatedTime);//gte
            boolQueryBuilder.must(rangeQueryBuilder);
        }
        if (Objects.nonNull(endUpdatedTime) && endUpdatedTime != 0) {
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(IncidentColumn.updatedTime.name()).lte(endUpdatedTime);
            boolQueryBuilder.must(rangeQueryBuilder);
        }

        //自定义查询自定义字段
        Map<String, String> customColumn = incidentQO.getCustomColumn();
        if (customColumn != null) {
            customColumn.forEach((k, v) -> {
                // Each custom column adds two must clauses on the tag fields: a tag name equal to
                // k, and a tag value containing v. String.join(v, "*", "*") uses v as the
                // separator between the two asterisks, which gives *v*; v is not lowercased.
                TermQueryBuilder tagNameQueryBuilder = new TermQueryBuilder("incidentName.tags.tagName.keyword",k);
                WildcardQueryBuilder tagValueWildcardQueryBuilder = new WildcardQueryBuilder("incidentName.tags.tagValue.keyword",String.join(v,"*","*"));
                boolQueryBuilder.must(tagNameQueryBuilder).must(tagValueWildcardQueryBuilder);
            });
        }
        //查询cis
        Map<String, List<RuleQo>> modelColumn = incidentQO.getModelColumn();

        // For each model id, adds a has_child clause on children of type ci: their modelId must
        // match and their nested ci entries must satisfy every rule. Each rule is its own nested
        // query, so different rules may be met by different ci entries of the same child. Within
        // one rule, the name and value conditions must hold in a single entry.
        if (modelColumn != null && modelColumn.size() > 0) {
            Set<String> modelIdSet = modelColumn.keySet();
            modelIdSet.forEach(modelId -> {
                //1.modelId过滤
                BoolQueryBuilder childBoolQueryBuilder = new BoolQueryBuilder();
                TermQueryBuilder modelTermQueryBuilder = new TermQueryBuilder(IncidentColumn.modelId.name(), modelId);
                childBoolQueryBuilder.must(modelTermQueryBuilder);
                // 2.nested ci 过滤
                List<RuleQo> ruleQos = modelColumn.get(modelId);
                ruleQos.forEach(ruleQo -> {
                    BoolQueryBuilder inNestedQueryBuilder = new BoolQueryBuilder();
                    // The rule is told to test ci.attrValue before calcExpress builds its clauses;
                    // this changes the RuleQo held in the caller's map. A true key puts the built
                    // clause under must and a false key under must_not. The attribute-name term is
                    // added inside the same loop, once per entry.
                    ruleQo.setFieldValue("ci.attrValue");
                    Map<Boolean, org.elasticsearch.index.query.QueryBuilder> booleanObjectMap = ruleQo.calcExpress();
                    booleanObjectMap.forEach((k, v) -> {
                        if (k) {
                            inNestedQueryBuilder.must(v);
                        } else {
                            inNestedQueryBuilder.mustNot(v);
                        }
                        TermQueryBuilder nameTerm = new TermQueryBuilder("ci.attrName", ruleQo.getKey());
                        inNestedQueryBuilder.must(nameTerm);
                    });
                    NestedQueryBuilder nestedQueryBuilder = new NestedQueryBuilder(IncidentColumn.ci.name(), inNestedQueryBuilder, ScoreMode.None);

                    childBoolQueryBuilder.must(nestedQueryBuilder);
                });
                HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder(IncidentColumn.ci.name(), childBoolQueryBuilder, ScoreMode.None);
                boolQueryBuilder.must(hasChildQueryBuilder);
            });
        }
        //3.设置筛选条件
        JSONObject queryObject = new JSONObject();
        queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        //设置排序
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        // Sort keys keep insertion order: alertCount, then createdTime, then updatedTime, so alert
        // count is the primary sort when it is set. A value of 1 means ascending, any other
        // non-zero value descending, and 0 leaves the field out. Example: orderAlarmNum 2 with
        // orderUpdatetime 1 sorts by alertCount descending, then updatedTime ascending.
        if (incidentQO.getOrderAlarmNum() != 0) {
            boolean order = incidentQO.getOrderAlarmNum() == 1 ? true : false;
            sort.put(IncidentColumn.alertCount.name(), order);
        }
        if (incidentQO.getOrderCreateTime() != 0) {
            boolean order = incidentQO.getOrderCreateTime() == 1 ? true : false;
            sort.put(IncidentColumn.createdTime.name(), order);
        }
        if (incidentQO.getOrderUpdatetime() != 0) {
            boolean order = incidentQO.getOrderUpdatetime() == 1 ? true : false;
            sort.put(IncidentColumn.updatedTime.name(), order);
        }
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        if (sort.size() > 0) {
            sort.keySet().forEach(key -> {
                Map<String, String> m = new HashMap<>();
                m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String, Map<String, String>> sortM = new HashMap<>();
                sortM.put(key, m);
                orders.add(sortM);
            });
            queryObject.put("sort", orders);
        }
        return queryObject.toJSONString();
    }

    /**
     * Returns every incident matching structureQueryJson's filters by draining a scroll, using the
     * same loop as listExportIncidents. The PENDING status default applies here too. The body sets
     * no size, so the batch size of each scroll page is not fixed by this method.
     */
    public List<Incident> listIncident(IncidentQO incidentQO){
        List<Incident> incidentList = Lists.newArrayList();
        String queryJson = structureQueryJson(incidentQO);
        Set<String> scrollIds = Sets.newHashSet();
        Map scrollResult = startScroll(queryJson, Incident.class);
        String scrollId = "" + scrollResult.get("scrollId");
        scrollIds.add(scrollId);
        List<Incident> returnIncidents = (List) scrollResult.get("result");
        while (returnIncidents.size() > 0) {
            incidentList.addAll(returnIncidents);
            scrollResult = continueScroll(scrollId, Incident.class);
            scrollId = "" + scrollResult.get("scrollId");
            scrollIds.add(scrollId);
            returnIncidents = (List<Incident>) scrollResult.get("result");
        }
        stopScroll(scrollIds);
        returnIncidents.clear();
        return incidentList;
    }
}
