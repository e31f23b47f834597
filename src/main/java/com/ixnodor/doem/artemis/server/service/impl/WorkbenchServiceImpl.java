/*
 * Builds the workbench's incident views. One method returns a paged incident list whose query text
 * is rendered from a Beetl template. The other counts pending, unresolved incidents per module
 * with a hand-built Elasticsearch aggregation query. The constructor loads the template once and
 * keeps the DAO, and both public methods query through that DAO. The single template instance is
 * shared by all callers, so parameter binding and rendering happen under a lock on it.
 * packAlertCount then folds the aggregation buckets into a flat map from key to count string.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.MetricFieldEnum;
import com.ixnodor.doem.artemis.server.constant.MetricLevelEnum;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.WorkbenchService;
import com.ixnodor.doem.artemis.server.util.statistical.StatisticalTemplateUtils;
import com.ixnodor.doem.artemis.server.vo.ObjectIdentity;
import com.ixnodor.doem.artemis.server.vo.WorkbenchIncidentVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.FileResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  工作台service 工单视图相关
 */
public class WorkbenchServiceImpl implements WorkbenchService {

    private static final Logger log = LoggerFactory.getLogger(WorkbenchServiceImpl.class);
    // workbench工单视图列表
    private Template workbenchTemplate;

    private IncidentDAO incidentDAO ;

    /**
     * Template loading can throw IOException, which fails construction. The template root is a
     * plain file path, so it resolves against the process working directory.
     */
    public WorkbenchServiceImpl(IncidentDAO incidentDAO) throws IOException {
        //初始化模板
        FileResourceLoader resourceLoader = new FileResourceLoader("conf/query-template/");
        Configuration cfg = Configuration.defaultConfiguration();
        GroupTemplate gt = new GroupTemplate(resourceLoader, cfg);
        //加载query的模板
        workbenchTemplate = gt.getTemplate("/workbench.tpl");
        this.incidentDAO = incidentDAO;
    }

    /**
     * 工作台分页查询工单列表
     */
    @Override
    public Page<WorkbenchIncidentVo> getIncidentModelVO(String accountId, ObjectIdentity oi, int currentPage, int pageSize) throws Exception {
        // The page starts with the caller's page number and size; its list and total count are
        // filled in just before return.
        Page<WorkbenchIncidentVo> page = new Page<WorkbenchIncidentVo>((long) currentPage, (long) pageSize);
        // The object's metric level decides which fields take part in the query. Only those fields
        // plus metricLevel are copied into a fresh ObjectIdentity, so any other properties of oi
        // never reach the template.
        MetricFieldEnum[] metricFieldEnums = MetricLevelEnum.fromNameIgnoreCase(oi.getMetricLevel()).getFields();
        Map<String, String> query = new HashMap<>();
        for (int i = 0; i < metricFieldEnums.length; i++) {
            // Each property is read by the constant's toString() but stored under its name();
            // populate later writes it back by that map key.
            query.put(metricFieldEnums[i].name(), BeanUtils.getSimpleProperty(oi, metricFieldEnums[i].toString()));
        }
        query.put("metricLevel", oi.getMetricLevel());
        ObjectIdentity queryOi = new ObjectIdentity();
        BeanUtils.populate(queryOi, query);
        String workbenchQuery;
        // Binding parameters changes the shared template, so binding and rendering must happen
        // together. Without the lock, two concurrent requests could render each other's
        // parameters.
        synchronized (workbenchTemplate) {
            StatisticalTemplateUtils.workbenchIncidentListTemplateBindParams(workbenchTemplate, accountId, queryOi);
            workbenchQuery = workbenchTemplate.render();
        }
        // The DAO runs the rendered query with the caller's paging.
        Page<Incident> incidentPage = incidentDAO.selectAllByQueryPage(workbenchQuery, currentPage, pageSize);
        List<WorkbenchIncidentVo> workbenchIncidentVoList = new ArrayList<>();
        // An empty result still yields a page, with an empty list and the DAO's total.
        if (CollectionUtils.isNotEmpty(incidentPage.getList())) {
            incidentPage.getList().stream().forEach(
                    (incident -> {
                        WorkbenchIncidentVo workbenchIncidentVo = new WorkbenchIncidentVo();
                        workbenchIncidentVo.setIncidentId(incident.getId());
                        workbenchIncidentVo.setAlertCount(incident.getUnresolvedAlertCount());
                        workbenchIncidentVo.setIncidentDisplayName(incident.getIncidentDisplayName());
                        // The level is exposed as its enum constant name.
                        workbenchIncidentVo.setLevel(incident.getLevel().name());
                        workbenchIncidentVo.setLastOccurrenceTime(incident.getLastDataTimestamp());
                        workbenchIncidentVo.setSourceName(incident.getSourceName());
                        workbenchIncidentVoList.add(workbenchIncidentVo);
                    }));
        }
        // The total comes from the DAO's pagination, not from the size of this page's list.
        page.setList(workbenchIncidentVoList, incidentPage.getPagination().getTotalCount());
        return page;
    }

