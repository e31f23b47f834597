/*
 * Reads and writes incident log documents in Elasticsearch through the inherited RestBaseDAOImpl
 * helpers, and reads one alert message index for a top-ten report. Plain lookups and pages are
 * built as QueryCondition lists and passed to search and count. Aggregations are hand-written JSON
 * strings sent through aggsByQuery, and their buckets are walked with fastjson. Every
 * user-supplied string that goes into a JSON string passes through quote first. Day-based reports
 * use the JVM default time zone for histogram buckets, and ONE_DAY_LONG to step between day
 * starts. The static index and type names and that constant are the only state shared by the
 * methods.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentLogType;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.IncidentLogDAO;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.vo.IncidentLogVO;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.beans.BeanCopier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * Marked primary, so when more than one IncidentLogDAO bean exists, Spring injects this one by
 * default.
 */
@Primary
@Repository
public class IncidentLogDAOImpl extends RestBaseDAOImpl<IncidentLog> implements IncidentLogDAO {

    private static final Logger log = LoggerFactory.getLogger(IncidentLogDAOImpl.class);

    /**
     * Resolved once when the class loads. Every incident log read and write in this class uses
     * this index and type pair.
     */
    public static final String index = ESIndex.INCIDENTLOG.getIndexName();

    public static final String type = ESIndex.INCIDENTLOG.getType();

    /**
     * Only alertMsgTopTen queries this index. Every other method works on the incident log index.
     */
    public static final String alertMsgIndex = ESIndex.ALERT_MSG.getIndexName();

    public static final String alertMsgType = ESIndex.ALERT_MSG.getType();

    /**
     * 86,400,000 milliseconds. It is used to step from one day-bucket start to the next, and to
     * turn the distance between two day starts into a list index.
     */
    private static final long ONE_DAY_LONG = 24 * 60 * 60 * 1000;

    /**
     * The injected EsQueryCreator is stored in the inherited queryCreator field, not in a field of
     * this class.
     */
    @Autowired
    public IncidentLogDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    /**
     * Returns MANUAL_ADD logs whose deleteFlag is "true". The incidentIds and accountId filters
     * are added only when they are non-empty or non-blank. If both are missing, the only filters
     * left are the type and deleteFlag, across all accounts. The result is read in one request of
     * up to 1,000,000 rows, starting at offset 0.
     */
    @Override
    public List<IncidentLog> getIncidentLogsByIncidentIds(String accountId, List<String> incidentIds) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        //条件查询
        if(CollectionUtils.isNotEmpty(incidentIds)) {
            queryConditions.add(new QueryCondition("incidentId", incidentIds, "must", "terms", true));
        }
        if(StringUtils.isNotBlank(accountId)) {
            queryConditions.add(new QueryCondition("accountId", accountId, "must", "term", true));
        }

        //只查询手动添加的事件
        queryConditions.add(new QueryCondition("type", "MANUAL_ADD", "must", "term", true));

        //查询未删除的事件
        queryConditions.add(new QueryCondition("deleteFlag", "true", "must", "term", true));


        //设置排序
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        // Per the existing sort comments in this class, false means descending. Sorting by
        // incidentId first and then timestamp keeps each incident's logs together, with the newest
        // first. Insertion order matters, because the LinkedHashMap sets which key sorts first.
        sort.put("incidentId.keyword", false);
        sort.put("timestamp", false);
        List<IncidentLog> incidentLogList = search(index, type, queryConditions, sort, 0, 1000000, IncidentLog.class);

