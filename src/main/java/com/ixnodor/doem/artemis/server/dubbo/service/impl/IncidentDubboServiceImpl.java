/*
 * Answers read-only Dubbo queries about incidents and their alert relations stored in
 * Elasticsearch. Four lookups build query JSON by string concatenation, with caller values passed
 * through escape, and send it to IncidentDAO's aggsByQuery or selectByQuery. The two paging
 * methods instead assemble an Elasticsearch bool query with the client builders, serialise it to
 * JSON and hand it to selectAllByQueryPage together with page number and size. Aggregating lookups
 * fold per-level buckets into "count|level" strings that carry the highest level seen, and detail
 * lookups copy each Incident into an IncidentVo with status and level names as plain strings.
 */
package com.ixnodor.doem.artemis.server.dubbo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.IncidentMenuEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dubbo.qo.AlertQO;
import com.ixnodor.doem.artemis.server.dubbo.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentMessageGroupRelationVo;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;
import com.ixnodor.doem.artemis.server.dubbo.vo.PageInfo;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AlertService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.join.query.HasChildQueryBuilder;
import org.elasticsearch.join.query.HasParentQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring bean and as a Dubbo service, so remote callers reach this instance
 * with its injected DAO, configuration and service fields already set.
 */
@Component
@DubboService
public class IncidentDubboServiceImpl implements IncidentDubboService {

    private static final Logger log = LoggerFactory.getLogger(IncidentDubboServiceImpl.class);

    /**
     * Levels in ascending severity; indexOf positions in this string rank them: WARNING 0, AVERAGE
     * 8, HIGH 16, DISASTER 21, so a smaller index means a lower level.
     */
    private final static String LEVELS = "WARNING,AVERAGE,HIGH,DISASTER";

    @Autowired
    private IncidentDAO incidentDAO;
    /**
     * Supplies the archive cutoff time used by the FILE menu filter in getIncidentPage.
     */
    @Autowired
    private EventConfiguration eventConfiguration;
    @Autowired
    private AlertService alertService;


    /**
     * Returns null rather than an empty map when the account or list is empty; otherwise maps each
     * ciId with open (PENDING or PROCESSING) incidents to "count|level", and ciIds with no open
     * incidents get no entry.
     */
    @Override
    public Map<String, String> getIncidentList(String accountId, List<String> ciIdList) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (StringUtils.isEmpty(accountId) || CollectionUtils.isEmpty(ciIdList)) {
            return null;
        }
        // Each id is escaped and wrapped in double quotes so the joined result is a valid JSON
        // array body; collecting a parallel stream into a List keeps the input order.
        List<String> ids = ciIdList.parallelStream().map((ciId) -> {
            return "\"" + escape(ciId) + "\"";
        }).collect(Collectors.toList());
        String[] idArr = new String[ids.size()];
        idArr = ids.toArray(idArr);
        // Example: ids a and b become "a","b", which is spliced between the brackets of the terms
        // clause.
        String ciIds = String.join(",", idArr);
        // 从ES获取告警
        String query = "{\"query\": {\"bool\": {\"must\": [{\"term\": {\"accountId" +
                ".keyword\": {\"value\":\"" + escape(accountId) + "\"}}}, {\"terms\": {\"ciId" +
                ".keyword\":[" + ciIds + "]}}, {\"terms\": {\"processStatus.keyword\": [\"PENDING\"," +
                " \"PROCESSING\"]}}]}" +
                "}," +
                "\"aggs\": {\"ciId_aggs\": {\"terms\": {\"field\": \"ciId" +
                ".keyword\",\"size\": 10000}, \"aggs\": {\"level_aggs\": {\"terms\": {\"field\":" +
                " \"level.keyword\"}}}}},\"size\": 0}";
        // With size 0 the search returns no hits, only a terms aggregation per ciId (up to 10000
        // buckets) with a nested terms aggregation on level; the result is read as the
        // aggregations object keyed by aggregation name.
        JSONObject jsonObject = incidentDAO.aggsByQuery(query);

