/*
 * Answers incident counts from an Elasticsearch incident index, scoped to an account and
 * optionally to a user through child documents of type alertGroupId. countIncidentsByTimeAndUser
 * builds its query with the Elasticsearch query builders and sends it to the count endpoint. The
 * two seven-day methods assemble query JSON by string concatenation and run it through the
 * inherited aggsByQueryForGet. They then turn term-aggregation buckets into an
 * IncidentDistribution that holds display labels and counts under matching keys. init points the
 * inherited index and type fields at the incident entry of ESIndex once the bean is built.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentDistribution;

import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.client.Response;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.join.query.HasChildQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class OverviewDao extends RestBaseDAO<Incident> implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(OverviewDao.class);

    /**
     * Suffix appended to field names so each term filter targets the keyword subfield of that
     * field.
     */
    private static final String KEYWORD = ".keyword";

    /**
     * Spring runs this once after creating and injecting the bean, so the inherited indexName and
     * type fields are set before any query method is called.
     */
    @PostConstruct
    private void init() {
        this.indexName = ESIndex.INCIDENT.getIndexName();
        this.type = ESIndex.INCIDENT.getType();
    }

    /**
     * 转义JSON字符串值中的反斜杠和双引号
     */
    private static String escapeJson(String value) {
        // Null passes through, and the string concatenation at the call sites then renders it as
        // the text null between the surrounding quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added for each quote. Example: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * 根据userId和时间区间统计事件个数
     *
     * @param accountId 账号id
     * @param begin     时间区间起始点
     * @param end       时间区间截至点
     * @param userId    用户id
     * @return 根据userId和时间区间统计事件个数
     */
    public Object countIncidentsByTimeAndUser(String accountId, long begin, long end, String userId, String processStatus) throws IOException {
        // All filters are ANDed in one bool must: an exact accountId, createdTime from begin to
        // end inclusive (gte/lte), and optionally a user and a process status.
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

        TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(KEYWORD), accountId);
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("createdTime").gte(begin).lte(end);
        boolQueryBuilder.must(accountIdQueryBuilder).must(rangeQueryBuilder);

        // A null or empty userId skips the user filter, so every incident in the account and
        // window is counted.
        if (StringUtils.isNotEmpty(userId)) {
            BoolQueryBuilder boolQueryBuilderMy = new BoolQueryBuilder();
            TermQueryBuilder userIdQueryBuilder = new TermQueryBuilder("userId".concat(KEYWORD), userId);
            boolQueryBuilderMy.must(userIdQueryBuilder);

            // has_child with ScoreMode.None keeps an incident only if at least one of its
            // alertGroupId child documents has this userId; no scoring is needed because only a
            // count is returned.
            HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder("alertGroupId", boolQueryBuilderMy, ScoreMode.None);
            boolQueryBuilder.must(hasChildQueryBuilder);
        }

        // As with userId, a null or empty processStatus leaves the status unfiltered.
        if (StringUtils.isNotEmpty(processStatus)) {
            TermQueryBuilder processStatusQueryBuilder = new TermQueryBuilder(IncidentColumn.processStatus.name().concat(KEYWORD), processStatus);
            boolQueryBuilder.must(processStatusQueryBuilder);
        }

        JSONObject queryObject = new JSONObject();
        // The builder's toString output is parsed back into JSON so it can be nested under a
        // top-level query key, which is the body shape the _count endpoint expects.
        queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        log.info("queryStr:{}", queryObject.toJSONString());
        HttpEntity entity = new NStringEntity(queryObject.toJSONString(), ContentType.APPLICATION_JSON);
        Map params = new HashMap();
        // GET with a JSON body to the index/type path plus _count, with an empty parameter map and
        // no extra headers; a non-2xx reply makes the low-level client throw instead of returning.
        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath() + "_count", params, entity, new Header[0]);
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("countByQuery result {}", responseBody);
        JSONObject object = JSONObject.parseObject(responseBody);
        // The count comes back boxed through the Object return type; fastjson's getIntValue yields
        // 0 when the count key is absent.
        return object.getIntValue("count");
    }

    /**
     * Counts incidents created since local midnight six days ago and splits them into pending,
     * processing and a remainder labelled resolved. Two searches run with the same filters: one
     * aggregates by processStatus, and the other is read only for its hit total.
     */
    public IncidentDistribution getIncidentSevenDayDistributionForProcessStatus(String accountId, String userId) throws Exception {
        IncidentDistribution incidentSumVO = new IncidentDistribution();


        // fieldMap maps each list key to its display label, and list below reuses the same three
        // keys for the counts.
        HashMap<String, Object> fieldMap = new HashMap<String, Object>();

        fieldMap.put("unHandler", "待处理");
        fieldMap.put("unResolved", "处理中");
        fieldMap.put("resolved", "已解决");

        incidentSumVO.setFieldMap(fieldMap);

        // Local midnight, in the server's default zone, six days before today, so the window
        // covers today plus the six days before it. Formatting to yyyy-MM-dd and parsing back
        // gives the same LocalDate, and the result is in epoch milliseconds for comparison with
        // createdTime.
        long time = LocalDateTime.of(LocalDate.parse(LocalDate.now().minusDays(6).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0))
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
        // Filled only when the response has aggregations; otherwise the distribution is returned
        // with its labels and an empty count map.
        HashMap<String, Object> list = new HashMap<String, Object>();


        // The must array is left open here and closed only after the optional user clause is
        // appended. Ids go through escapeJson so that a quote or backslash in them cannot end the
        // JSON string early.
        String queryProcessStatus = "{\"query\":" +
                "{\"bool\":" +
                "{\"must\":[" +
                "{\"term\":{\"accountId.keyword\":" + "\"" + escapeJson(accountId) + "\"" + "}}," +
                "{\"range\":{\"createdTime\":{\"gte\":" + time + "}}}";


        // The user clause is added as one more must element, with its leading comma, only when
        // userId is non-empty. It has the same has_child meaning as in
        // countIncidentsByTimeAndUser.
        if (StringUtils.isNotEmpty(userId)) {


            queryProcessStatus = queryProcessStatus + ",\n" +
                    "        {\n" +
                    "          \"has_child\": {\n" +
                    "            \"type\": \"alertGroupId\",\n" +
                    "            \"query\": {\"bool\": {\"must\": [\n" +
                    "                {\n" +
                    "                \"term\": {\n" +
                    "                  \"userId.keyword\": " + "\"" + escapeJson(userId) + "\"" + "\n" +
                    "                }\n" +
                    "              }\n" +
                    "            ]}}\n" +
                    "          }\n" +
                    "        }";


        }


        // Closes must, bool and query, then requests a terms aggregation on processStatus.
        // min_doc_count 0 keeps statuses with no matches as zero buckets, and size 0 leaves out
        // the hit documents.
        queryProcessStatus = queryProcessStatus + "]}}," +
                "\"aggs\":{" +
                "\"incident_processstatus\":{" +
                "\"terms\":{\"field\":\"processStatus.keyword\",\"min_doc_count\":0}" +
                "}" +
                "}," +
                "\"size\":0}";

        // The returned object is read below for its aggregations section.
        JSONObject incidentsJS = aggsByQueryForGet(queryProcessStatus);

        // Same filters in a different order inside must, which does not change the matches. This
        // query has no aggregation and is used only for its hit total.
        String queryAllIncident = "{\"query\":{\"bool\":" +
                "{\"must\":[" +
                "{\"term\":{\"accountId.keyword\":" + "\"" + escapeJson(accountId) + "\"" + "}}";


        if (StringUtils.isNotEmpty(userId)) {


            queryAllIncident = queryAllIncident + ",\n" +
                    "        {\n" +
                    "          \"has_child\": {\n" +
                    "            \"type\": \"alertGroupId\",\n" +
                    "            \"query\": {\"bool\": {\"must\": [\n" +
                    "                {\n" +
                    "                \"term\": {\n" +
                    "                  \"userId.keyword\": " + "\"" + escapeJson(userId) + "\"" + "\n" +
                    "                }\n" +
                    "              }\n" +
                    "            ]}}\n" +
                    "          }\n" +
                    "        }";


        }


        queryAllIncident = queryAllIncident + "," +
                "{\"range\":{" +
                "\"createdTime\":{\"gte\":" + time + "}}}" +
                "]}}" +
                "," +
                "\"size\":0}";

        JSONObject allIncidentsJS = aggsByQueryForGet(queryAllIncident);

        int totalCount = 0;
        // totalCount stays 0 when the response has no hits section.
        if (allIncidentsJS.containsKey("hits")) {

            totalCount = allIncidentsJS.getJSONObject("hits").getInteger("total");

        }

        if (incidentsJS.containsKey("aggregations")) {


            // Holds one bucket per distinct processStatus value, each with its doc_count.
            JSONArray processStausBuckets = incidentsJS.getJSONObject("aggregations").getJSONObject("incident_processstatus").getJSONArray("buckets");

            int pendingCount = 0;
            int processingCount = 0;
            // Keys other than PENDING and PROCESSING are ignored, and a status with no bucket
            // keeps its count at 0.
            for (int k = 0; k < processStausBuckets.size(); k++) {
                JSONObject bucket = processStausBuckets.getJSONObject(k);
                if (bucket.getString("key").equals(IncidentProcessStatusEnum.PENDING.name())) {
                    pendingCount = bucket.getInteger("doc_count");
                }
                if (bucket.getString("key").equals(IncidentProcessStatusEnum.PROCESSING.name())) {
                    processingCount = bucket.getInteger("doc_count");
                }
            }

            list.put("unHandler", pendingCount);
            list.put("unResolved", processingCount);


            // Resolved is derived rather than counted: it is every matching incident that is
            // neither pending nor processing. Example: total 10, pending 3, processing 2 gives
            // resolved 5, including any other status values.
            list.put("resolved", totalCount - pendingCount - processingCount);

        }

        incidentSumVO.setList(list);
        return incidentSumVO;
    }

    /**
     * Counts incidents in the same seven-day window by level, for disaster, high, average and
     * warning. A single aggregation query is enough here because no remainder is derived.
     */
    public IncidentDistribution getIncidentSevenDayDistributionForLevel(String accountId, String userId) throws Exception {
        IncidentDistribution incidentSumVO = new IncidentDistribution();


        HashMap<String, Object> fieldMap = new HashMap<String, Object>();

        fieldMap.put("disaster", "灾难");
        fieldMap.put("high", "严重");
        fieldMap.put("average", "一般严重");

        fieldMap.put("warning", "警告");
        incidentSumVO.setFieldMap(fieldMap);

        // Same window start as the status distribution: local midnight six days before today.
        long time = LocalDateTime.of(LocalDate.parse(LocalDate.now().minusDays(6).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0))
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
        HashMap<String, Object> list = new HashMap<String, Object>();


        String queryLevel = "{\"query\":" +
                "{\"bool\":" +
                "{\"must\":[" +
                "{\"term\":{\"accountId.keyword\":" + "\"" + escapeJson(accountId) + "\"" + "}}," +
                "{\"range\":{\"createdTime\":{\"gte\":" + time + "}}}";


        if (StringUtils.isNotEmpty(userId)) {


            queryLevel = queryLevel + ",\n" +
                    "        {\n" +
                    "          \"has_child\": {\n" +
                    "            \"type\": \"alertGroupId\",\n" +
                    "            \"query\": {\"bool\": {\"must\": [\n" +
                    "                {\n" +
                    "                \"term\": {\n" +
                    "                  \"userId.keyword\": " + "\"" + escapeJson(userId) + "\"" + "\n" +
                    "                }\n" +
                    "              }\n" +
                    "            ]}}\n" +
                    "          }\n" +
                    "        }";


        }


        // Terms aggregation over level.keyword, again with min_doc_count 0 and size 0 so that only
        // buckets are returned.
        queryLevel = queryLevel + "]}}," +
                "\"aggs\":{" +
                "\"incident_level\":{" +
                "\"terms\":{\"field\":\"level.keyword\",\"min_doc_count\":0}" +
                "}" +
                "}," +
                "\"size\":0}";

        JSONObject incidentsJS = aggsByQueryForGet(queryLevel);


        // Without aggregations the list stays empty, while fieldMap is still set.
        if (incidentsJS.containsKey("aggregations")) {


            JSONArray levelBuckets = incidentsJS.getJSONObject("aggregations").getJSONObject("incident_level").getJSONArray("buckets");

            int disasterCount = 0;
            int highCount = 0;
            int averageCount = 0;
            int warningCount = 0;
            // Each bucket key is compared with the uppercased enum constant name. Levels outside
            // the four, and levels with no bucket, add nothing, so those counts stay 0.
            for (int k = 0; k < levelBuckets.size(); k++) {
                JSONObject bucket = levelBuckets.getJSONObject(k);
                if (bucket.getString("key").equals(SeverityLevelEnum.DISASTER.name().toUpperCase())) {
                    disasterCount = bucket.getInteger("doc_count");
                }

                if (bucket.getString("key").equals(SeverityLevelEnum.HIGH.name().toUpperCase())) {
                    highCount = bucket.getInteger("doc_count");
                }

                if (bucket.getString("key").equals(SeverityLevelEnum.AVERAGE.name().toUpperCase())) {
                    averageCount = bucket.getInteger("doc_count");
                }

                if (bucket.getString("key").equals(SeverityLevelEnum.WARNING.name().toUpperCase())) {
                    warningCount = bucket.getInteger("doc_count");
                }
            }

            // The keys match the fieldMap keys, so a caller can pair each count with its label.
            list.put("disaster", disasterCount);
            list.put("high", highCount);
            list.put("average", averageCount);
            list.put("warning", warningCount);

        }

        incidentSumVO.setList(list);
        return incidentSumVO;
    }
}
