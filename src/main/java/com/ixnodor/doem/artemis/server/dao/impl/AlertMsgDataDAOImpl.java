/*
 * Reads and writes alert messages in the single Elasticsearch index and type given by
 * ESIndex.ALERT_MSG, serving storage, lookups, counts, timelines and field discovery. Many reads
 * are hand-built JSON strings with string values passed through quote; they are sent through
 * inherited helpers such as findMapByQuery, aggsByQuery, search, count and the scroll trio
 * startScroll, continueScroll and stopScroll. The scroll-based timeline methods walk every page of
 * a timestamp-sorted search and group results by md5value. Unless allDataPoint is set, they keep
 * only the points where the level changes. getFieldSet runs one search per alert source on a
 * static thread pool shared by all instances and keeps the field names that every source reports.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.QueryBuilder;
import com.ixnodor.doem.artemis.server.dto.AlertMsgQueueDto;
import com.ixnodor.doem.artemis.server.po.AlertSourceReceiveTime;
import com.ixnodor.doem.artemis.server.po.AlertTimelineDetail;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.LastMsgAndMsgCount;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.util.DateUtil;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.util.Strings;
import org.elasticsearch.client.Response;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * Registered as the primary AlertMsgDataDAO bean and refresh-scoped, so a configuration refresh
 * rebuilds it and re-reads allDataPoint.
 */
@Repository
@Primary
@RefreshScope
public class AlertMsgDataDAOImpl extends RestBaseDAOImpl<BaseEntity> implements AlertMsgDataDAO {

    private static final Logger log = LoggerFactory.getLogger(AlertMsgDataDAOImpl.class);

    /**
     * Index name and type are resolved once, when the class loads, and most requests in this class
     * target this pair.
     */
    private static final String INDEXNAME = ESIndex.ALERT_MSG.getIndexName();

    private static final String INDEXTYPE = ESIndex.ALERT_MSG.getType();

    /**
     * When true, timeLineAlertMsgDataByAlerts returns every message in range rather than only
     * level-change points. It defaults to false when the property is absent.
     */
    @Value("${incident.timeLine.allDataPoint:false}")
    private boolean allDataPoint;

    /**
     * Stores the injected query creator in the queryCreator field inherited from RestBaseDAOImpl.
     */
    @Autowired
    public AlertMsgDataDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    /**
     * Delegates to the inherited saveMap and returns true whenever that call completes without
     * throwing.
     */
    @Override
    public boolean saveAlertMsgData(final Map<String, Object> message) throws Exception {
        saveMap(INDEXNAME, INDEXTYPE, message, false);
        return true;
    }