        // 获取告警对应的告警级别
        if (jsonObject != null) {
            JSONArray jsonArray = ((JSONObject) jsonObject.get("ciId_aggs")).getJSONArray("buckets");
            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject oneCiId = jsonArray.getJSONObject(i);
                    // doc_count covers all open incidents of that ciId, whatever their level.
                    Integer count = oneCiId.getInteger("doc_count");
                    JSONArray levelJSONArray =
                            oneCiId.getJSONObject("level_aggs").getJSONArray("buckets");

                    // Levels are tested from highest to lowest, so the first present one wins; if
                    // none of DISASTER, HIGH or AVERAGE appears, including an empty bucket list,
                    // the level falls back to WARNING.
                    String level = "";
                    if (levelJSONArray.stream().anyMatch((jo) -> {
                        return "DISASTER".equals(((JSONObject) jo).getString("key"));
                    })) {
                        level = "DISASTER";
                    } else if (levelJSONArray.stream().anyMatch((jo) -> {
                        return "HIGH".equals(((JSONObject) jo).getString("key"));
                    })) {
                        level = "HIGH";
                    } else if (levelJSONArray.stream().anyMatch((jo) -> {
                        return "AVERAGE".equals(((JSONObject) jo).getString("key"));
                    })) {
                        level = "AVERAGE";
                    } else {
                        level = "WARNING";
                    }

                    // Example: a ciId with 3 open incidents whose level buckets are AVERAGE and
                    // WARNING is stored as "3|AVERAGE".
                    result.put(oneCiId.getString("key"), count + "|" + level);
                }
            }
        }

        return result;
    }


    @Override
    public List<IncidentVo> getIncidentDetailByCiId(String accountId, String ciId) throws Exception {
        // Returns null for a missing account or ciId, and an empty list when nothing matches.
        if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(ciId)) {
            return null;
        }

        List<IncidentVo> result = new ArrayList<>();
        // Selects that ciId's open incidents, newest lastDataTimestamp first, capped at 10000
        // hits.
        String query = "{\"query\": {\"bool\": {\"must\": [{\"term\": {\"ciId" +
                ".keyword\": {\"value\": \"" + escape(ciId) + "\"}}},{\"term\": {\"accountId" +
                ".keyword\": {\"value\": \"" + escape(accountId) + "\"}}},{\"terms\":{\"processStatus" +
                ".keyword\":[\"PENDING\",\"PROCESSING\"]}}]}}, \"sort\":" +
                " [{\"lastDataTimestamp\": {\"order\": \"desc\"}}],\"size\": 10000}";
        List<Incident> lists = incidentDAO.selectByQuery(query);
        if (CollectionUtils.isNotEmpty(lists)) {
            for (Incident incident : lists) {
                IncidentVo incidentVo = new IncidentVo();
                // Commons BeanUtils takes the destination first; matching properties are copied,
                // and status and level are then set as enum names because the view object carries
                // them as strings.
                BeanUtils.copyProperties(incidentVo, incident);
                incidentVo.setStatusStr(incident.getStatus().name());
                incidentVo.setLevelStr(incident.getLevel().name());
                result.add(incidentVo);
            }
        }
        return result;
    }

    /**
     * Unlike the ciId overload, the result holds at most one entry, keyed by modelName,
     * summarising every incident name that contains it.
     */
    @Override
    public Map<String, String> getIncidentList(String accountId, String modelName) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(modelName)) {
            return null;
        }
        // 从ES获取模型对应的告警
        String query = "{\"query\": {\"bool\": {\"must\": [{\"term\": {" +
                "\"accountId.keyword\": {\"value\": \"" + escape(accountId) + "\"}}}, " +
                "{\"wildcard\": {\"incidentNameText.keyword\": {\"value\": \"*" + escape(modelName) + "*\"}}}, " +
                "{\"terms\": {\"processStatus.keyword\": [\"PENDING\", \"PROCESSING\"]}}]}}," +
                "\"aggs\": {\"incidentNameText_aggs\": {\"terms\": {\"field\": \"incidentNameText" +
                ".keyword\",\"size\": 10000},\"aggs\": {\"level_aggs\": {\"terms\": {\"field\":" +
                " \"level.keyword\"}}}}},\"size\": 0}";
        // The wildcard *modelName* on the name keyword selects open incidents, and the aggregation
        // groups them per distinct incident name with a nested level breakdown.
        JSONObject jsonObject = incidentDAO.aggsByQuery(query);
        // 获取告警对应的告警级别
        if (jsonObject != null) {
            JSONArray jsonArray =
                    ((JSONObject) jsonObject.get("incidentNameText_aggs")).getJSONArray("buckets");

            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject oneIncident = jsonArray.getJSONObject(i);
                    Integer count = oneIncident.getInteger("doc_count");
                    JSONArray levelJSONArray =
                            oneIncident.getJSONObject("level_aggs").getJSONArray("buckets");

                    String level = "";
                    if (levelJSONArray.stream().anyMatch((jo) -> {
                        return "DISASTER".equals(((JSONObject) jo).getString("key"));
                    })) {
                        level = "DISASTER";
                    } else if (levelJSONArray.stream().anyMatch((jo) -> {
                        return "HIGH".equals(((JSONObject) jo).getString("key"));
                    })) {
                        level = "HIGH";
                    } else if (levelJSONArray.stream().anyMatch((jo) -> {
                        return "AVERAGE".equals(((JSONObject) jo).getString("key"));
                    })) {
                        level = "AVERAGE";
                    } else {
                        level = "WARNING";
                    }

                    // The first name bucket is stored as is; later buckets are merged into the
                    // same entry, adding counts and keeping the higher level.
                    if (StringUtils.isEmpty(result.get(modelName))) {
                        result.put(modelName, count + "|" + level);
                    } else {
                        // split takes a regex, so the pipe separator has to be escaped.
                        String[] tmpArr = result.get(modelName).split("\\|");
                        // Example: stored "2|HIGH", this bucket has 1 incident at AVERAGE: count
                        // becomes 3, LEVELS.indexOf("AVERAGE") 8 is below LEVELS.indexOf("HIGH")
                        // 16, so level becomes HIGH and "3|HIGH" is stored.
                        count = count + Integer.valueOf(tmpArr[0]);
                        // 如果有一个是致命的，则整个模型级别都是[致命]
                        if ("DISASTER".equals(tmpArr[1])) {
                            level = "DISASTER";
                        } else if (LEVELS.indexOf(level) < LEVELS.indexOf(tmpArr[1])) {
                            // 按级别高的为准
                            level = tmpArr[1];
                        }
                        result.put(modelName, count + "|" + level);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<IncidentVo> getIncidentDetail(String accountId, String modelName,
                                              String targetName) throws Exception {
        // All three values are required; any empty one yields null.
        if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(modelName)
                || StringUtils.isEmpty(targetName)) {
            return null;
        }
        List<IncidentVo> result = new ArrayList<>();
        // Matches open incidents whose name text contains the two fixed labels, each followed by
        // the escaped value, in that order with anything around them; newest lastDataTimestamp
        // first, capped at 10000 hits.
        String query = "{\"query\": {\"bool\": {\"must\": [{\"term\": {\"accountId.keyword\": " +
                "{\"value\": \"" + escape(accountId) + "\"}}}, {\"terms\": {\"processStatus.keyword\": [\"PENDING\", \"PROCESSING\"" +
                "]}}, {\"wildcard\": {\"incidentNameText.keyword\": {\"value\": \"*模型名称:" + escape(modelName) +
                "*告警对象:" + escape(targetName) + "*\"}}}]}},\"sort\": [{\"lastDataTimestamp\": {\"order\": \"desc\"}}],\"size\": " +
                "10000}";
        List<Incident> lists = incidentDAO.selectByQuery(query);
        if (CollectionUtils.isNotEmpty(lists)) {
            for (Incident incident : lists) {
                IncidentVo incidentVo = new IncidentVo();
                BeanUtils.copyProperties(incidentVo, incident);
                incidentVo.setStatusStr(incident.getStatus().name());
                incidentVo.setLevelStr(incident.getLevel().name());
                result.add(incidentVo);
            }
        }

        return result;
    }

    @Override
    public List<IncidentMessageGroupRelationVo> getAlertDetailBetweenTime(String accountId,
                                                                          String modelName,
                                                                          String targetName,
                                                                          long startTime,
                                                                          long endTime) throws Exception {
        // Two-step lookup: find incidents active in the window, then fetch their alert relation
        // documents whose message group was also active in the window; null when any name argument
        // is empty.
        if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(modelName)
                || StringUtils.isEmpty(targetName)) {
            return null;
        }
        // Unlike the open-incident queries this also includes CLOSED incidents; the two range
        // clauses keep incidents whose lifetime overlaps the window, created no later than endTime
        // and with data no earlier than startTime.
        String query = "{\"query\": {\"bool\": {\"must\": [{\"term\": {\"accountId.keyword\": " +
                "{\"value\": \"" + escape(accountId) + "\"}}}, {\"terms\": {\"processStatus.keyword\": " +
                "[\"PENDING\", \"PROCESSING\", \"CLOSED\"]}}, {\"wildcard\": {\"incidentNameText" +
                ".keyword\": " +
                "{\"value\": \"*模型名称:" + escape(modelName) + "*告警对象:" + escape(targetName) + "*\"}}}," +
                "{\"range\":{\"createdTime\":{\"lte\":" + endTime + "}}}," +
                "{\"range\":{\"lastDataTimestamp\":{\"gte\":" + startTime + "}}}]}},\"sort\": " +
                "[{\"lastDataTimestamp\": {\"order\": \"desc\"}}],\"size\": 10000}";

        // 获取事件ID
        List<Incident> lists = incidentDAO.selectByQuery(query);
        // A set, so a relation id reached twice is queried only once.
        Set<String> resultIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(lists)) {
            for (Incident incident : lists) {
                // 过滤关联关系，筛选符合时间的告警
                Map<String, MessageGroupLevel> map = (Map<String, MessageGroupLevel>) EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().get(incident.getId());
                // The cache maps an incident id to its message groups keyed by group key;
                // incidents without an entry or with an empty map contribute no ids.
                if (map == null || map.isEmpty()) {
                    continue;
                }
                // A relation id is the incident id directly followed by the group key with no
                // separator, for example incident i1 and key g7 give i1g7.
                Set<String> tempSet = map.keySet().stream().map((key) -> {
                    return incident.getId() + key;
                }).collect(Collectors.toSet());
                resultIds.addAll(tempSet);
            }
        }
        // Quoting each id lets Set.toString render a JSON array, e.g. ["i1g7", "i1g8"] in set
        // order, spliced straight into the terms clause.
        resultIds = resultIds.stream().map((key) -> {
            return "\"" + key + "\"";
        }).collect(Collectors.toSet());
        // 获取告警明细
        String resultQuery = "{\"query\":{\"bool\":{\"must\":[{\"terms\":{\"id.keyword\":" + resultIds.toString() + "}}," +
                "{\"range\":{\"messageGroup.lastDataTimeStamp\":{\"gte\":" + startTime + "}}}," +
                "{\"range\":{\"messageGroup.createdTime\":{\"lte\":" + endTime + "}}}]}}}";
        // The second query applies the same overlap rule to the message group's own timestamps and
        // maps the hits to relation view objects.
        List<IncidentMessageGroupRelationVo> result = incidentDAO.selectByQuery(resultQuery, IncidentMessageGroupRelationVo.class);
        return result;
    }


    /**
     * 功能描述：<br> 分页查询事件信息（公开给其他模块的服务）
     * userId: 用户id
     * type: 事件类别 MY-我的事件 FILE-归档事件
     * processStatusList：处理状态
     * levelList：告警等级
     * startTime：开始时间
     * endTime： 结束时间
     * controlled: 是否纳管 true false
     */
    @Override
    @SneakyThrows
    public PageInfo<IncidentVo> getIncidentPage(IncidentQO incidentQO) {
        // 设置默认status
        List<String> processStatusList = incidentQO.getProcessStatusList();
        // Empty status or level filters are replaced by every enum value, and the defaults are
        // written back into the query object, so the caller sees them and the terms clauses below
        // always carry values.
        if (CollectionUtils.isEmpty(processStatusList)) {
            processStatusList = new ArrayList<>(IncidentProcessStatusEnum.values().length);
            for (IncidentProcessStatusEnum ipse : IncidentProcessStatusEnum.values()) {
                processStatusList.add(ipse.toString());
            }
            incidentQO.setProcessStatusList(processStatusList);
        }

        // 设置默认level
        List<String> levelList = incidentQO.getLevelList();
        if (CollectionUtils.isEmpty(levelList)) {
            levelList = new ArrayList<>(AlertLevel.values().length);
            for (AlertLevel al : AlertLevel.values()) {
                levelList.add(al.toString());
            }
            incidentQO.setLevelList(levelList);
        }

        int currentPage = incidentQO.getCurrentPage();
        int pageSize = incidentQO.getPageSize();
        // Non-positive paging values fall back to page 1 and size 10, and the corrected values are
        // written back to the query object.
        currentPage = currentPage <= 0 ? 1 : currentPage;
        pageSize = pageSize <= 0 ? 10 : pageSize;
        // 设置当前页、显示数量
        incidentQO.setCurrentPage(currentPage);
        incidentQO.setPageSize(pageSize);

        // Created before the search so it can be returned as is when no hits come back; in that
        // case list, total and pages stay unset.
        PageInfo<IncidentVo> incidentVoPageInfo = new PageInfo<>();
        // 设置分页信息
        incidentVoPageInfo.setPageNum(currentPage);
        incidentVoPageInfo.setPageSize(pageSize);

        // 1.设置查询基础条件 accountId 处理状态、告警等级
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        // Every clause goes under must, so all must hold; the .keyword suffix targets the
        // exact-value subfield, unlike the exists and range clauses further down.
        TermQueryBuilder accountIdQueryBuilder =
                new TermQueryBuilder(IncidentColumn.accountId.name().concat(".keyword"),
                        incidentQO.getAccountId());
        TermsQueryBuilder processStatusQueryBuilder =
                new TermsQueryBuilder(IncidentColumn.processStatus.name().concat(".keyword"),
                        incidentQO.getProcessStatusList());
        TermsQueryBuilder levelQueryBuilder = new TermsQueryBuilder(IncidentColumn.level.name().concat(".keyword"),
                incidentQO.getLevelList());
        boolQueryBuilder.must(accountIdQueryBuilder).must(processStatusQueryBuilder).must(levelQueryBuilder);

        // 2.设置下拉过滤条件 数据来源、事件摘要、CIId
        // sourceId
        List<String> sourceIdList;
        // Optional drop-down filters: each is added only when its list is non-empty; the list is
        // assigned inside the condition.
        if (CollectionUtils.isNotEmpty((sourceIdList = incidentQO.getSourceIdList()))) {
            TermsQueryBuilder alertSourceQueryBuilder =
                    new TermsQueryBuilder(IncidentColumn.sourceId.name().concat(".keyword"),
                            sourceIdList);
            boolQueryBuilder.must(alertSourceQueryBuilder);
        }
        // sourceName
        List<String> sourceNameList;
        if (CollectionUtils.isNotEmpty(sourceNameList = incidentQO.getSourceNameList())) {
            TermsQueryBuilder sourceNameQueryBuilder =
                    new TermsQueryBuilder(IncidentColumn.sourceName.name().concat(".keyword"),
                            sourceNameList);
            boolQueryBuilder.must(sourceNameQueryBuilder);
        }
        // ciId
        List<String> ciIdList;
        if (CollectionUtils.isNotEmpty(ciIdList = incidentQO.getCiIdList())) {
            TermsQueryBuilder ciIdQueryBuilder =
                    new TermsQueryBuilder(IncidentColumn.ciId.name().concat(".keyword"), ciIdList);
            boolQueryBuilder.must(ciIdQueryBuilder);
        }

        // 3.设置输入框过滤条件名称、事件名称
        String query;
        // Free-text search: the text is lower-cased and wrapped in wildcards, and the inner bool
        // holds only should clauses, so placed under must it requires the serial number or the
        // incident name to match.
        if (StringUtils.isNoneEmpty(query = incidentQO.getQuery())) {
            BoolQueryBuilder boolQueryBuilderInside = new BoolQueryBuilder();
            WildcardQueryBuilder wildcardNameQueryBuilder = new WildcardQueryBuilder(IncidentColumn.incidentNameText.name()
                    .concat(".keyword"), "*" + query.toLowerCase() + "*");

            WildcardQueryBuilder wildcardIdQueryBuilder = new WildcardQueryBuilder(IncidentColumn.seriNum.name()
                    .concat(".keyword"), "*" + query.toLowerCase() + "*");

            boolQueryBuilderInside.should(wildcardIdQueryBuilder).should(wildcardNameQueryBuilder);
            boolQueryBuilder.must(boolQueryBuilderInside);

        }

        // 4.设置个人事件相关条件
        if (IncidentMenuEnum.MY.name().equals(incidentQO.getType())) {
            // MY menu: keeps incidents with at least one child of join type alertGroupId whose
            // userId equals the caller's; ScoreMode.None because the clause only filters.
            BoolQueryBuilder boolQueryBuilderMy = new BoolQueryBuilder();
            TermQueryBuilder userIdQueryBuilder = new TermQueryBuilder("userId".concat(".keyword"), incidentQO.getUserId());
            boolQueryBuilderMy.must(userIdQueryBuilder);
            HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder(
                    "alertGroupId",
                    boolQueryBuilderMy,
                    ScoreMode.None);

            boolQueryBuilder.must(hasChildQueryBuilder);
        }

        // 5.归档事件：状态不为未解决，最新更新时间不晚于配置的归档时间
        if (IncidentMenuEnum.FILE.name().equals(incidentQO.getType())) {
            // FILE menu: only incidents last updated no later than the configured cutoff and whose
            // status is not UNRESOLVED.
            long startTime = eventConfiguration.getFildIncidentEndTime();
            RangeQueryBuilder rangeQueryBuilder =
                    QueryBuilders.rangeQuery("updatedTime").lte(startTime);
            boolQueryBuilder.must(rangeQueryBuilder);
            TermQueryBuilder statusQueryBuilder = new TermQueryBuilder(IncidentColumn.status.name().concat(".keyword"),
                    IncidentStatusEnum.UNRESOLVED.name());
            boolQueryBuilder.mustNot(statusQueryBuilder);
        }


        // 7.设置是否纳管  ciId是否为空 空为未纳管 非空为纳管
        String controlled;
        // No filter when controlled is empty or mentions both true and false; otherwise text
        // containing true requires a ciId field and any other text requires its absence, e.g.
        // "false" adds must_not exists ciId.
        if (StringUtils.isEmpty(controlled = incidentQO.getControlled()) || (controlled.contains("true") && controlled.contains("false"))) {
            // 不做过滤
        } else {
            ExistsQueryBuilder existsQueryBuilder = new ExistsQueryBuilder(IncidentColumn.ciId.name());
            if (controlled.contains("true")) {
                boolQueryBuilder.must(existsQueryBuilder);
            } else {
                boolQueryBuilder.mustNot(existsQueryBuilder);
            }
        }

        // 8.设置开始结束时间
        Long startTime = incidentQO.getStartTime();
        Long endTime = incidentQO.getEndTime();
        // Null and 0 both mean no bound; the two bounds may be set independently, and with the
        // FILE menu an end time adds a second upper bound on updatedTime that must also hold.
        if (Objects.nonNull(startTime) && startTime != 0) {
            RangeQueryBuilder rangeQueryBuilder =
                    QueryBuilders.rangeQuery("updatedTime").gte(startTime);
            boolQueryBuilder.must(rangeQueryBuilder);
        }

        if (Objects.nonNull(endTime) && endTime != 0) {
            RangeQueryBuilder rangeQueryBuilder =
                    QueryBuilders.rangeQuery("updatedTime").lte(endTime);
            boolQueryBuilder.must(rangeQueryBuilder);
        }


        // The builder's toString output is JSON text, so it is parsed back so that it nests as an
        // object rather than as a quoted string.
        JSONObject queryObject = new JSONObject();
        queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));

        // 设置排序 定义一个有序的Map，按照排序字段的顺序进行排序
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        // 按最新更新时间排序
        sort.put("updatedTime", false);

        // Each sort entry becomes {field: {order}}, true meaning ascending; the single
        // updatedTime=false entry gives [{"updatedTime":{"order":"DESC"}}], and the LinkedHashMap
        // keeps the order of any further keys.
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        if (sort.size() > 0) {
            for (String key : sort.keySet()) {
                Map<String, String> m = new HashMap<String, String>();
                m.put("order", sort.get(key) == true ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String, Map<String, String>> sortM = new HashMap<String, Map<String, String>>();
                sortM.put(key, m);
                orders.add(sortM);
            }
            queryObject.put("sort", orders);
        }


        // The page number and size are passed to the DAO together with the query, which returns
        // the page of entities plus pagination totals.
        Page<Incident> incidentPage = incidentDAO.selectAllByQueryPage(queryObject.toJSONString(), currentPage,
                pageSize);
        List<Incident> list = incidentPage.getList();
        if (CollectionUtils.isEmpty(list)) {
            return incidentVoPageInfo;
        }

        List<IncidentVo> result = new ArrayList<>(list.size());
        for (Incident incident : list) {
            IncidentVo incidentVo = new IncidentVo();
            BeanUtils.copyProperties(incidentVo, incident);
            incidentVo.setStatusStr(incident.getStatus().name());
            incidentVo.setLevelStr(incident.getLevel().name());
            result.add(incidentVo);
        }

        // 设置结果
        incidentVoPageInfo.setList(result);
        // Total and page count come from the DAO's pagination; the page count is narrowed to int.
        incidentVoPageInfo.setTotal(incidentPage.getPagination().getTotalCount());
        incidentVoPageInfo.setPages((int) incidentPage.getPagination().getTotalPageSize());

        return incidentVoPageInfo;
    }

    /**
     * Pages through the alert relation documents of one incident, optionally filtered by
     * message-group level; missing account or incident id yields an empty page rather than null.
     */
    @Override
    @SneakyThrows
    public PageInfo<IncidentMessageGroupRelationVo> getAlertPage(AlertQO alertQO) {

        String accountId = alertQO.getAccountId();
        String incidentId = alertQO.getIncidentId();

        // Only a zero page size is defaulted to 10; the current page is passed to the DAO as
        // given.
        alertQO.setPageSize(alertQO.getPageSize() == 0 ? 10 : alertQO.getPageSize());
        PageInfo<IncidentMessageGroupRelationVo> incidentMessageGroupRelationVoPageInfo = new PageInfo<IncidentMessageGroupRelationVo>();
        incidentMessageGroupRelationVoPageInfo.setPageNum(alertQO.getCurrentPage());
        incidentMessageGroupRelationVoPageInfo.setPageSize(alertQO.getPageSize());
        // Pre-set to an empty list so early returns never hand back a null list.
        incidentMessageGroupRelationVoPageInfo.setList(Collections.EMPTY_LIST);

        if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(incidentId)) {
            return incidentMessageGroupRelationVoPageInfo;
        }

        // 1.查询条件
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder accountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name()
                .concat(".keyword"), accountId);

        TermQueryBuilder incidentIdQueryBuilder = new TermQueryBuilder(IncidentColumn.id.name()
                .concat(".keyword"), incidentId);

        List<String> levelList;
        // The level filter applies to the nested message group level and uses the field without
        // the .keyword suffix.
        if (CollectionUtils.isNotEmpty(levelList = alertQO.getLevelList())) {
            TermsQueryBuilder levelQueryBuilder = new TermsQueryBuilder("messageGroup.level", levelList);
            boolQueryBuilder.must(levelQueryBuilder);
        }

        // Requires the messageGroup field, so only documents that carry a message group match.
        ExistsQueryBuilder messageGroup = new ExistsQueryBuilder("messageGroup");

        boolQueryBuilder.must(messageGroup).must(accountIdQueryBuilder);
        // Ties results to the incident: the parent of join type incidentId must have the given id;
        // false means the parent score is not used.
        HasParentQueryBuilder parent_type = new HasParentQueryBuilder("incidentId", incidentIdQueryBuilder, false);

        boolQueryBuilder.must(parent_type);


        JSONObject query = new JSONObject();
        query.put("query", JSONObject.parse(boolQueryBuilder.toString()));

        // The DAO maps the hits of the requested page directly to relation view objects.
        Page<IncidentMessageGroupRelationVo> incidentMessageGroupRelationVoPage = incidentDAO.selectAllByQueryPage(query.toJSONString(),
                alertQO.getCurrentPage(), alertQO.getPageSize(), IncidentMessageGroupRelationVo.class
        );
        List<IncidentMessageGroupRelationVo> lists = incidentMessageGroupRelationVoPage.getList();
        // Nothing found leaves total and pages unset and returns the pre-filled empty list.
        if (CollectionUtils.isEmpty(lists)) {
            return incidentMessageGroupRelationVoPageInfo;
        }
        incidentMessageGroupRelationVoPageInfo.setTotal(incidentMessageGroupRelationVoPage.getPagination()
                .getTotalCount());
        incidentMessageGroupRelationVoPageInfo.setPages((int) incidentMessageGroupRelationVoPage
                .getPagination().getTotalPageSize());

        incidentMessageGroupRelationVoPageInfo.setList(lists);
        return incidentMessageGroupRelationVoPageInfo;
    }

    /**
     * 转义拼接到查询语句JSON字符串中的值，防止注入
     */
    private static String escape(String value) {
        // Callers check their values for emptiness beforehand; a null here is returned as null.
        if (value == null) {
            return null;
        }
        // fastjson renders the value as a quoted JSON string literal with quotes and backslashes
        // escaped; dropping the first and last character keeps only the escaped body to splice
        // inside the query's own quotes, e.g. a"b becomes "a\"b", and a\"b is returned.
        String json = JSON.toJSONString(value);
        return json.substring(1, json.length() - 1);
    }
}