    @Override
    public Map<String, String> serviceModule(String accountId, MetricFieldEnum level) throws Exception {
        int value = Integer.MAX_VALUE;
        // Matches child documents whose parent incident belongs to the account, has processStatus
        // PENDING and has a status other than OK or RESOLVED, and which carry the grouping field
        // for the given level. The terms aggregation keys each bucket by script as "<_cw_biz
        // value>#<level field value>" and returns at most 1000 buckets. A nested cardinality
        // counts distinct incidentIds per bucket, and size 0 returns aggregations only.
        String query = "{" +
                "\"query\":{" +
                "\"bool\":{" +
                "\"must\":[{" +
                "\"has_parent\":{" +
                "\"parent_type\":\"incidentId\"," +
                "\"query\":{" +
                "\"bool\":{" +
                "\"must\":[{" +
                "\"term\":{" +
                "\"accountId.keyword\":\"" + accountId + "\"" +
                "}" +
                "},{" +
                "\"term\":{" +
                "\"processStatus.keyword\":{" +
                "\"value\":\"PENDING\"" +
                "}" +
                "}" +
                "}]," +
                "\"must_not\":[{" +
                "\"term\":{" +
                "\"status.keyword\":{" +
                "\"value\":\"OK\"" +
                "}" +
                "}" +
                "},{" +
                "\"term\":{" +
                "\"status.keyword\":{" +
                "\"value\":\"RESOLVED\"" +
                "}" +
                "}" +
                "}]" +
                "}" +
                "}" +
                "}" +
                "},{" +
                "\"exists\":{" +
                "\"field\":\"messageGroup.group." + level.getDatabaseField() + "\"" +
                "}" +
                "}]" +
                "}" +
                "}" +
                ",\"aggs\":{" +
                "\"count\":{" +
                "\"terms\":{\"size\": 1000" +
                ",\"script\":{" +
                "\"source\":\"doc['messageGroup.group._cw_biz.keyword'].value+'#'+doc['messageGroup.group." + level.getDatabaseField() + ".keyword'].value\"" +
                "}" +
                "}" +
                ",\"aggs\":{" +
                "\"count\":{" +
                "\"cardinality\":{" +
                "\"field\":\"incidentId.keyword\"" +
                "}" +
                "}" +
                "}" +
                "}" +
                "}," +
                "\"size\":0" +
                "}";

        // packAlertCount expects the "count" aggregation, with its buckets, at the top level of
        // this result.
        JSONObject jsonObject = incidentDAO.aggsByQuery(query);
        Map<String, String> applications = new HashMap<>();
        // The map stays empty when the response has no buckets.
        packAlertCount(jsonObject, applications); // 将告警数据按照业务系统打包
        return applications;
    }