    /**
     * Indexes a batch through the _bulk endpoint in one request. Each message contributes an index
     * action line carrying its id as _id when it has one, followed by its source line.
     */
    @Override
    public boolean saveAllAlertMsgData(List<AlertMsgQueueDto> messageList) throws Exception {
        // A single action object is reused for every message, and only its _id entry changes from
        // one iteration to the next.
        JSONObject indexJson = QueryBuilder.generateBulkObject(INDEXNAME, INDEXTYPE);
        StringBuilder bulkInsertJson = new StringBuilder();

        for (AlertMsgQueueDto alertMsgQueueDto : messageList) {
            Map<String, Object> object = alertMsgQueueDto.getMsg();
            alertMsgQueueDto.getAction();

            Object id = object.get("id");

            // The else branch is needed. Without the remove, a message lacking an id would carry
            // the previous message's _id and overwrite that document instead of getting a
            // generated id.
            if (id != null) {
                JSONObject index = (JSONObject) indexJson.get("index");
                index.put("_id", id);
                indexJson.put("index", index);
            } else {
                ((JSONObject) indexJson.get("index")).remove("_id");
            }
            // The body alternates action and source lines, each ending in a newline. For example,
            // two messages produce four lines.
            bulkInsertJson.append(indexJson.toJSONString() + "\n");
            bulkInsertJson.append(JSONObject.toJSON(object) + "\n");
        }
        bulkInsertJson.append("\n");

        log.debug("save alert msg entities {}", bulkInsertJson);
        log.info("save alert msg entities size: {}", messageList.size());

        HttpEntity entity = new NStringEntity(bulkInsertJson.toString(), ContentType.APPLICATION_JSON);
        // Per-item results in the bulk response are not examined. True is returned whenever
        // performRequest completes without throwing.
        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), "_bulk",
                new HashMap<>(), entity);
        log.info("save alert msg response:{}", response.toString());
        return true;
    }

    /**
     * Partially updates the document whose _id is the message's id field by posting {"doc":
     * message} to the _update endpoint. It returns false when the id is empty or the response
     * status is anything other than 200.
     */
    @Override
    public boolean updateAlertMsgData(final Map<String, Object> message) throws IOException {
        JSONObject jo = new JSONObject();
        jo.put("doc", message);
        // WriteMapNullValue keeps null entries in the serialized doc, so a null value in message
        // sets that field to null instead of leaving it untouched.
        String entityJson = JSON.toJSONString(jo, SerializerFeature.WriteMapNullValue);
        log.debug("updateAlertMsgData:{}", entityJson);
        HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
        // The id must be a String or the cast throws. A null or empty id returns false here,
        // before any request is sent.
        String id = (String) message.get("id");
        if (StringUtils.isEmpty(id)) {
            log.error("message id is empty");
            return false;
        }
        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(),
                getIndexTypePath(INDEXNAME, INDEXTYPE) + id + "/_update", new HashMap<>(), entity);
        log.debug("updateAlertMsgData code : {} , body : {}", response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
        if (response.getStatusLine().getStatusCode() == 200) {
            return true;
        }
        return false;
    }

    /**
     * Builds "/index/type/" with a trailing slash so that an id and action can be appended
     * directly, for example "/idx/t/" + "42" + "/_update".
     */
    private String getIndexTypePath(String indexName, String type) {
        return "/" + indexName + "/" + type + "/";
    }

    /**
     * Turns any value into an escaped JSON string literal of its String.valueOf form, quotes
     * included. For example, ab"c becomes "ab\"c", and null becomes the quoted text null. Most raw
     * query strings below insert string values through it.
     */
    private static String quote(Object value) {
        return JSON.toJSONString(String.valueOf(value));
    }


    /**
     * Finds one message by exact term match on both accountid.keyword and id.keyword. Any
     * exception is printed and the method returns null.
     */
    @Override
    public Map getAlertMsgDataById(final String accountId, final String id) {
        HashMap map = null;
        String keyword = ".keyword";
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountid" + keyword + "\":"
                + quote(accountId) + "}},{\"term\":{\"id" + keyword + "\":"
                + quote(id) + "}}]}}}";
        try {
            map = findMapByQuery(INDEXNAME, INDEXTYPE, query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same exact lookup on id.keyword alone, with no account restriction. Exceptions are printed
     * and yield null.
     */
    @Override
    public Map<String, Object> getAlertMsgDataById(final String id) {
        HashMap map = null;
        String keyword = ".keyword";
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"id" + keyword + "\":"
                + quote(id) + "}}]}}}";
        try {
            map = findMapByQuery(INDEXNAME, INDEXTYPE, query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Counts messages whose md5value is any of groupIdentities and whose timestamp falls between
     * startTime and endTime. It builds QueryCondition objects rather than a raw string and passes
     * them to the inherited count.
     */
    @Override
    public Long getAlertMsgDataCount(List<String> groupIdentities, long startTime, long endTime) throws Exception {
        QueryCondition termsCondition = new QueryCondition(AlertMsgDataColumnEnum.md5value.name(), groupIdentities, "must", "terms", true);
        QueryCondition rangeCondition = new QueryCondition(AlertMsgDataColumnEnum.timestamp.name(), Long.valueOf(startTime), Long.valueOf(endTime), "must", "range");
        List<QueryCondition> queryConditions = Lists.newArrayList(termsCondition, rangeCondition);
        return count(INDEXNAME, INDEXTYPE, queryConditions);
    }

    /**
     * Finds the first and latest createtime for one alert source, using min and max
     * sub-aggregations under a terms bucket on alertsourceid.keyword. Because the query already
     * restricts results to that source, at most one bucket comes back.
     */
    @Override
    public AlertSourceReceiveTime getReceiveMessageTime(String id) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{")
                .append("\"_source\":[\"timestamp\"],")
                .append("\"query\":{")
                .append("\"bool\":{")
                .append("\"must\":{")
                .append("\"term\":{")
                .append("\"alertsourceid.keyword\":").append(quote(id))
                .append("}")
                .append("}")
                .append("}")
                .append("},")
                .append("\"aggs\":{")
                .append("\"receiveMessage\":{")//自定义名字
                .append("\"terms\":{")
                .append("\"field\":\"alertsourceid.keyword\"")//字段名
                .append("},")
                .append("\"aggs\":{")
                .append("\"lastTime\":{")//最后一次接受消息时间
                .append("\"max\":{\"field\":\"createtime\"}")
                .append("},")
                .append("\"firstTime\":{")//第一次接受消息时间
                .append("\"min\":{\"field\":\"createtime\"}")
                .append("}")
                .append("}")
                .append("}")
                .append("}")
                .append("}");
        JSONObject response = aggsByQuery(INDEXNAME, INDEXTYPE, stringBuilder.toString());
        // With a null response or no bucket, the method falls through and returns an empty
        // AlertSourceReceiveTime.
        if (null != response) {
            JSONArray buckets = response.getJSONObject("receiveMessage").getJSONArray("buckets");
            if (!buckets.isEmpty()) {
                JSONObject result = buckets.getJSONObject(0);
                // The values come from the min and max aggregations. For example, messages created
                // at 100, 250 and 180 give a first time of 100 and a recent time of 250.
                Long firstReceiveTime = result.getJSONObject("firstTime").getLong("value");
                Long recentlyReceiveTime = result.getJSONObject("lastTime").getLong("value");
                return new AlertSourceReceiveTime(firstReceiveTime, recentlyReceiveTime);
            }
        }
        return new AlertSourceReceiveTime();
    }

    /**
     * Returns, for each md5value in groupIdentities, its newest message within startTime..endTime
     * (both inclusive) together with its message count, all in one search. Identities with no
     * messages in range get no entry, and an empty list returns an empty map without any request.
     */
    @Override
    public Map<String, LastMsgAndMsgCount> getLastMsgInAlerts(List<String> groupIdentities, Long startTime, Long endTime) throws Exception {
        // Values are quoted and joined for the terms array. For example, [a, b] becomes "a","b".
        String groupIdentitiesStr = String.join(",", groupIdentities.parallelStream().map(s -> quote(s)).collect(Collectors.toList()));
        Map<String, LastMsgAndMsgCount> map = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(groupIdentities)) {
            // The terms aggregation creates one bucket per md5value, up to 10000. Its top_hits of
            // size 1, sorted by timestamp and then createtime descending, picks the newest message
            // and strips the identifying fields from its source.
            String queryString = "{\"size\":0," +
                    "\"query\":{" +
                    "\"bool\":{" +
                    "\"must\":[" +
                    "{\"terms\":{" +
                    "\"md5value\":[" + groupIdentitiesStr + "]" +
                    "}" +
                    "}," +
                    "{\"range\":{" +
                    "\"timestamp\":{" +
                    "\"gte\":" + startTime + "," +
                    "\"lte\":" + endTime +
                    "}" +
                    "}" +
                    "}" +
                    "]" +
                    "}" +
                    "}," +
                    "\"aggs\":{" +
                    "\"md5value_terms\":{" +
                    "\"terms\":{" +
                    "\"field\":\"md5value\"," +
                    "\"size\":10000" +
                    "}," +
                    "\"aggs\":{" +
                    "\"result_hit\":{" +
                    "\"top_hits\":{" +
                    "\"_source\":{" +
                    "\"excludes\":[" +
                    "\"id\"," +
                    "\"md5value\"," +
                    "\"createtime\"," +
                    "\"alertsourceid\"," +
                    "\"incidentid\"," +
                    "\"accountid\"" +
                    "]" +
                    "}," +
                    "\"sort\":[" +
                    "{\"timestamp\":{\"order\":\"desc\"}}," +
                    "{\"createtime\":{\"order\":\"desc\"}}" +
                    "]," +
                    "\"size\":1" +
                    "}" +
                    "}" +
                    "}" +
                    "}" +
                    "}}";
            JSONObject response = aggsByQuery(INDEXNAME, INDEXTYPE, queryString);
            if (null != response) {
                JSONArray buckets = response.getJSONObject("md5value_terms").getJSONArray("buckets");
                if (!buckets.isEmpty()) {
                    for (Object jsonObject : buckets) {
                        JSONObject bucket = JSON.parseObject(JSON.toJSONString(jsonObject));
                        String key = bucket.getString("key");
                        // A terms bucket exists only for values that have documents, so its
                        // top_hits list always has an element at index 0.
                        JSONObject result = bucket.getJSONObject("result_hit").getJSONObject("hits").getJSONArray("hits").getJSONObject(0).getJSONObject("_source");
                        Map<String, Object> lastMsg = JSONObject.parseObject(result.toJSONString(), new TypeReference<Map<String, Object>>() {
                        });
                        // The total inside top_hits counts every document in the bucket, not only
                        // the one returned, so it serves as the message count.
                        Integer total = bucket.getJSONObject("result_hit").getJSONObject("hits").getIntValue("total");
                        map.put(key, new LastMsgAndMsgCount(lastMsg, total));
                    }
                }
            }
        }
        return map;
    }

    /**
     * groupIdentities is placed into the terms array without quoting, so the caller must pass
     * already-quoted, comma-separated values such as "a","b". An empty string returns null without
     * a request.
     */
    @Override
    public Map<String, Object> getLastMsgInAlert(String groupIdentities, Long startTime, Long endTime) throws Exception {
        Map<String, LastMsgAndMsgCount> map = Maps.newHashMap();
        if (StringUtils.isNotEmpty(groupIdentities)) {
            String queryString = "{\"size\":0," +
                    "\"query\":{" +
                    "\"bool\":{" +
                    "\"must\":[" +
                    "{\"terms\":{" +
                    "\"md5value\":[" + groupIdentities + "]" +
                    "}" +
                    "}," +
                    "{\"range\":{" +
                    "\"timestamp\":{" +
                    "\"gte\":" + startTime + "," +
                    "\"lte\":" + endTime +
                    "}" +
                    "}" +
                    "}" +
                    "]" +
                    "}" +
                    "}," +
                    "\"aggs\":{" +
                    "\"md5value_terms\":{" +
                    "\"terms\":{" +
                    "\"field\":\"md5value\"," +
                    "\"size\":10000" +
                    "}," +
                    "\"aggs\":{" +
                    "\"result_hit\":{" +
                    "\"top_hits\":{" +
                    "\"_source\":{" +
                    "\"excludes\":[" +
                    "\"id\"," +
                    "\"md5value\"," +
                    "\"createtime\"," +
                    "\"alertsourceid\"," +
                    "\"incidentid\"," +
                    "\"accountid\"" +
                    "]" +
                    "}," +
                    "\"sort\":[" +
                    "{\"timestamp\":{\"order\":\"desc\"}}," +
                    "{\"createtime\":{\"order\":\"desc\"}}" +
                    "]," +
                    "\"size\":1" +
                    "}" +
                    "}" +
                    "}" +
                    "}" +
                    "}}";
            // Terms buckets are ordered by document count by default. With several identities, the
            // result is therefore the newest message of the identity that has the most messages in
            // range.
            JSONObject response = aggsByQuery(INDEXNAME, INDEXTYPE, queryString);
            if (null != response) {
                JSONArray buckets = response.getJSONObject("md5value_terms").getJSONArray("buckets");
                if (!buckets.isEmpty()) {
                    for (Object jsonObject : buckets) {
                        JSONObject bucket = JSON.parseObject(JSON.toJSONString(jsonObject));
                        JSONObject result = bucket.getJSONObject("result_hit").getJSONObject("hits").getJSONArray("hits").getJSONObject(0).getJSONObject("_source");
                        Map<String, Object> lastMsg = JSONObject.parseObject(result.toJSONString(), new TypeReference<Map<String, Object>>() {
                        });
                        // Returning from inside the loop means any later buckets are never read.
                        // Null is returned when there is no response or no bucket.
                        return lastMsg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches, for each md5value, up to its 100 most recently created messages, with no time
     * restriction. It returns them as AlertTimelineDetail lists keyed by md5value and ordered
     * newest first.
     */
    @Override
    public Map<String, List<AlertTimelineDetail>> getAlertTimeLineDetails(List<String> groupIdentities) throws Exception {
        String groupIdentitiesStr = String.join(",", groupIdentities.parallelStream().map(s -> quote(s)).collect(Collectors.toList()));
        // The bucket count equals the number of identities, so each one can get its own bucket.
        // Identities with no messages get no entry in the returned map.
        String queryStr = "{\"size\":0," +
                "\"query\":{" + "\"terms\":{" + "\"md5value.keyword\":" + "[" +
                groupIdentitiesStr + "]" + "}" + "}," +
                "\"aggs\":{" + "\"md5value_terms\":{" +
                "\"terms\":{" +
                "\"field\":\"md5value\"," +
                "\"size\": " + groupIdentities.size() + "}," +
                "\"aggs\":{" +
                "\"result_hit\":{" +
                "\"top_hits\":{" +
                "\"size\":" + 100 + "," +
                "\"sort\":[{\"createtime\":\"desc\"}]," +
                "\"_source\":{" +
                "\"includes\":[" +
                "\"id\"," +
                "\"createtime\"," +
                "\"level\",\"md5value\"" + "]}}}}}}}";
        JSONObject response = aggsByQuery(INDEXNAME, INDEXTYPE, queryStr);
        Map<String, List<AlertTimelineDetail>> map = Maps.newHashMap();
        if (null != response) {
            JSONArray buckets = response.getJSONObject("md5value_terms").getJSONArray("buckets");
            if (!buckets.isEmpty()) {
                for (Object jsonObject : buckets) {
                    JSONObject bucket = JSON.parseObject(JSON.toJSONString(jsonObject));
                    String key = bucket.getString("key");
                    List<AlertTimelineDetail> alertTimelineDetailList = Lists.newArrayList();
                    JSONArray jsonArray = bucket.getJSONObject("result_hit").getJSONObject("hits").getJSONArray("hits");
                    for (Object hit : jsonArray) {
                        JSONObject detail = JSON.parseObject(JSON.toJSONString(hit)).getJSONObject("_source");
                        // All four fields must be present in _source, or toString throws
                        // NullPointerException. createtime must be numeric text for
                        // Long.parseLong, and level is upper-cased, so warn becomes WARN.
                        AlertTimelineDetail alertTimelineDetail = new AlertTimelineDetail(detail.get("id").toString()
                                , Long.parseLong(detail.get("createtime").toString())
                                , detail.get("level").toString().toUpperCase()
                                , detail.get("md5value").toString());
                        alertTimelineDetail.setId(detail.get("id").toString());
                        alertTimelineDetailList.add(alertTimelineDetail);
                    }
                    map.put(key, alertTimelineDetailList);
                }
            }
        }
        return map;
    }

    /**
     * Collects every message of the given identities whose timestamp lies in startTime..endTime,
     * oldest first, by scrolling until a page comes back empty. Only id, timestamp, level and
     * md5value are loaded for each message.
     */
    @Override
    public List<AlertTimelineDetail> listAlertMsgDataByAlerts(List<String> groupIdenties, long startTime, long endTime) {
        String groupStr = String.join(",", groupIdenties.stream().map(s -> quote(s)).collect(Collectors.toList()));
        String query = "{\"_source\": [\"id\",\"timestamp\",\"level\",\"md5value\"],\"query\":{\"bool\":{\"must\":[{\"terms\":{\"md5value.keyword\":[" + groupStr + "]}},{\"range\":{\"timestamp\":{\"gte\":" + startTime + ",\"lte\":" + endTime + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"asc\"}}]}";
        Map scrollResult = startScroll(INDEXNAME, INDEXTYPE, query, AlertTimelineDetail.class);
        Set<String> scrollIds = Sets.newHashSet();
        // Each scroll call returns the id used for the next call. Every id seen is collected so
        // that all of them are handed to stopScroll together at the end.
        String scrollId = "" + scrollResult.get("scrollId");
        scrollIds.add(scrollId);
        List<AlertTimelineDetail> msgDataList = Lists.newArrayList();
        List<AlertTimelineDetail> result = JSON.parseArray(JSON.toJSONString(scrollResult.get("result")), AlertTimelineDetail.class);

        while (CollectionUtils.isNotEmpty(result)) {
            msgDataList.addAll(result);
            scrollResult = continueScroll(scrollId, AlertTimelineDetail.class);
            scrollId = "" + scrollResult.get("scrollId");
            scrollIds.add(scrollId);
            result = JSON.parseArray(JSON.toJSONString(scrollResult.get("result")), AlertTimelineDetail.class);
        }
        stopScroll(scrollIds);
        // By this point result is the empty page that ended the loop.
        result.clear();
        return msgDataList;
    }

    /**
     * Scrolls through all messages of the identities in startTime..endTime in ascending timestamp
     * order. For each identity it keeps only the messages whose level differs from the message
     * before it within the same page. The kept points accumulate per identity across pages.
     */
    @Override
    public Map<String, List<AlertTimelineDetail>> mapAlertMsgDataByAlerts(List<String> groupIdenties, long startTime, long endTime) {
        String groupStr = String.join(",", groupIdenties.stream().map(s -> quote(s)).collect(Collectors.toList()));
        String query = "{\"_source\": [\"id\",\"timestamp\",\"level\",\"md5value\"],\"query\":{\"bool\":{\"must\":[{\"terms\":{\"md5value.keyword\":[" + groupStr + "]}},{\"range\":{\"timestamp\":{\"gte\":" + startTime + ",\"lte\":" + endTime + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"asc\"}}]}";
        Map scrollResult = startScroll(INDEXNAME, INDEXTYPE, query, AlertTimelineDetail.class);
        Set<String> scrollIds = Sets.newHashSet();
        String scrollId = "" + scrollResult.get("scrollId");
        scrollIds.add(scrollId);
        Map<String, List<AlertTimelineDetail>> msgDataMap = Maps.newHashMap();
        List<AlertTimelineDetail> result = JSON.parseArray(JSON.toJSONString(scrollResult.get("result")), AlertTimelineDetail.class);

        while (CollectionUtils.isNotEmpty(result)) {
            for (String groupIdenty : groupIdenties) {
                // Matching uses contains, so an identity that is a substring of another message's
                // md5value also collects that message.
                List<AlertTimelineDetail> alertTimelineDetailList = result.stream().filter(s -> s.getMd5value().contains(groupIdenty)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(alertTimelineDetailList)) {
                    continue;
                }
                // level restarts empty for every identity on every page, so the first message of
                // each page is always kept, even when its level equals the last point kept from
                // the previous page.
                String level = "";
                List<AlertTimelineDetail> alertTimelineDetailListThis = new ArrayList<>();
                for (AlertTimelineDetail atd : alertTimelineDetailList) {
                    String thisLevel = atd.getLevel();
                    // The comparison ignores case. For example, a page with levels WARN, warn,
                    // CRITICAL, OK keeps WARN, CRITICAL and OK.
                    if (!thisLevel.equalsIgnoreCase(level)) {
                        alertTimelineDetailListThis.add(atd);
                    }
                    level = thisLevel;
                }
                // Each page's points are appended to the identity's stored list, so the list stays
                // in ascending timestamp order across pages.
                List<AlertTimelineDetail> alertTimelineDetails = msgDataMap.get(groupIdenty);
                if (CollectionUtils.isEmpty(alertTimelineDetails)) {
                    alertTimelineDetails = alertTimelineDetailListThis;
                } else {
                    alertTimelineDetails.addAll(alertTimelineDetailListThis);
                }
                msgDataMap.put(groupIdenty, alertTimelineDetails);
            }
            scrollResult = continueScroll(scrollId, AlertTimelineDetail.class);
            scrollId = "" + scrollResult.get("scrollId");
            scrollIds.add(scrollId);
            result = JSON.parseArray(JSON.toJSONString(scrollResult.get("result")), AlertTimelineDetail.class);
        }
        stopScroll(scrollIds);
        return msgDataMap;
    }

    /**
     * Builds a per-identity timeline from all messages in startTime..endTime, read by scroll in
     * ascending timestamp order. With allDataPoint it returns every matching message. Otherwise it
     * keeps level-change points across page boundaries and finally appends the last message when
     * it is not already the last point.
     */
    @Override
    public Map<String, List<AlertTimelineDetail>> timeLineAlertMsgDataByAlerts(List<String> groupIdenties, long startTime, long endTime) {
        String groupStr = String.join(",", groupIdenties.stream().map(s -> quote(s)).collect(Collectors.toList()));
        String query = "{\"_source\": [\"id\",\"timestamp\",\"level\",\"md5value\"],\"query\":{\"bool\":{\"must\":[{\"terms\":{\"md5value\":[" + groupStr + "]}},{\"range\":{\"timestamp\":{\"gte\":" + startTime + ",\"lte\":" + endTime + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"asc\"}}]}";

        Map scrollResult = startScroll(INDEXNAME, INDEXTYPE, query, AlertTimelineDetail.class);
        Set<String> scrollIds = Sets.newHashSet();
        String scrollId = "" + scrollResult.get("scrollId");
        scrollIds.add(scrollId);
        Map<String, List<AlertTimelineDetail>> msgDataMap = Maps.newHashMap();
        Map<String, AlertTimelineDetail> lastMsgInAlert = Maps.newHashMap();
        List<AlertTimelineDetail> result = JSON.parseArray(JSON.toJSONString(scrollResult.get("result")), AlertTimelineDetail.class);

        while (CollectionUtils.isNotEmpty(result)) {
            for (String groupIdenty : groupIdenties) {
                List<AlertTimelineDetail> alertTimelineDetailList = result.stream().filter(s -> s.getMd5value().contains(groupIdenty)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(alertTimelineDetailList)) {
                    continue;
                }
                List<AlertTimelineDetail> alertTimelineDetailListThis = new ArrayList<>();
                // With allDataPoint, lastMsgInAlert stays empty and the closing step below is
                // skipped.
                if (allDataPoint) {
                    alertTimelineDetailListThis.addAll(alertTimelineDetailList);
                } else {
                    // Seeding level from the last point already kept for this identity lets change
                    // detection continue across pages. A repeated level at the start of a new page
                    // is therefore dropped.
                    String level = "";
                    List<AlertTimelineDetail> alertTimelineList = msgDataMap.get(groupIdenty);
                    if (CollectionUtils.isNotEmpty(alertTimelineList)) {
                        AlertTimelineDetail detail = alertTimelineList.get(alertTimelineList.size() - 1);
                        level = detail.getLevel();
                    }

                    for (AlertTimelineDetail atd : alertTimelineDetailList) {
                        String thisLevel = atd.getLevel();
                        if (!thisLevel.equalsIgnoreCase(level)) {
                            alertTimelineDetailListThis.add(atd);
                        }
                        level = thisLevel;
                        // Records the latest message seen for the identity, whether or not it was
                        // kept. Because pages arrive in ascending timestamp order, after the loop
                        // it holds the last message in range.
                        lastMsgInAlert.put(groupIdenty, atd);
                    }
                }
                List<AlertTimelineDetail> alertTimelineDetails = msgDataMap.get(groupIdenty);
                if (CollectionUtils.isEmpty(alertTimelineDetails)) {
                    alertTimelineDetails = alertTimelineDetailListThis;
                } else {
                    alertTimelineDetails.addAll(alertTimelineDetailListThis);
                }
                msgDataMap.put(groupIdenty, alertTimelineDetails);
            }
            scrollResult = continueScroll(scrollId, AlertTimelineDetail.class);
            scrollId = "" + scrollResult.get("scrollId");
            scrollIds.add(scrollId);
            result = JSON.parseArray(JSON.toJSONString(scrollResult.get("result")), AlertTimelineDetail.class);
        }
        // In change-point mode, the final message is appended when its timestamp differs from the
        // last kept point, so the line reaches the end of the data. For example, WARN@10, WARN@20,
        // WARN@30 keeps only WARN@10, then WARN@30 is appended, giving points at 10 and 30.
        if (!allDataPoint) {
            for (Map.Entry<String, List<AlertTimelineDetail>> timeLimeEntry : msgDataMap.entrySet()) {
                String groupId = timeLimeEntry.getKey();
                List<AlertTimelineDetail> timeLineList = timeLimeEntry.getValue();
                if (CollectionUtils.isNotEmpty(timeLineList)) {
                    // lastDataInTimeLine：在incident中，指定ime line最后一个点的AlertTimelineDetail;
                    AlertTimelineDetail lastDataInTimeLine = lastMsgInAlert.get(groupId);
                    long lastDataTs = lastDataInTimeLine.getTimestamp();
                    // lastDataInTimeLineList：在timeLineList中,指定最后一个点的AlertTimelineDetail
                    AlertTimelineDetail lastDataInTimeLineList = timeLineList.get(timeLineList.size() - 1);
                    long lastDataInListTs = lastDataInTimeLineList.getTimestamp();
                    if (lastDataTs != lastDataInListTs) {
                        timeLineList.add(lastDataInTimeLine);
                    }
                }
                // Replacing the value of an existing key is not a structural change, so the
                // entry-set iteration continues normally.
                msgDataMap.put(groupId, timeLineList);
            }
        }
        stopScroll(scrollIds);
        return msgDataMap;
    }

    /**
     * Finds successive level-change points for one identity with one size-1 search per point. Each
     * search returns the earliest message after startTime whose level differs from the current
     * one, and that message then becomes the new start. For example, WARN@10, WARN@20, CRIT@30,
     * OK@40 yields WARN@10, CRIT@30 and OK@40, and a fourth search finds nothing and stops.
     */
    @Override
    public List<AlertTimelineDetail> listChangePointAlertMsgDataByAlerts(String groupIdenties, long startTime, long endTime, String level) {
        List<AlertTimelineDetail> msgDataList = Lists.newArrayList();
        while (true) {
            String query = "";
            if (StringUtils.isBlank(level)) {
                // gt rather than gte skips a message at exactly startTime, which stops the next
                // iteration from finding the same point again. Any other message sharing that
                // timestamp is skipped as well.
                query = "{\"_source\": [\"id\",\"timestamp\",\"level\",\"md5value\"],\"size\" : 1, \"query\":{\"bool\":{\"must\":[{\"query_string\":{\"default_field\": \"md5value\",\"query\":" + quote(groupIdenties)
                        + "}},{\"range\":{\"timestamp\":{\"gt\":" + startTime + ",\"lte\":" + endTime + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"asc\"}},{\"createtime\":{\"order\":\"desc\"}}]}";
            } else {
                // must_not on level.keyword is an exact term match, so a level that differs only
                // in case still counts as a change. Sorting by createtime descending picks the
                // most recently created message when several share the earliest timestamp.
                query = "{\"_source\": [\"id\",\"timestamp\",\"level\",\"md5value\"],\"size\" : 1, \"query\":{\"bool\":{\"must_not\":{\"term\":{\"level.keyword\":" + quote(level) + "}}, \"must\":[{\"query_string\":{\"default_field\": \"md5value\",\"query\":" + quote(groupIdenties)
                        + "}},{\"range\":{\"timestamp\":{\"gt\":" + startTime + ",\"lte\":" + endTime + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"asc\"}},{\"createtime\":{\"order\":\"desc\"}}]}";
            }
            log.info("get change point data:" + query);
            try {

                // With no exception, n change points cost n + 1 searches, because the loop ends
                // only when a search returns nothing.
                HashMap map = findMapByQuery(INDEXNAME, INDEXTYPE, query);
                if (map == null || map.size() <= 0) {
                    break;
                }
                AlertTimelineDetail alertTimeLineDetail = JSON.parseObject(JSON.toJSONString(map), AlertTimelineDetail.class);
                msgDataList.add(alertTimeLineDetail);

                // Advancing startTime and level to the found point restricts the next search to
                // later messages with a different level.
                startTime = alertTimeLineDetail.getTimestamp();
                level = alertTimeLineDetail.getLevel();
            } catch (Exception e) {
                // An exception ends the search, and the points found before it are still
                // returned.
                log.error(ExceptionUtils.getStackTrace(e));
                break;
            }
        }

        return msgDataList;
    }

    /**
     * Returns the message of the identity whose timestamp equals startTime exactly, preferring the
     * most recently created when several share it. It returns null when nothing matches or when
     * the search throws.
     */
    @Override
    public AlertTimelineDetail getFirstAlertMsgData(String groupIdenties, long startTime) {
        try {
            String query = "{\"_source\":[\"id\",\"timestamp\",\"level\",\"md5value\"],\"size\":1,\"query\":{\"bool\":{\"must\":[{\"query_string\":{\"default_field\": \"md5value\",\"query\":" + quote(groupIdenties)
                    + "}},{\"term\":{\"timestamp\":{\"value\":\"" + startTime + "\"}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"asc\"}},{\"createtime\":{\"order\":\"desc\"}}]}";
            log.info("get first data:" + query);
            HashMap map = findMapByQuery(INDEXNAME, INDEXTYPE, query);
            if (map == null || map.size() <= 0) {
                return null;
            }
            return JSON.parseObject(JSON.toJSONString(map), AlertTimelineDetail.class);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Returns one page of raw messages for an identity within startTime..endTime, newest first. An
     * empty groupIdentity drops the md5value condition, so all messages in the window are listed.
     */
    @Override
    public Page<Map> listRawEventdataByAlert(String groupIdentity, long startTime, long endTime, int currentPage, int pageSize) throws Exception {
        Page<Map> rawEventDataPage = new Page<>((long) currentPage, (long) pageSize);
        List<QueryCondition> queryConditions = Lists.newArrayList();
        QueryCondition rangeCondition = new QueryCondition("timestamp", Long.valueOf(startTime), Long.valueOf(endTime), "must", "range");
        queryConditions.add(rangeCondition);
        if (Strings.isNotEmpty(groupIdentity)) {
            QueryCondition termCondition = new QueryCondition(AlertMsgDataColumnEnum.md5value.name(), groupIdentity, "must", "term", true);
            queryConditions.add(termCondition);
        }

        // The total comes from a separate count request with the same conditions, so it covers
        // every match and not only this page.
        long count = count(INDEXNAME, INDEXTYPE, queryConditions);
        // 页码从1开始
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, which makes timestamp the primary sort key and
        // createtime the tie-breaker.
        sort.put(AlertMsgDataColumnEnum.timestamp.name(), false);
        sort.put(AlertMsgDataColumnEnum.createtime.name(), false);
        // The offset is (currentPage - 1) * pageSize. For example, page 3 with a size of 20 starts
        // at offset 40.
        List<Map> list = search(INDEXNAME, INDEXTYPE, queryConditions, sort, ((currentPage - 1) * pageSize), pageSize, Map.class);
        // peek mutates each map in place, stripping createtime and md5value before the page is
        // returned.
        list = list.stream().peek(s -> {
            s.remove(AlertMsgDataColumnEnum.createtime.name());
            s.remove(AlertMsgDataColumnEnum.md5value.name());
        }).collect(Collectors.toList());
        rawEventDataPage.setList(list, count);
        return rawEventDataPage;
    }

    /**
     * Same paging, sorting and field stripping as listRawEventdataByAlert. The difference is that
     * groupIdentity is matched as a wildcard pattern, so * and ? in it match any run of characters
     * or a single character of md5value.
     */
    @Override
    public Page<Map> listRawEventdataByAlertForJH(String groupIdentity, long startTime, long endTime, int currentPage, int pageSize) throws Exception {
        Page<Map> rawEventDataPage = new Page<>((long) currentPage, (long) pageSize);
        List<QueryCondition> queryConditions = Lists.newArrayList();
        QueryCondition rangeCondition = new QueryCondition("timestamp", Long.valueOf(startTime), Long.valueOf(endTime), "must", "range");
        queryConditions.add(rangeCondition);
        if (Strings.isNotEmpty(groupIdentity)) {
            QueryCondition termCondition = new QueryCondition(AlertMsgDataColumnEnum.md5value.name(), groupIdentity, "must", "wildcard", true);
            queryConditions.add(termCondition);
        }
        long count = count(INDEXNAME, INDEXTYPE, queryConditions);
        // 页码从1开始
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(AlertMsgDataColumnEnum.timestamp.name(), false);
        sort.put(AlertMsgDataColumnEnum.createtime.name(), false);
        List<Map> list = search(INDEXNAME, INDEXTYPE, queryConditions, sort, ((currentPage - 1) * pageSize), pageSize, Map.class);
        list = list.stream().peek(s -> {
            s.remove(AlertMsgDataColumnEnum.createtime.name());
            s.remove(AlertMsgDataColumnEnum.md5value.name());
        }).collect(Collectors.toList());
        rawEventDataPage.setList(list, count);
        return rawEventDataPage;
    }

    /**
     * Returns the distinct md5value.keyword values among one account's messages whose timestamp
     * lies in startTime..endTime. It uses a terms aggregation with no hits.
     */
    @Override
    public Set<String> getAlertMsgGroupIdentities(String accountId, long startTime, long endTime) {
        Set<String> result = new HashSet<>();
        try {
            BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
            TermQueryBuilder termsQueryBuilder = QueryBuilders.termQuery("accountid.keyword", accountId);
            boolQueryBuilder.must(termsQueryBuilder);
            // The builders render themselves as JSON through toString, which is parsed back so it
            // can be embedded in the fastjson request object.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("timestamp").gte(startTime).lte(endTime);
            boolQueryBuilder.must(rangeQueryBuilder);

            JSONObject termsJson = new JSONObject();
            termsJson.put("field", "md5value.keyword");
            // At most 10000 distinct identities come back, because the aggregation returns no more
            // buckets than this size.
            termsJson.put("size", 10000);

            JSONObject nameJson = new JSONObject();
            nameJson.put("terms", termsJson);

            JSONObject aggsJson = new JSONObject();
            aggsJson.put("NAME", nameJson);

            JSONObject searchJson = new JSONObject();
            searchJson.put("query", JSON.parseObject(boolQueryBuilder.toString()));
            searchJson.put("size", 0);
            searchJson.put("aggs", aggsJson);
            log.info("getAlertMsgGroupIdentities query:{}", searchJson.toJSONString());
            JSONObject queryResult = aggsByQuery(INDEXNAME, INDEXTYPE, searchJson.toJSONString());
            if (queryResult != null && !queryResult.isEmpty()) {
                JSONArray jsonArray = queryResult.getJSONObject("NAME")
                        .getJSONArray("buckets");
                for (int i = 0; i < jsonArray.size(); i++) {
                    result.add(jsonArray.getJSONObject(i).getString("key"));
                }
            }
        } catch (Exception e) {
            // On failure, the identities collected before the exception, possibly none, are
            // returned instead of rethrowing.
            log.error("getAlertMsgGroupIdentities fail!!", e);
            return result;
        }
        log.info("getAlertMsgGroupIdentities result:{}", JSON.toJSON(result));
        return result;
    }

    /**
     * Returns the newest message, by timestamp, among the given identities whose level.keyword
     * equals level exactly and whose timestamp lies in the inclusive range. Null is returned when
     * the search throws.
     */
    @Override
    public Map getLatestAlertMsgWithSameLevelAsIncident(Set<String> groupIdentities, long firstFirstDataTimestamp, long lastDataTimestamp, String level) {
        String query = null;
        try {
            String groupIdentitiesStr = String.join(",", groupIdentities.stream().map(s -> quote(s)).collect(Collectors.toList()));
            query = "{\"size\":1,\"query\":{\"bool\":{\"must\":[{\"terms\":{\"md5value.keyword\":[" + groupIdentitiesStr + "]}},{\"term\":{\"level.keyword\":" + quote(level) + "}},{\"range\":{\"timestamp\":{\"gte\":" + firstFirstDataTimestamp + ",\"lte\":" + lastDataTimestamp + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"desc\"}}]}\n";
            return findMapByQuery(INDEXNAME, INDEXTYPE, query);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Same newest-message search over the identities and range, with no level condition.
     * Exceptions are logged and yield null.
     */
    @Override
    public Map getLatestAlertMsgAsIncident(Set<String> groupIdentities, long firstFirstDataTimestamp, long lastDataTimestamp) {
        String query = null;
        try {
            String groupIdentitiesStr = String.join(",", groupIdentities.stream().map(s -> quote(s)).collect(Collectors.toList()));
            query = "{\"size\":1,\"query\":{\"bool\":{\"must\":[{\"terms\":{\"md5value.keyword\":[" + groupIdentitiesStr + "]}},{\"range\":{\"timestamp\":{\"gte\":" + firstFirstDataTimestamp + ",\"lte\":" + lastDataTimestamp + "}}}]}},\"sort\":[{\"timestamp\":{\"order\":\"desc\"}}]}\n";
            return findMapByQuery(INDEXNAME, INDEXTYPE, query);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Returns the newest message of one identity by timestamp and then createtime, with no
     * condition on level. Exceptions are printed and yield null.
     */
    @Override
    public Map getNotOkLatestAlertMsgData(String groupIdentity) {
        HashMap map = null;
        String query = "{\"size\":1,\"sort\":[{\"timestamp\":{\"order\":\"desc\"}},{\"createtime\":{\"order\":\"desc\"}}],\"query\":{\"term\":{\"md5value\":{\"value\":" + quote(groupIdentity) + "}}}}";
        try {
            map = findMapByQuery(INDEXNAME, INDEXTYPE, query);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Shared by every instance. Because the queue is unbounded, the executor never grows past its
     * 2 core threads, so at most two getFieldSet searches run at once.
     */
    private static final ExecutorService threadPool = new ThreadPoolExecutor(2, 4, 2L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    /**
     * Field names that getFieldSet leaves out of its result even when every source reports them.
     */
    private static final Set<String> defaultFieldSet = new HashSet<>();

    static {
        defaultFieldSet.add("createtime");
        defaultFieldSet.add("level");
        defaultFieldSet.add("sourcename");
        defaultFieldSet.add("alertsourceid");
        defaultFieldSet.add("accountid");
        defaultFieldSet.add("sourcetype");
        defaultFieldSet.add("id");
        defaultFieldSet.add("timestamp");
        defaultFieldSet.add("md5value");
        defaultFieldSet.add("ciid");
    }

    /**
     * 通过告警求交换获取相同字段
     *
     * @param idList 告警ID
     * @param size   查询Size
     * @return 相同字段
     * @throws Exception: 异常信息
     */
    @Override
    public Set getFieldSet(String accountId, List<String> idList, int size) throws Exception {
        // Builds one task per alert source. Each task reads that source's newest size messages for
        // the account by createtime and returns the union of their _source keys. The per-source
        // sets are then counted key by key across sources.
        List<Callable<Set>> callables = new ArrayList<>();
        for (String alertSourceId : idList) {
            callables.add(() -> {
                List<QueryCondition> match = new ArrayList<>();
                QueryCondition accountCondition = new QueryCondition("accountid", accountId, "must", "term", true);
                match.add(accountCondition);

                QueryCondition alertSourceCondition = new QueryCondition("alertsourceid", alertSourceId, "must", "term", true);
                match.add(alertSourceCondition);
                LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(1);
                sort.put("createtime", false);

                List<Map> maps = new ArrayList<>();

                Response response = doSearch(INDEXNAME, INDEXTYPE, match, sort, 0, size);
                String responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);
                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");
                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            // Each hit's _source is parsed into its own HashMap so that its keys
                            // can be collected.
                            for (int i = 0; i < resultArray.size(); i++)
                                maps.add(JSONObject.parseObject(((JSONObject) resultArray.get(i)).getString("_source"), HashMap.class));
                        }
                    }
                }

                if (!CollectionUtils.isEmpty(maps)) {
                    List<Set> setList = maps.parallelStream().map(map -> map.keySet()).distinct().collect(Collectors.toList());
                    Set singleResult = new HashSet();
                    setList.stream().forEach(set -> singleResult.addAll(set));
                    return singleResult;
                }
                return new HashSet();
            });
        }
        // invokeAll returns once every task has finished. If a task threw, its future.get below
        // rethrows the failure as ExecutionException.
        List<Future<Set>> poolResult = threadPool.invokeAll(callables);
        do {
            Thread.sleep(1000L);
        } while (!poolResult.stream().allMatch(oneFuture -> oneFuture.isDone()));
        Map<Object, Integer> resultMap = new HashMap<>();
        for (Future<Set> future : poolResult) {
            if (!CollectionUtils.isEmpty(future.get())) {
                for (Object o : future.get()) {
                    // Counts how many sources reported each field. Each source contributes at most
                    // once per field because its keys form a set.
                    resultMap.put(o, resultMap.get(o) == null ? 1 : resultMap.get(o) + 1);
                }
            }
        }
        Set result = new HashSet();
        // A field survives only if every source reported it and it is not a default field. For
        // example, sources A {level, cpu, host} and B {cpu, disk, level} give cpu 2, level 2, host
        // 1 and disk 1, and since level is a default field the result is {cpu}. An empty idList
        // yields an empty set.
        int i = idList.size();
        for (Map.Entry<Object, Integer> entry : resultMap.entrySet()) {
            if (entry.getValue() == i && !defaultFieldSet.contains(entry.getKey().toString())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Counts all messages by document count per bucket, using the terms aggregation that
     * buildTermsAggregationBuilder makes from accountid and sourcename. Keys map to doc_count.
     */
    @Override
    public Map<String, Long> getAlertTotalCount() throws Exception {
        Map<String, Long> resultMap = Maps.newHashMap();
        List<String> aggregationFields = Lists.newArrayList("accountid", "sourcename");
        TermsAggregationBuilder termsAggregationBuilder = buildTermsAggregationBuilder(aggregationFields);
        String aggsQuery = "{\n" +
                "  \"size\": 0,\n" +
                "  \"aggs\": " + termsAggregationBuilder.toString() + "\n" +
                "}";
        JSONObject response = aggsByQuery(INDEXNAME, INDEXTYPE, aggsQuery);
        if (null != response) {
            // The builder's aggregation must be named accountid_sourcename, because that name is
            // the key read here. Only its top-level bucket keys and counts are used.
            JSONArray buckets = response.getJSONObject("accountid_sourcename").getJSONArray("buckets");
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
     * Same aggregation as getAlertTotalCount, limited to messages whose createtime is at or after
     * the time DateUtil.getCurrentMinuteTime gives for now and before the current millisecond.
     */
    @Override
    public Map<String, Long> getCurrentAlertCount() throws Exception {
        Map<String, Long> resultMap = Maps.newHashMap();
        Date currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date());
        long startTime = currentMinuteTime.getTime();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.rangeQuery("createtime").gte(startTime).lt(System.currentTimeMillis()));
        List<String> aggregationFields = Lists.newArrayList("accountid", "sourcename");
        TermsAggregationBuilder termsAggregationBuilder = buildTermsAggregationBuilder(aggregationFields);
        String aggsQuery = "{\n" +
                "  \"size\": 0,\n" +
                "  \"query\": " + boolQueryBuilder + ",\n" +
                "  \"aggs\": " + termsAggregationBuilder.toString() + "\n" +
                "}";
        JSONObject response = aggsByQuery(INDEXNAME, INDEXTYPE, aggsQuery);
        if (null != response) {
            JSONArray buckets = response.getJSONObject("accountid_sourcename").getJSONArray("buckets");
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
     * Returns up to size messages of one alert source, newest first by timestamp and then
     * createtime. Only timestamps from 0 up to now are considered, and size is narrowed to int for
     * the search.
     */
    @Override
    public List<Map> getLastMsgDataBySourceId(String accountId, String sourceId, long size) throws Exception {
        List<QueryCondition> queryConditions = Lists.newArrayList();
        QueryCondition rangeCondition = new QueryCondition("timestamp", Long.valueOf(0L), Long.valueOf(System.currentTimeMillis()), "must", "range");
        queryConditions.add(rangeCondition);
        QueryCondition termCondition = new QueryCondition("alertsourceid", sourceId, "must", "term", true);
        queryConditions.add(termCondition);

        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(AlertMsgDataColumnEnum.timestamp.name(), false);
        sort.put(AlertMsgDataColumnEnum.createtime.name(), false);

        List<Map> list = search(INDEXNAME, INDEXTYPE, queryConditions, sort, 0, (int) size, Map.class);
        return list;
    }


    /**
     * Returns the newest message by timestamp for an account and md5value. When isOK is null, no
     * level condition applies. When it is true, level must equal OK. When it is false, level must
     * differ from OK. Null is returned when nothing matches.
     */
    @Override
    public Map<String, Object> getLastedMsgAndIsOK(String accountId, String md5value, Boolean isOK) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder accountIdTermQueryBuilder = new TermQueryBuilder(AlertMsgDataColumnEnum.accountid.name(), accountId);
        TermQueryBuilder md5valueTermQueryBuilder = new TermQueryBuilder(AlertMsgDataColumnEnum.md5value.name(), md5value);
        if (isOK != null) {
            TermQueryBuilder levelTermQueryBuilder = new TermQueryBuilder(AlertMsgDataColumnEnum.level.name(), AlertLevel.OK.name());
            if (isOK) {
                boolQueryBuilder.must(levelTermQueryBuilder);
            } else {
                boolQueryBuilder.mustNot(levelTermQueryBuilder);
            }
        }
        boolQueryBuilder.must(accountIdTermQueryBuilder).must(md5valueTermQueryBuilder);

        FieldSortBuilder fieldSortBuilder = new FieldSortBuilder(AlertMsgDataColumnEnum.timestamp.name());
        fieldSortBuilder.order(SortOrder.DESC);

        JSONObject query = new JSONObject();
        query.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        // FieldSortBuilder also renders itself as JSON through toString. The parsed object is
        // placed directly under sort as a single entry.
        query.put("sort", JSON.parseObject(fieldSortBuilder.toString()));
        query.put("size", 1);
        List<Map> results = selectByQuery(ESIndex.ALERT_MSG.getIndexName(), ESIndex.ALERT_MSG.getType(), query.toJSONString(), Map.class);
        if (CollectionUtil.isNotEmpty(results)) {
            return results.get(0);
        }
        return null;
    }
}