        List<IncidentLogVO> incidentLogVOList = Lists.newArrayList();
        BeanCopier copier = BeanCopier.create(IncidentLog.class, IncidentLogVO.class, false);
        incidentLogList.forEach(s -> {
            IncidentLogVO incidentLogVO = new IncidentLogVO();
            copier.copy(s, incidentLogVO, null);
            incidentLogVOList.add(incidentLogVO);
        });
        return incidentLogList;
    }

    /**
     * Pages are 1-based, and logs with status "failed" are excluded. A page number of 0 or less
     * gives a negative offset.
     */
    @Override
    public Page<IncidentLogVO> pageIncidentLog(String accountId, String incidentId, int currentPage, int pageSize) throws Exception {
        Page<IncidentLogVO> incidentLogVOPage = new Page<IncidentLogVO>(currentPage, pageSize);
        List<QueryCondition> queryConditions = new ArrayList<>();

        //条件查询
        if(StringUtils.isNotBlank(incidentId)) {
            queryConditions.add(new QueryCondition("incidentId", incidentId, "must", "term", true));
        }
        if(StringUtils.isNotBlank(accountId)) {
            queryConditions.add(new QueryCondition("accountId", accountId, "must", "term", true));
        }

        //不查询失败
        queryConditions.add(new QueryCondition("status", "failed", "mustNot", "term", true));

        //查询未删除的事件
        queryConditions.add(new QueryCondition("deleteFlag", "true", "must", "term", true));


        //设置排序
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put("timestamp", false);
        // Example: currentPage 3 and pageSize 20 give offset (3 - 1) * 20 = 40, so rows 40 to 59
        // of the newest-first order are read.
        List<IncidentLog> incidentLogList = search(index, type, queryConditions, sort, (currentPage - 1) * pageSize, pageSize, IncidentLog.class);

        List<IncidentLogVO> incidentLogVOList = Lists.newArrayList();
        // BeanCopier copies properties whose names and types match on both classes. Passing false
        // means no converter, so properties whose types differ are skipped. The copier is built
        // again on each call.
        BeanCopier copier = BeanCopier.create(IncidentLog.class, IncidentLogVO.class, false);
        incidentLogList.forEach(s -> {
            IncidentLogVO incidentLogVO = new IncidentLogVO();
            copier.copy(s, incidentLogVO, null);
            incidentLogVOList.add(incidentLogVO);
        });

        // The count reuses the same conditions, so the page total reflects every matching log and
        // not only the rows on this page.
        long count = count(index, type, queryConditions);
        incidentLogVOPage.setList(incidentLogVOList, count);
        return incidentLogVOPage;
    }

    /**
     * Returns entities directly, with no VO copy, paged the same way as pageIncidentLog. The
     * status condition is added on every call, while sendId, accountId and queryUser are added
     * only when non-blank.
     */
    @Override
    public Page<IncidentLog> pageIncidentLogByStatus(String accountId, String sendId, int currentPage, int pageSize, String status, String queryUser) throws Exception{
        Page<IncidentLog> incidentLogPage = new Page<IncidentLog>(currentPage, pageSize);
        List<QueryCondition> queryConditions = new ArrayList<>();

        //条件查询
        if(StringUtils.isNotBlank(sendId)) {
            queryConditions.add(new QueryCondition("sendId", sendId, "must", "term", true));
        }
        if(StringUtils.isNotBlank(accountId)) {
            queryConditions.add(new QueryCondition("accountId", accountId, "must", "term", true));
        }

        if(StringUtils.isNotBlank(queryUser)) {
            // queryUser goes unchanged into a wildcard condition on name, so any pattern
            // characters come from the caller.
            queryConditions.add(new QueryCondition("name", queryUser, "must", "wildcard", true));
        }

        queryConditions.add(new QueryCondition("status", status, "must", "term", true));

        //设置排序
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put("timestamp", false);
        List<IncidentLog> incidentLogList = search(index, type, queryConditions, sort, (currentPage - 1) * pageSize, pageSize, IncidentLog.class);

        long count = count(index, type, queryConditions);
        incidentLogPage.setList(incidentLogList, count);
        return incidentLogPage;
    }

    @Override
    public void addIncidentLog(IncidentLog incidentLog)  throws Exception {
        // Uses the base save with its default behaviour. The overload below differs only by
        // passing false as the extra argument.
        save(index, type, incidentLog);
    }

    @Override
    public void addIncidentLogAndRefresh(IncidentLog incidentLog) throws Exception {
        save(index, type, incidentLog, false);
    }

    @Override
    public void addIncidentLog(Map<String, Object> incidentLogMap)  throws Exception {
        // Unlike the other add methods, the document here is a raw map rather than an IncidentLog,
        // and it goes through the base class's map save.
        saveMapAsync(index, type, incidentLogMap, false);
    }

    @Override
    public void addIncidentLogList(List<IncidentLog> list)  throws Exception {
        // The whole list is handed to the base batch save in one call. This method makes no
        // per-item checks.
        batchSaveAsync(index, type, list);
    }

    /**
     * The query is a complete JSON body supplied by the caller, run as is. Only the timestamps of
     * the hits are kept, in result order. A null or empty result gives a new empty list, never
     * null.
     */
    @Override
    public List<Long> getManualResolvedIncidentLogTimestamp(String query) {
        List<IncidentLog> incidentLogs = selectByQuery(index, type, query);
        if(CollectionUtils.isEmpty(incidentLogs)){
            return Lists.newArrayList();
        }
        return incidentLogs.stream().map(IncidentLog::getTimestamp).collect(Collectors.toList());
    }

    /**
     * Finds the newest SENT or SILENCE log for one incident, account and assign rule. createdTime
     * and sendType narrow the match only when non-null. The sort is timestamp descending with a
     * size of 1, so the first hit is the latest. null is returned when nothing matches.
     */
    @Override
    public IncidentLog getLatestSendIncidentLog(String accountId, String incidentId, String assignRuleId, Long createdTime, String sendType) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition("type", Lists.newArrayList(IncidentLogType.SENT.name(), IncidentLogType.SILENCE.name()), "must", "terms", true));
        queryConditions.add(new QueryCondition("incidentId", incidentId, "must", "term", true));
        queryConditions.add(new QueryCondition("accountId", accountId, "must", "term", true));
        queryConditions.add(new QueryCondition("assignRuleId", assignRuleId, "must", "term", true));
        if (createdTime != null) {
            // createdTime is turned into text by string concatenation, and unlike the other
            // conditions it passes false as the last flag.
            queryConditions.add(new QueryCondition("createdTime", createdTime + "", "must", "term", false));
        }

        if (sendType != null) {
            queryConditions.add(new QueryCondition("sendType", sendType, "must", "term", true));
        }

        List<IncidentLog> logs = search(index, type, queryConditions, new LinkedHashMap<String, Boolean>() {{
            put("timestamp", false);//按timestamp降序
        }}, 0, 1, IncidentLog.class);
        if (logs != null && logs.size() > 0) {
            return logs.get(0);
        }

        return null;
    }

    @Override
    public List<IncidentLog> getLatestSendIncidentLogs(String accountId, String incidentId, Long createdTime, String sendType) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        // Only SENT is matched here, and there is no assign-rule filter, unlike
        // getLatestSendIncidentLog, which also accepts SILENCE.
        queryConditions.add(new QueryCondition("type", IncidentLogProcessStatus.SENT.name(), "must", "term", true));
        queryConditions.add(new QueryCondition("incidentId", incidentId, "must", "term", true));
        queryConditions.add(new QueryCondition("accountId", accountId, "must", "term", true));
        if (createdTime != null) {
            queryConditions.add(new QueryCondition("createdTime", createdTime + "", "must", "term", false));
        }

        if (sendType != null) {
            queryConditions.add(new QueryCondition("sendType", sendType, "must", "term", true));
        }

        List<IncidentLog> logs = search(index, type, queryConditions, new LinkedHashMap<String, Boolean>() {{
            put("timestamp", false);//按timestamp降序
        }}, 0, 0, IncidentLog.class);

        return logs;
    }

    /**
     * Returns CLOSED logs of one account whose timestamp and createdTime both fall in the same
     * range, newest first. The result is capped at 1,000,000 rows.
     */
    @Override
    public List<IncidentLog> getClosedIncidentLog(String accountId, long todayBegin, long todayEnd) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition("accountId",accountId,"must", "term",true));
        queryConditions.add(new QueryCondition("type", "CLOSED","must", "term",true));
        queryConditions.add(new QueryCondition("timestamp",todayBegin,todayEnd,"must", "range"));
        queryConditions.add(new QueryCondition("createdTime",todayBegin,todayEnd,"must", "range"));
        List<IncidentLog> incidentLogs = search(index, type, queryConditions, new LinkedHashMap<String, Boolean>() {{
        put("timestamp", false);//按timestamp降序
        }}, 0, 1000000, IncidentLog.class);
        return incidentLogs;
    }

    /**
     * 获取某个时间到某个时间的告警总数
     * @param accountId 账户id
     * @param begin     时间范围
     * @param end       时间范围
     * @return 返回时间范围内所有时间的告警总数
     * @throws Exception exception
     */
    @Override
    public List<OccurValue> getIncidentSumWithinSomeDays(String accountId,
                                                         long begin,
                                                         long end) throws Exception {
        //定义第一个查询
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":" + quote(accountId)
                + "}},{\"term\":{\"type.keyword\":\"" + IncidentLogProcessStatus.CREATED.name()
                + "\"}},{\"range\":{\"createdTime\":{\"gte\":" + begin + ",\"lt\":" + end
                + "}}}]}},\"aggs\":{\"some_day_recent\":{\"date_histogram\":{\"field\":\"createdTime\",\"interval\":\"day\",\"min_doc_count\":0,\"order\":{\"_key\":\"desc\"},\"extended_bounds\":{\"min\":" + begin + ",\"max\":" + (end-ONE_DAY_LONG)+"},\"time_zone\": \"" + ZoneId.systemDefault().getId()
                + "\"}}},\"size\":0}";

        // The query counts CREATED logs per day with createdTime in [begin, end). min_doc_count 0
        // together with extended_bounds from begin to end - ONE_DAY_LONG makes empty days appear
        // with a count of 0. Buckets are ordered newest first. Example: begin is day D at 00:00
        // and end is D+7 at 00:00. The maximum bound is then D+6, so seven buckets come back, D+6
        // down to D.
        JSONObject result = aggsByQuery(IncidentLogDAOImpl.index, type, query);
        // The capacity of 8 is only a sizing hint. The list grows to however many buckets come
        // back.
        List<OccurValue> occurValueList =  Lists.newArrayListWithCapacity(8);
        if (result != null && result.containsKey("some_day_recent")) {
            JSONObject someDayRecent = result.getJSONObject("some_day_recent");
            if (someDayRecent.containsKey("buckets")) {
                JSONArray buckets = someDayRecent.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    // Each bucket key is the start of a day in epoch milliseconds in the JVM zone,
                    // and doc_count is the number of logs created that day.
                    for(int index=0;index<buckets.size();index++) {
                        OccurValue occurValue = new OccurValue();
                        int count = buckets.getJSONObject(index).getIntValue("doc_count");
                        long time = buckets.getJSONObject(index).getLongValue("key");
                        occurValue.setTime(time);
                        occurValue.setValue(count);
                        occurValueList.add(occurValue);
                    }
                }
            }
        }

        // Empty when the aggregation is missing or has no buckets. Unlike the two-day overload, no
        // zero entries are added here.
        return occurValueList;
    }

    /**
     * 获取两天的时间的 告警总数
     * @param accountId     账户id
     * @param todayBegin    今天时间范围 开始
     * @param todayEnd      今天时间范围 结束
     * @param yesterdayBegin  昨天时间范围 开始
     * @param yesterdayEnd    昨天时间范围 结束
     * @return occurValueList
     * @throws Exception exception
     */
    @Override
    public List<OccurValue> getIncidentSumWithinSomeDays(String accountId,
                                                         long todayBegin,
                                                         long todayEnd,
                                                         long yesterdayBegin,
                                                         long yesterdayEnd) throws Exception {
        //定义第一个查询
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":" + quote(accountId)
                + "}},{\"term\":{\"type.keyword\":\"" + IncidentLogProcessStatus.CREATED.name()
                + "\"}},{\"bool\":{\"should\":[{\"range\":{\"createdTime\":{\"gte\":" + todayBegin + ",\"lt\":" + todayEnd
                + "}}},{\"range\":{\"createdTime\":{\"gte\":" + yesterdayBegin + ",\"lt\":" + yesterdayEnd + "}}}]}}]}},\"aggs\":{\"some_day_recent\":{\"date_histogram\":{\"field\":\"createdTime\",\"interval\":\"day\",\"min_doc_count\":0,\"order\":{\"_key\":\"desc\"},\"extended_bounds\":{\"min\":" + yesterdayBegin + ",\"max\":" + todayEnd +"},\"time_zone\": \"" + ZoneId.systemDefault().getId()
                + "\"}}},\"size\":0}";
        // The nested should clause makes a log match if its createdTime falls in either the today
        // window or the yesterday window. The histogram is bounded from yesterdayBegin to todayEnd
        // with min_doc_count 0, so days in that span appear even with no logs, newest first.
        JSONObject result = aggsByQuery(IncidentLogDAOImpl.index, type, query);
        List<OccurValue> occurValueList =  Lists.newArrayListWithCapacity(3);
        if (result != null && result.containsKey("some_day_recent")) {
            JSONObject someDayRecent = result.getJSONObject("some_day_recent");
            if (someDayRecent.containsKey("buckets")) {
                JSONArray buckets = someDayRecent.getJSONArray("buckets");
                // These flags record whether a bucket key equals todayBegin or yesterdayBegin
                // exactly. That only happens when the caller's begins are day starts in the JVM
                // default zone. Otherwise both count as missing and get zero entries.
                boolean hasToday = false;
                boolean hasYesterday = false;
                if (buckets != null && buckets.size() > 0) {
                    for(int index=0;index<buckets.size();index++) {
                        OccurValue occurValue = new OccurValue();
                        int count = buckets.getJSONObject(index).getIntValue("doc_count");
                        long time = buckets.getJSONObject(index).getLongValue("key");
                        occurValue.setTime(time);
                        occurValue.setValue(count);
                        occurValueList.add(occurValue);
                        if(occurValue.getTime() == todayBegin){
                            hasToday = true;
                        }
                        if(occurValue.getTime() == yesterdayBegin){
                            hasYesterday = true;
                        }
                    }
                    // A missing today goes to the front and a missing yesterday to the end, which
                    // keeps the newest-first order. Example: only the yesterday bucket comes back,
                    // with 5. The result is then [today: 0, yesterday: 5].
                    if(!hasToday){
                        OccurValue occurValue = new OccurValue();
                        occurValue.setTime(todayBegin);
                        occurValue.setValue(0);
                        occurValueList.add(0, occurValue);
                    }
                    if(!hasYesterday){
                        OccurValue occurValue = new OccurValue();
                        occurValue.setTime(yesterdayBegin);
                        occurValue.setValue(0);
                        occurValueList.add(occurValue);
                    }
                }
            }
        }
        // Reached when there is no aggregation or no buckets. Two zero entries are produced:
        // todayBegin, then todayBegin - 86,400,000.
        if (occurValueList.isEmpty()) {
            for (int i=0; i<2; i++) {
                OccurValue occurValue = new OccurValue();
                occurValue.setTime(todayBegin-ONE_DAY_LONG*i);
                occurValue.setValue(0);
                occurValueList.add(occurValue);
            }
        }
        return  occurValueList;
    }

    /**
     * Averages processTime per creation day for logs of type processStatus. Only logs where
     * processTime exists and is at least 0 are counted. Results are written into a seven-slot,
     * newest-first list made by initData. The query nests a day histogram, then a terms split by
     * type, then an avg. begin is expected to be no earlier than end minus seven days, because
     * slot indexes run from 0 to 6.
     */
    @Override
    public List<ProcessTimeAvg> getIncidentProcessTimeAvgWithinSomeDays(String accountId, long begin, long end,String processStatus) throws Exception {
        String query = new StringBuilder()
                .append("{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":")
                .append(quote(accountId))
                .append("}}},{\"term\":{\"type.keyword\":{\"value\":")
                .append(quote(processStatus))
                .append("}}},{\"range\":{\"processTime\":{\"gte\":")
                .append(0)
                .append("}}},{\"range\":{\"createdTime\":{\"gte\":")
                .append(begin)
                .append(",\"lt\":")
                .append(end)
                .append("}}},{\"exists\":{\"field\":\"processTime\"}}]}},\"aggs\":{\"createdTimeAggs\":{\"date_histogram\":{\"field\":\"createdTime\",\"interval\":\"day\",\"extended_bounds\":{\"min\":")
                .append(begin).append(",\"max\":").append(end - ONE_DAY_LONG)
                .append("},\"time_zone\": \"").append(ZoneId.systemDefault().getId())
                .append("\",\"min_doc_count\":0,\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"processStatusAggs\":{\"terms\":{\"field\":\"type.keyword\",\"min_doc_count\":0},\"aggs\":{\"processTimeAvg\":{\"avg\":{\"field\":\"processTime\"}}}}}}},\"size\":0}").toString();
        // processStatus is quoted like the account id, so any text becomes a JSON string value in
        // the term query.
        JSONObject result = aggsByQuery(index, type, query);
        //初始化七天数据为0
        List<ProcessTimeAvg> processTimeAvgList = initData(end);
        if (result != null && result.containsKey("createdTimeAggs")) {
            JSONObject createdTimeAggs = result.getJSONObject("createdTimeAggs");
            if (createdTimeAggs.containsKey("buckets")) {
                JSONArray buckets = createdTimeAggs.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for (int index1 = 0; index1 < buckets.size(); index1++) {
                        JSONObject oneBucket = buckets.getJSONObject(index1);
                        if (oneBucket.containsKey("processStatusAggs")) {
                            JSONObject processStatusAggs = oneBucket.getJSONObject("processStatusAggs");
                            if (processStatusAggs.containsKey("buckets")) {
                                JSONArray processStatusAggsBuckets = processStatusAggs.getJSONArray("buckets");
                                if (processStatusAggsBuckets != null && processStatusAggsBuckets.size() > 0) {
                                    for (int index2 = 0; index2 < processStatusAggsBuckets.size(); index2++) {
                                        JSONObject processStatusAggsBucket = processStatusAggsBuckets.getJSONObject(index2);
                                        if (processStatusAggsBucket.containsKey("key")) {
                                            String key = processStatusAggsBucket.getString("key");
                                            // Because the terms aggregation uses min_doc_count 0,
                                            // Elasticsearch may also return type values with no
                                            // matching logs. Only the bucket whose key equals
                                            // processStatus is read.
                                            if (processStatus.equals(key)) {
                                                JSONObject timeAvg = processStatusAggsBucket.getJSONObject("processTimeAvg");
                                                long zeroClock = oneBucket.getLongValue("key");
                                                // The slot index is (end - dayStart) / ONE_DAY_LONG
                                                // - 1. Example: a bucket starting exactly one day
                                                // before end gives index 0, and one starting seven
                                                // days before end gives 6. An avg with no documents
                                                // has a null value, which fastjson's getFloatValue
                                                // reads as 0.
                                                if (null != timeAvg) {
                                                    processTimeAvgList.get((int) ((end - zeroClock) / ONE_DAY_LONG) - 1).setValue(timeAvg.getFloatValue("value"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return processTimeAvgList;
    }


    /**
     * Renders any value as a JSON string literal, with surrounding quotes and escaping, so it can
     * be concatenated into query JSON. Example: ab"c becomes "ab\"c". A null value becomes the
     * quoted text "null".
     */
    private static String quote(String value) {
        return JSON.toJSONString(String.valueOf(value));
    }

    /**
     * Builds seven zero entries at end minus 1 day through end minus 7 days, newest first. Slot
     * i-1 holds end - i days, which matches the index formula used when filling averages.
     */
    private List<ProcessTimeAvg> initData(long end){
        List<ProcessTimeAvg> list = Lists.newArrayListWithCapacity(8);
        for(int i = 1; i < 8; i++){
            ProcessTimeAvg processTimeAvg = new ProcessTimeAvg();
            processTimeAvg.setTime(end - i * ONE_DAY_LONG);
            processTimeAvg.setValue(Float.valueOf("0"));
            list.add(processTimeAvg);
        }
        return list;
    }


    /**
     * Averages processTime over the last 24 hours for the given incidents, split into CLOSED,
     * stored as "mttr", and any other returned type, stored as "mtta". The Calendar truncates to
     * the current hour: the hour field is kept, and minutes, seconds and milliseconds are zeroed.
     * Example: at 14:37:12 the window runs from yesterday 14:00:00 to today 14:00:00, both ends
     * inclusive.
     */
    @Override
    public Map<String, Long> getIncidentProcessTimeAvg(Set<String> incidentIds, String accountId) throws Exception {
        // 只统计最近一天的平均值
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long now = cal.getTimeInMillis();
        long then = now - ONE_DAY_LONG;
        Map<String, Long> map = Maps.newHashMap();
        // Each id is quoted, and the ids are joined with commas to form the body of the terms
        // array.
        List<String> incidentIdsWithQuota = incidentIds.stream().map(s -> quote(s)).collect(Collectors.toList());
        String incidentsStr = StringUtils.join(incidentIdsWithQuota, ",");
        String query = "{\"size\":0,\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":"
                + quote(accountId) + "}}},{\"terms\":{\"type.keyword\":[\"PROCESSING\",\"CLOSED\"]}},{\"range\":{\"processTime\":{\"gte\":0}}},{\"exists\":{\"field\":\"processTime\"}},{\"terms\":{\"incidentId.keyword\":[" + incidentsStr + "]}},{\"range\":{\"timestamp\":{\"gte\":"+then+",\"lte\":"+now+"}}}]}},\"aggs\":{\"agg_by_type\":{\"terms\":{\"field\":\"type.keyword\"},\"aggs\":{\"avg_processing_time\":{\"avg\":{\"field\":\"processTime\"}}}}}}";

        JSONObject result = aggsByQuery(index, type, query);
        //组装结果
        if (result != null && result.containsKey("agg_by_type")) {
            JSONObject aggByType = result.getJSONObject("agg_by_type");
            if (aggByType != null && aggByType.containsKey("buckets")) {
                JSONArray buckets = aggByType.getJSONArray("buckets");
                for (int i=0;i<buckets.size();i++) {
                    JSONObject jsonObject = buckets.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    JSONObject avgProcessingTime = jsonObject.getJSONObject("avg_processing_time");
                    if(avgProcessingTime!=null && avgProcessingTime.containsKey("value")) {
                        // The bucket key is reused as the map key, so at most one "mttr" entry and
                        // one "mtta" entry are kept. fastjson converts the average to a Long with
                        // getLong.
                        key = IncidentProcessStatusEnum.CLOSED.name().equalsIgnoreCase(key) ? "mttr" : "mtta";
                        map.put(key, avgProcessingTime.getLong("value"));
                    }
                }
                return map;
            }
        }
        return map;
    }

    /**
     * Splits per-day processTime averages into a PROCESSING list and a CLOSED list, each newest
     * first. The createdTime filter and the histogram bounds are both built from yesterdayBegin
     * and yesterdayEnd. Days with no bucket for a type get no entry, because no zero filling is
     * done here.
     */
    @Override
    public TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinSomeDays(String accountId, long todayBegin, long todayEnd, long yesterdayBegin, long yesterdayEnd) throws Exception {
        String query = new StringBuilder().append("{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountId.keyword\":{\"value\":")
                .append(quote(accountId))
                .append("}}},{\"range\":{\"processTime\":{\"gte\":")
                .append(0)
                .append("}}},{\"terms\":{\"type.keyword\":[\"PROCESSING\",\"CLOSED\"]}},{\"exists\":{\"field\":\"processTime\"}},{\"bool\":{\"should\":[{\"range\":{\"createdTime\":{\"gte\":")
                .append(yesterdayBegin)
                .append(",\"lt\":")
                .append(yesterdayEnd)
                .append("}}}]}}]}},\"aggs\":{\"createdTimeAggs\":{\"date_histogram\":{\"field\":\"createdTime\",\"interval\":\"day\",\"extended_bounds\":{\"min\":")
                .append(yesterdayBegin)
                .append(",\"max\":")
                .append(yesterdayEnd)
                .append("},\"time_zone\": \"")
                .append(ZoneId.systemDefault().getId())
                .append("\",\"min_doc_count\":0,\"order\":{\"_key\":\"desc\"}},\"aggs\":{\"processStatusAggs\":{\"terms\":{\"field\":\"type.keyword\",\"min_doc_count\":0},\"aggs\":{\"processTimeAvg\":{\"avg\":{\"field\":\"processTime\"}}}}}}},\"size\":0}").toString();
        JSONObject result = aggsByQuery(index, type, query);
        //定义返回结果
        List<ProcessTimeAvg> processTimeAvgList =  Lists.newArrayListWithCapacity(3);
        List<ProcessTimeAvg> closedTimeAvgList =  Lists.newArrayListWithCapacity(3);
        if (result != null && result.containsKey("createdTimeAggs")) {
            JSONObject createdTimeAggs = result.getJSONObject("createdTimeAggs");
            if (createdTimeAggs.containsKey("buckets")) {
                JSONArray buckets = createdTimeAggs.getJSONArray("buckets");
                if (buckets != null && buckets.size() > 0) {
                    for(int index1=0;index1<buckets.size();index1++) {
                        JSONObject oneBucket = buckets.getJSONObject(index1);
                        if (oneBucket.containsKey("processStatusAggs")){
                            JSONObject processStatusAggs = oneBucket.getJSONObject("processStatusAggs");
                            if (processStatusAggs.containsKey("buckets")){
                                JSONArray processStatusAggsBuckets = processStatusAggs.getJSONArray("buckets");
                                if (processStatusAggsBuckets != null && processStatusAggsBuckets.size() > 0) {
                                    boolean closed = false;
                                    boolean process = false;
                                    for (int index2 = 0; index2 < processStatusAggsBuckets.size(); index2++){
                                        JSONObject processStatusAggsBucket = processStatusAggsBuckets.getJSONObject(index2);
                                        if (processStatusAggsBucket.containsKey("key")) {
                                            String key = processStatusAggsBucket.getString("key");
                                            if (IncidentProcessStatusEnum.PROCESSING.name().equals(key)) {
                                                ProcessTimeAvg processTimeAvg = new ProcessTimeAvg();
                                                if (processStatusAggsBucket.containsKey("processTimeAvg")) {
                                                    JSONObject timeAvg = processStatusAggsBucket.getJSONObject("processTimeAvg");
                                                    // If processTimeAvg is present but null, the value
                                                    // stays null. If its inner value is null, as happens
                                                    // for a zero-document bucket, getFloatValue gives 0.
                                                    processTimeAvg.setValue(null == timeAvg ? null : timeAvg.getFloatValue("value"));
                                                } else {
                                                    processTimeAvg.setValue(Float.valueOf("0"));
                                                }
                                                // The time is the start of the day bucket, so
                                                // entries in both lists can be matched by day.
                                                long zeroClock = oneBucket.getLongValue("key");
                                                processTimeAvg.setTime(zeroClock);
                                                processTimeAvgList.add(processTimeAvg);
                                            } else if (IncidentProcessStatusEnum.CLOSED.name().equals(key)) {
                                                ProcessTimeAvg closedTimeAvg = new ProcessTimeAvg();
                                                if (processStatusAggsBucket.containsKey("processTimeAvg")) {
                                                    JSONObject timeAvg = processStatusAggsBucket.getJSONObject("processTimeAvg");
                                                    closedTimeAvg.setValue(null == timeAvg ? null : timeAvg.getFloatValue("value"));
                                                } else {
                                                    closedTimeAvg.setValue(Float.valueOf("0"));
                                                }
                                                long zeroClock = oneBucket.getLongValue("key");
                                                closedTimeAvg.setTime(zeroClock);
                                                closedTimeAvgList.add(closedTimeAvg);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        // Both lists are passed as built, and either one may be empty.
        TwoDaysRecentProcessTimeAvg twoDaysRecentProcessTimeAvg = new TwoDaysRecentProcessTimeAvg(processTimeAvgList,closedTimeAvgList);
        return twoDaysRecentProcessTimeAvg;
    }

    /**
     * Counts CREATED and REOPEN logs per minute within [startTime, endTime], indexed by minute of
     * the hour in the JVM default zone. The window should span at most one hour, because buckets
     * from different hours with the same minute overwrite each other. Minutes with no bucket stay
     * 0. Any exception is logged and null is returned, so callers must handle null.
     */
    @Override
    public int[] getIncidentNumInOneMinute(Set<String> incidentIds, String accountId, long startTime, long endTime) {
        try {
            // Each id is quoted first, so the Set's toString prints a valid JSON array such as
            // ["a", "b"]. Set order does not matter for a terms filter.
            incidentIds = incidentIds.stream().map(s-> quote(s)).collect(Collectors.toSet());
            String  query= "{\"size\": 0,\"query\":{\"bool\":{\"must\":[{\"terms\":{\"incidentId.keyword\":"+incidentIds+"}},{\"terms\":{\"type.keyword\":[\"CREATED\",\"REOPEN\"]}},{\"term\":{\"accountId.keyword\":{\"value\":"+quote(accountId)+"}}},{\"range\":{\"timestamp\":{\"gte\":"+startTime+",\"lte\":"+endTime+"}}}]}},\"aggs\":{\"agg_by_minute\":{\"date_histogram\":{\"field\":\"timestamp\",\"interval\":\"minute\"}}}}";
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map<String,String> map = new HashMap<String,String>();
            JSONObject jsonObject =  aggsByQuery(IncidentLogDAOImpl.index,type,query);
            Calendar calendar=Calendar.getInstance();
            int[] ints = new int[60];
            if (jsonObject.containsKey("agg_by_minute")){
                int levelIndex = 0;
                JSONObject  levelObjejct = jsonObject.getJSONObject("agg_by_minute");
                if (levelObjejct.containsKey("buckets")){

                    JSONArray resultArray  = levelObjejct.getJSONArray("buckets");
                    if(null!=resultArray&&resultArray.size()>0){
                        for(int i=0;i<resultArray.size();i++){
                            // Bucket keys are epoch milliseconds, too large for an int, so
                            // fastjson parses them as Long.
                            calendar.setTimeInMillis((Long)resultArray.getJSONObject(i).get("key"));
                            int j = calendar.get(Calendar.MINUTE);
                            // Only the minute field picks the slot. Example: a bucket at 10:07 and
                            // one at 11:07 both write slot 7, and the later one wins.
                            ints[j] = Integer.parseInt(resultArray.getJSONObject(i).get("doc_count").toString());
                        }
                    }
                 }
            }
            return ints;

        }catch (Exception e) {
            log.error("分钟聚合事件数错误", e);
            return null;
        }

    }

    /**
     * Runs a raw query for CREATED or REOPEN logs of the given incidents with timestamp inclusive
     * at both ends. There is no account or deleteFlag filter. As in the per-minute count, the
     * toString of the quoted list forms the JSON array.
     */
    @Override
    public List<IncidentLog> getOpenedIncidentLogsByIncidentIds(List<String> incidentIds, long startTime, long endTime) {
        incidentIds = incidentIds.stream().map(s-> quote(s)).collect(Collectors.toList());
        String query = "{\"query\":{\"bool\":{\"must\":[{\"terms\":{\"incidentId.keyword\":"+incidentIds+"}},{\"terms\":{\"type.keyword\":[\"CREATED\",\"REOPEN\"]}},{\"range\":{\"timestamp\":{\"gte\":"+startTime+",\"lte\":"+endTime+"}}}]}}}";
        List<IncidentLog> incidentLogs = selectByQuery(index, type, query);
        return incidentLogs;
    }

    @Override
    public List<IncidentLog> getHandledIncidentLogsByIncidentIds(List<String> incidentIds, long then, long now) {
        incidentIds = incidentIds.stream().map(s-> quote(s)).collect(Collectors.toList());
        // Matches PROCESSING and CLOSED logs that carry a processTime of at least 0, the same
        // filter the averages use, but it returns the documents themselves.
        String query = "{\"query\":{\"bool\":{\"must\":[{\"terms\":{\"type.keyword\":[\"PROCESSING\",\"CLOSED\"]}},{\"range\":{\"processTime\":{\"gte\":0}}},{\"exists\":{\"field\":\"processTime\"}},{\"terms\":{\"incidentId.keyword\":"+incidentIds+"}},{\"range\":{\"timestamp\":{\"gte\":"+then+",\"lte\":"+now+"}}}]}}}";
        List<IncidentLog> incidentLogs = selectByQuery(index, type, query);
        return incidentLogs;
    }

    /**
     * Soft delete: an update script sets deleteFlag to false on the log with the given id. Queries
     * elsewhere in this class require deleteFlag "true", so such a log drops out of
     * pageIncidentLog and getIncidentLogsByIncidentIds. When accountId is blank, the match is by
     * id alone, across all accounts.
     */
    @Override
    public Boolean deleteIncidentLog(String accountId, String id) throws IOException {
        String idTerm = "{\"term\":{\"id.keyword\":{\"value\":" + quote(id) + "}}}";
        String query;
        if (StringUtils.isNotBlank(accountId)) {
            query = "{\"script\":{\"source\":\"ctx._source['deleteFlag'] = false\"},\"query\":{\"bool\":{\"must\":[" + idTerm
                    + ",{\"term\":{\"accountId.keyword\":{\"value\":" + quote(accountId) + "}}}]}}}";
        } else {
            query = "{\"script\":{\"source\":\"ctx._source['deleteFlag'] = false\"},\"query\":" + idTerm + "}";
        }
       return deleteIncidentLog(index, type, query);
    }

    @Override
    public Map<String, Integer> alertMsgTopTen(String accountId, long yesterdayBegin, long yesterdayEnd,String key) throws Exception {
        // Counts alert messages per value of the field key + ".keyword" and keeps the ten largest
        // in descending count. A message matches when either its timestamp or its createtime falls
        // in the inclusive window. The field names accountid and createtime are spelled as this
        // index uses them. key is quoted, so any field name is sent as a JSON string.
        String query = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"accountid.keyword\":{\"value\":"+quote(accountId)+"}}},{\"bool\":{\"should\":[{\"range\":{\"timestamp\":{\"gte\":"+yesterdayBegin+",\"lte\":"+yesterdayEnd+"}}},{\"range\":{\"createtime\":{\"gte\":"+yesterdayBegin+",\"lte\":"+yesterdayEnd+"}}}]}}]}},\"aggs\":{\"alertCount\":{\"terms\":{\"field\":"+quote(key+".keyword")+",\"order\":{\"_count\":\"desc\"},\"size\":10}}},\"size\":0}";
        JSONObject jsonObject = aggsByQuery(alertMsgIndex,alertMsgType,query);
        log.info("获取去系统前十名的结果是："+jsonObject.toString());
        // A LinkedHashMap keeps the descending order returned by the terms aggregation.
        Map<String, Integer> alertTopTen = new LinkedHashMap<>();
        if (jsonObject.containsKey("alertCount")){
            JSONObject alertCount = jsonObject.getJSONObject("alertCount");
            if (alertCount.containsKey("buckets")){
                JSONArray buckets = alertCount.getJSONArray("buckets");
                if (CollectionUtils.isNotEmpty(buckets)){
                    buckets.forEach(alert->{
                        alertTopTen.put(((JSONObject)alert).getString("key"),((JSONObject) alert).getInteger("doc_count"));
                    });
                }
            }
        }
     return alertTopTen;
    }

    /**
     * Counts logs with the given status across all accounts, grouped by the aggregation that
     * buildTermsAggregationBuilder makes from accountId and alarmMode. The result is read from the
     * aggregation named "accountId_alarmMode". Each bucket key is stored with its document count.
     */
    @Override
    public Map<String, Long> getNoticeCount(String status) throws Exception {
        Map<String ,Long > resultMap = Maps.newHashMap();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.termQuery("status.keyword",status));
        List<String> aggregationFields  = Lists.newArrayList("accountId","alarmMode");
        TermsAggregationBuilder termsAggregationBuilder = buildTermsAggregationBuilder(aggregationFields);
        // The Elasticsearch builders print themselves as JSON through toString, so they are pasted
        // into a body with size 0, which returns only aggregations and no hits.
        String aggsQuery = "{\n  \"size\": 0,\n  \"query\": "+ boolQueryBuilder +",\n  \"aggs\": "+termsAggregationBuilder.toString()+"\n}";
        JSONObject response  = aggsByQuery(index, type, aggsQuery);
        if (response!=null){
            JSONArray buckets = response.getJSONObject("accountId_alarmMode").getJSONArray("buckets");
            if (!buckets.isEmpty()){
                buckets.forEach(bucket->{
                    JSONObject jsonObject = (JSONObject)bucket;
                    resultMap.put(jsonObject.getString("key"),jsonObject.getLongValue("doc_count"));
                });
            }
        }
        return resultMap;
    }

    /**
     * Makes sure a two-day list holds both today and yesterday, newest first. An empty list gets
     * two zero entries, todayBegin and todayBegin - 86,400,000. A one-entry list gets the missing
     * day added on its correct side. Example: [yesterday: 3] becomes [today: 0, yesterday: 3].
     * Lists with two or more entries are returned unchanged.
     */
    private List<ProcessTimeAvg> zerofill(List<ProcessTimeAvg> list, long todayBegin, long yesterdayBegin){
        if(list.isEmpty()){
            for(int i = 0; i < 2; i ++){
                ProcessTimeAvg processTimeAvg = new ProcessTimeAvg();
                processTimeAvg.setTime(todayBegin - i * ONE_DAY_LONG);
                processTimeAvg.setValue(Float.valueOf("0"));
                list.add(processTimeAvg);
            }
        } else if(list.size() < 2){
            ProcessTimeAvg processTimeAvg = new ProcessTimeAvg();
            processTimeAvg.setValue(Float.valueOf("0"));
            if(list.get(0).getTime().longValue() == todayBegin){
                processTimeAvg.setTime(yesterdayBegin);
                list.add(processTimeAvg);
            }else {
                processTimeAvg.setTime(todayBegin);
                list.add(0,processTimeAvg);
            }
        }
        return list;
    }
}