    /**
     * 按业务系统打包
     */
    private void packAlertCount(JSONObject jsonObject, Map<String, String> application) {
        String strCount = "count";
        String strSplit = "#";
        String strKey = "key";
        // If the aggregation or its buckets are missing, the method returns and leaves the map
        // untouched.
        if (!jsonObject.containsKey(strCount)) {
            return;
        }
        JSONObject bizCount = jsonObject.getJSONObject(strCount);
        if (!bizCount.containsKey("buckets")) {
            return;
        }
        JSONArray buckets = bizCount.getJSONArray("buckets");

        Map<String, List<Map<String, Integer>>> hasBizMap = new HashMap<>();
        Map<String, Integer> noBizMap = new HashMap<>();
        for (int i = 0; i < buckets.size(); i++) {
            JSONObject bucket = buckets.getJSONObject(i);

            // The bucket key is split on '#'. The value is the distinct-incident count from the
            // nested cardinality aggregation.
            String[] key = bucket.getString(strKey).split(strSplit);
            Integer value = bucket.getJSONObject(strCount).getIntValue("value");

            // A bucket whose business-system part is present and not the text "null" is grouped
            // under its second part, the module, keeping the full key with its count. For example,
            // "crm#orderSvc" with 3 becomes hasBizMap["orderSvc"] = [{"crm#orderSvc": 3}].
            if (key.length >= 2 && key[0] != null && !key[0].equalsIgnoreCase("null")) {
                if (hasBizMap.get(key[1]) == null) {
                    hasBizMap.put(key[1], new ArrayList<Map<String, Integer>>()); // 存"业务系统--告警级别"的码表
                }

                Map<String, Integer> map = new HashMap<>();
                map.put(bucket.getString(strKey), value);  // 存 "业务系统--告警级别"--告警数量
                hasBizMap.get(key[1]).add(map); // 按分隔符后的模块名分组，存"业务系统--告警级别"的码表

            } else {
                // Without a business system, only the text after the last '#' is kept; a key with
                // no '#' is kept whole. "null#orderSvc" with 2 becomes noBizMap["orderSvc"] = 2,
                // and a later bucket with the same suffix overwrites it.
                String keyStr = bucket.getString(strKey);
                Integer index = keyStr.lastIndexOf(strSplit) < 0 ? 0 : keyStr.lastIndexOf(strSplit) + 1;
                noBizMap.put(keyStr.substring(index), value);
            }
        }

        // 根据 "业务系统--告警级别"，将没有业务系统的告警数量，匹配到有业务系统的列表中
        for (String key : noBizMap.keySet()) {
            // A module with no grouped entries is output under its bare name. Otherwise its count
            // is added to every grouped entry of that module, so the example above becomes
            // "crm#orderSvc" = 5 and no bare "orderSvc" key is written.
            if (hasBizMap.get(key) == null) {
                application.put(key, noBizMap.get(key) + "");
            } else {
                hasBizMap.get(key).forEach(map1 -> map1.forEach((reKey, reValue) -> {
                            map1.put(reKey, reValue + noBizMap.get(key));
                        }
                ));
            }
        }

        // 根据 "业务系统--告警级别"，将有业务系统的告警数量，收集到告警数组中
        hasBizMap.forEach((key, map1) -> map1.forEach(reMap -> reMap.forEach((reKey, reValue) -> {
                    // Grouped entries are written last, under their full key, with counts turned
                    // into strings.
                    String s = application.put(reKey, reValue + "");
                })
        ));

    }


    /**
     * Joins one fragment per level, named "<name>Count", each a terms aggregation on the level's
     * keyword field with a nested distinct-incident count. The final comma is cut off, so an empty
     * list has no comma and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private String packEsQuery(List<MetricFieldEnum> levelList) {
        String esQuery = "";
        for (MetricFieldEnum level : levelList) {
            esQuery += "\"" + level.name() + "Count\":{\"terms\":{\"field\":\"messageGroup.group." + level.getDatabaseField() + ".keyword\"},\"aggs\":{\"count\":{\"cardinality\":{\"field\":\"incidentId.keyword\"}}}},";
        }
        return esQuery.substring(0, esQuery.lastIndexOf(","));
    }

    /**
     * Prints a fixed sample query for account demoAccountId. It differs from serviceModule's
     * query: it has no processStatus filter, it also excludes status INVALID and level OK, and its
     * script keys each bucket by the business-system field joined to itself.
     */
    public static void main(String[] args) {
        String aa = "{" +
                "\"query\":{" +
                "\"bool\":{" +
                "\"must\":[{" +
                "\"has_parent\":{" +
                "\"parent_type\":\"incidentId\"," +
                "\"query\":{" +
                "\"bool\":{" +
                "\"must\":[{" +
                "\"term\":{" +
                "\"accountId.keyword\":\"demoAccountId\"" +
                "}" +
                "}]," +
                "\"must_not\":[{" +
                "\"term\":{" +
                "\"status.keyword\":{" +
                "\"value\":\"OK\"" +
                "}" +
                "}" +
                "},{" +
                "\"term\":{" +
                "\"status.keyword\":{" +
                "\"value\":\"INVALID\"" +
                "}" +
                "}" +
                "},{" +
                "\"term\":{" +
                "\"status.keyword\":{" +
                "\"value\":\"RESOLVED\"" +
                "}" +
                "}" +
                "},{" +
                "\"term\":{" +
                "\"level.keyword\":{" +
                "\"value\":\"OK\"" +
                "}" +
                "}" +
                "}]" +
                "}" +
                "}" +
                "}" +
                "},{" +
                "\"exists\":{" +
                "\"field\":\"messageGroup.group._cw_biz\"" +
                "}" +
                "}]" +
                "}" +
                "}" +
                ",\"aggs\":{" +
                "\"count\":{" +
                "\"terms\":" +
                "{\"script\":{" +
                "\"source\":\"doc['messageGroup.group._cw_biz.keyword'].value +'#'+ doc['messageGroup.group._cw_biz.keyword'].value\"" +
                "}" +
                "},\"aggs\":{" +
                "\"count\":{" +
                "\"cardinality\":{" +
                "\"field\":\"incidentId.keyword\"" +
                "}" +
                "}" +
                "}" +
                "}" +
                "}," +
                "\"size\":0" +
                "}";
        System.out.println(aa);
    }

}
