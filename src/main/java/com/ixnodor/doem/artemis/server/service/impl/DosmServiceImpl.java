/*
 * Builds the HTML description text for an incident's work order from alert data. getLatestAlert
 * fetches the incident's alerts through AlertService and picks the most recently updated one.
 * getDescByType takes that alert and the last message map, looks up the alert source by account
 * and lower-cased source name, and picks a template by the source's type. Type-specific
 * placeholders are filled first from the message map, either HTML-escaped or set to "-". A shared
 * final pass then fills the source, level, time, status and model fields that any template may
 * carry.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.AssignVerticle;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.DosmService;
import com.ixnodor.doem.artemis.server.util.DateUtil;
import com.ixnodor.doem.artemis.server.vo.Alert;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class DosmServiceImpl implements DosmService {

    private static final Logger log = LoggerFactory.getLogger(DosmServiceImpl.class);

    /**
     * Set through the constructor; in the code shown it is used only to fetch the alert list in
     * getLatestAlert.
     */
    private AlertService alertService;

    public DosmServiceImpl(AlertService alertService) {
        this.alertService = alertService;
    }

    /**
     * Field-injected after construction, so it is still null inside the constructor; getDescByType
     * uses it to resolve the alert source whose type selects the template.
     */
    @Autowired
    private AlertSourceService alertSourceService;

    /**
     * Each template is a run of HTML paragraphs with ${name} placeholders. String.replace changes
     * nothing when a template lacks the named placeholder, which is why the shared pass at the end
     * can list fields such as modelName for every type.
     */
    private static String ZABBIX_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "<p>【告警主机】：${ip}</p>" +
            "<p>【主机名称】：${host}</p>" +
            "<p>【告警问题】：${check}</p>" +
            "<p>【问题详情】：${description}</p>" +
            "<p>【当前状态】：${triggerstatus}</p>" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【持续时间】：${time}</p>" +
            "<p>【告警等级】：${incidentLevel}</p>" +
            "<p>【事件状态】：${processStatus}</p>";

    /**
     * ${busName} sits inside a label, so the TSB branch fills both the label and the
     * ${application} value from one choice of field.
     */
    private static String TSB_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "<p>【${busName}】：${application}</p>" +
            "<p>【告警描述】：${description}</p>" +
            "<p>【告警阈值】：${alert_value}</p>" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【告警级别】：${incidentLevel}</p>" +
            "<p>【事件状态】：${processStatus}</p>";

    private static String METRIC_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "<p>【告警对象】：${targetname}</p>" +
            "<p>【检查项】：${check}</p>" +
            "<p>【规则名称】：${rulename}</p>" +
            "<p>【告警描述】：${description}</p>" +
            "<p>【统计值】：${value}</p>" +
            "<p>【告警级别】：${incidentLevel}</p>" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【事件状态】：${processStatus}</p>" +
            "<p>【模型名称】：${modelName}</p>" +
            "<p>【模型id】：${modelId}</p>" +
            "<p>【CI】：${ci}</p>" +
            "<p>【CIid】：${ciId}</p>";

    private static String DOLA_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "<p>【告警对象】：${targetname}</p>" +
            "<p>【检查项】：${check}</p>" +
            "<p>【规则名称】：${rulename}</p>" +
            "<p>【告警描述】：${description}</p>" +
            "<p>【统计值】：${value}</p>" +
            "<p>【告警级别】：${incidentLevel}</p>" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【事件状态】：${processStatus}</p>" +
            "<p>【搜索内容】：${searchcontent}</p>" +
            "<p>【日志分组】：${logsource}</p>" +
            "<p>【日志原始内容】：${_cw_message}</p>" +
            "<p>【时间字段】：${timefield}</p>" +
            "<p>【分组字段】：${group}</p>" +
            "<p>【模型名称】：${modelName}</p>" +
            "<p>【模型id】：${modelId}</p>" +
            "<p>【CI】：${ci}</p>" +
            "<p>【CIid】：${ciId}</p>";

    /**
     * ${content} takes one generated paragraph per message field instead of a fixed layout.
     */
    private static String REST_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "${content}" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【告警等级】：${incidentLevel}</p>" +
            "<p>【事件状态】：${processStatus}</p>";

    private static String JKB_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "<p>【业务系统】：${task_groups}</p>" +
            "<p>【业务名称】：${task_name}</p>" +
            "<p>【监控任务】：${task_type}</p>" +
            "<p>【监控项目】：${task_summary}</p>" +
            "<p>【检查项】：${check}</p>" +
            "<p>【告警描述】：${description}</p>" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【告警等级】：${incidentLevel}</p>" +
            "<p>【事件状态】：${processStatus}</p>";

    private static String PROMETHEUS_CONTENT =
            "<p>【告警源类型】：${sourceType}</p>" +
            "<p>【告警源名称】：${sourceName}</p>" +
            "<p>【告警对象】：${targetname}</p>" +
            "<p>【检查项】：${check}</p>" +
            "<p>【告警描述】：${description}</p>" +
            "<p>【统计值】：${value}</p>" +
            "<p>【监控指标】：${metrickey}</p>" +
            "<p>【告警级别】：${incidentLevel}</p>" +
            "<p>【告警时间】：${alertTime}</p>" +
            "<p>【事件状态】：${processStatus}</p>" +
            "<p>【模型名称】：${modelName}</p>" +
            "<p>【模型id】：${modelId}</p>" +
            "<p>【CI】：${ci}</p>" +
            "<p>【CIid】：${ciId}</p>";

    /**
     * Scans the alerts once, keeping a running latest alert by updatedTime; the key-name sets are
     * filled in the same pass.
     */
    @Override
    public Alert getLatestAlert(String accountId, Incident incident) throws IOException, ClassNotFoundException {
        List<Alert> alerts = alertService.getAlertList(accountId, incident);
        List<Alert> alertListCopy = AssignVerticle.deepCopy(alerts);

        Set<String> keySet = new HashSet<>();
        Set<String> mergeKeySet = Sets.newHashSet();
        Set<String> primaryKeySet = Sets.newHashSet();

        Alert latestAlert = null;
        for(Alert alert: alertListCopy) {
            Set<String> mKeySet = alert.getMergeKeyData().keySet();
            Set<String> pKeySet = alert.getPrimaryKeyData().keySet();
            keySet.addAll(mKeySet);
            keySet.addAll(pKeySet);
            mergeKeySet.addAll(mKeySet);
            pKeySet.removeAll(mKeySet);
            // With more than three non-merge primary keys, only the first three in the set's
            // iteration order are taken: for five keys, i counts 3, 2, 1 and the loop breaks on
            // the fourth.
            if (pKeySet.size() > 3 ) {
                int i = 3;
                for (String key : pKeySet) {
                    if(i > 0) {
                        primaryKeySet.add(key);
                        i--;
                    } else {
                        break;
                    }
                }
            } else {
                primaryKeySet.addAll(pKeySet);
            }

            // Strict greater-than keeps the earlier alert on a tie, so updated times 5, 9, 9
            // return the first 9; an empty list returns null.
            if(latestAlert == null) {
                latestAlert = alert;
            } else if (alert.getUpdatedTime() > latestAlert.getUpdatedTime()) {
                latestAlert = alert;
            }
        }
        return latestAlert;

    }

    @Override
    public String getDescByType(Alert latestAlert, Incident incident, Map<String, Object> lastMsg) throws Exception {
        log.info("#%&incident_workorder_info#%&alert:{}, lastMsg:{}", JSON.toJSONString(latestAlert), JSON.toJSONString(lastMsg));
        log.info("#%&incident_workorder_info#%&incident:{}", JSON.toJSONString(incident));
        // The source name is lower-cased before an ignore-case lookup, so a null source name ends
        // in a NullPointerException here. A lookup that finds no source fails at the getType calls
        // below.
        AlertSource alertSource = alertSourceService.doGetAlertSourceByIgnoreCaseName(incident.getAccountId(), latestAlert.getSourceName().toLowerCase());

        String result = "";
        // Types are matched ignoring case; an unmatched type reaches the HttpException at the end,
        // so a new source type needs both its own branch and its own template.
        if ("tsb".equalsIgnoreCase(alertSource.getType())) {
            result = TSB_CONTENT.replace("${description}", getValOrSpecFromMap(lastMsg, "description", "-"))
                    .replace("${alert_value}", getValOrSpecFromMap(lastMsg, "alert_value", "-"));
            boolean blnMergeFields = false;
            // mergeFields is searched before the top-level message, and within each one
            // application wins over host. For example, mergeFields {host: h1} with no application
            // gives the value h1 under the host label. The mergeFields value must be a Map, or the
            // cast fails.
            if (lastMsg.containsKey("mergeFields")) {
                Map<String, Object> mergeFields = (Map<String, Object>)lastMsg.get("mergeFields");
                if (mergeFields.containsKey("application")) {
                    result = result.replace("${application}", getValOrSpecFromMap(mergeFields, "application", "-"))
                            .replace("${busName}", "业务系统");
                    blnMergeFields = true;
                } else if (mergeFields.containsKey("host")) {
                    result = result.replace("${application}", getValOrSpecFromMap(mergeFields, "host", "-"))
                            .replace("${busName}", "主机");
                    blnMergeFields = true;
                }
            }
            // Reached when mergeFields is absent or holds neither key. If neither key is at top
            // level either, the value becomes "-" under the host label.
            if (!blnMergeFields) {
                if (lastMsg.containsKey("application")) {
                    result = result.replace("${application}", getValOrSpecFromMap(lastMsg, "application", "-"))
                            .replace("${busName}", "业务系统");
                } else if (lastMsg.containsKey("host")) {
                    result = result.replace("${application}", getValOrSpecFromMap(lastMsg, "host", "-"))
                            .replace("${busName}", "主机");
                } else {
                    result = result.replace("${application}", "-").replace("${busName}", "主机");
                }
            }
        } else if ("jkb".equalsIgnoreCase(alertSource.getType())){
            result = JKB_CONTENT.replace("${task_groups}", getValOrSpecFromMap(lastMsg, "task_groups", "-"))
                    .replace("${task_name}", getValOrSpecFromMap(lastMsg, "task_name", "-"))
                    .replace("${check}", getValOrSpecFromMap(lastMsg, "check", "-"))
                    .replace("${task_type}", getValOrSpecFromMap(lastMsg, "task_type", "-"))
                    .replace("${task_summary}", getValOrSpecFromMap(lastMsg, "task_summary", "-"))
                    .replace("${description}", getValOrSpecFromMap(lastMsg, "description", "-"));
        } else if ("zabbix".equalsIgnoreCase(alertSource.getType())){
            result = ZABBIX_CONTENT.replace("${ip}", getValOrSpecFromMap(lastMsg, "ip", "-"))
                    .replace("${host}", getValOrSpecFromMap(lastMsg, "host", "-"))
                    .replace("${check}", getValOrSpecFromMap(lastMsg, "check", "-"))
                    .replace("${time}", getValOrSpecFromMap(lastMsg, "time", "-"))
                    .replace("${description}", getValOrSpecFromMap(lastMsg, "description", "-"))
                    .replace("${triggerstatus}", getValOrSpecFromMap(lastMsg, "triggerstatus", "-"));
        } else if ("kafka".equalsIgnoreCase(alertSource.getType())){
            // A messagesource of DOLA, in any case, selects the log template with its search,
            // log-group and raw-message rows; any other or missing messagesource gets the metric
            // template.
            if (lastMsg.containsKey("messagesource") && lastMsg.get("messagesource").toString().equalsIgnoreCase("DOLA")) {
                result = DOLA_CONTENT.replace("${targetname}", getValOrSpecFromMap(lastMsg, "targetname", "-"))
                        .replace("${check}", getValOrSpecFromMap(lastMsg, "check", "-"))
                        .replace("${rulename}", getValOrSpecFromMap(lastMsg, "rulename", "-"))
                        .replace("${description}", getValOrSpecFromMap(lastMsg, "description", "-"))
                        .replace("${value}", getValOrSpecFromMap(lastMsg, "value", "-"))
                        .replace("${searchcontent}", getValOrSpecFromMap(lastMsg, "searchcontent", "-"))
                        .replace("${logsource}", getValOrSpecFromMap(lastMsg, "logsource", "-"))
                        .replace("${_cw_message}", getValOrSpecFromMap(lastMsg, "_cw_message", "-"))
                        .replace("${timefield}", getValOrSpecFromMap(lastMsg, "timefield", "-"))
                        .replace("${group}", getValOrSpecFromMap(lastMsg, "group", "-"));
            } else {
                result = METRIC_CONTENT.replace("${targetname}", getValOrSpecFromMap(lastMsg, "targetname", "-"))
                        .replace("${check}", getValOrSpecFromMap(lastMsg, "check", "-"))
                        .replace("${rulename}", getValOrSpecFromMap(lastMsg, "rulename", "-"))
                        .replace("${description}", getValOrSpecFromMap(lastMsg, "description", "-"))
                        .replace("${value}", getValOrSpecFromMap(lastMsg, "value", "-"));
            }
        } else if ("restapi".equalsIgnoreCase(alertSource.getType())) {
            // Works on a separate map, so removing sourcename and the bookkeeping keys leaves
            // lastMsg intact for the timestamp and model lookups in the shared pass.
            Map<String, Object> lastMessageReplica = assembleLastMessage(lastMsg);
            lastMessageReplica.remove("sourcename");

            String content = "";
            // Rows follow the HashMap's iteration order, not the order in which fields arrived.
            // Both label and value are escaped, and a null value renders as the text null.
            for (String key: lastMessageReplica.keySet()) {
                content += "<p>【" + escapeHtml(IncidentDisplay.internationalize(key)) + "】：" + escapeHtml(lastMessageReplica.get(key)) + "</p>";
            }

            result = REST_CONTENT.replace("${content}", content);
        } else if ("prometheus".equalsIgnoreCase(alertSource.getType())){
            result = PROMETHEUS_CONTENT.replace("${targetname}", getValOrSpecFromMap(lastMsg, "targetname", "-"))
                        .replace("${check}",  getValOrSpecFromMap(lastMsg, "check", "-"))
                        .replace("${value}",  getValOrSpecFromMap(lastMsg, "value", "-"))
                        .replace("${metrickey}",  getValOrSpecFromMap(lastMsg, "metrickey", "-"))
                        .replace("${description}",  getValOrSpecFromMap(lastMsg, "description", "-"));
        } else {
            throw new HttpException("不支持" + alertSource.getType() +"类型告警源");
        }
        // The shared pass runs after the branch, so every template gets these fields; the source
        // name is escaped, while type and level go through IncidentDisplay.internationalize. A
        // missing timestamp falls back to the current time. A present timestamp must be a Long,
        // because a cast from Object to long unboxes only that type.
        result = result.replace("${sourceType}", IncidentDisplay.internationalize(alertSource.getType().toLowerCase()))
                .replace("${sourceName}", HtmlEscapers.htmlEscaper().escape(alertSource.getName()))
                .replace("${incidentLevel}", IncidentDisplay.internationalize(incident.getLevel().toString().toLowerCase()))
                .replace("${alertTime}", DateUtil.convertTimeToString(lastMsg.get("timestamp") == null ? System.currentTimeMillis() : (long)lastMsg.get("timestamp")))
                .replace("${processStatus}", getProcessStatusDesc(incident.getProcessStatus().toString()))
                .replace("${modelName}", getValOrSpecFromMap(lastMsg, "modelname", "-"))
                .replace("${modelId}", getValOrSpecFromMap(lastMsg, "modelid", "-"))
                .replace("${ci}", getValOrSpecFromMap(lastMsg, "ciname", "-"))
                .replace("${ciId}", getValOrSpecFromMap(lastMsg, "ciid", "-"));
        return result;
    }

    /**
     * Copies every entry into a new map and then strips the storage and routing keys, so only the
     * alert's own fields remain to be listed in the restapi branch.
     */
    private static Map<String, Object> assembleLastMessage (Map<String, Object> lastMessage) {
        Map<String, Object> lastMessageReplica = Maps.newHashMap();
        lastMessageReplica.putAll(lastMessage);
        lastMessageReplica.remove("md5value");
        lastMessageReplica.remove("timestamp");
        lastMessageReplica.remove("id");
        lastMessageReplica.remove("createtime");
        lastMessageReplica.remove("alertsourceid");
        lastMessageReplica.remove("accountid");
        lastMessageReplica.remove("sourcetype");
        lastMessageReplica.remove("level");
        return lastMessageReplica;
    }

    /**
     * Returns the escaped String.valueOf of the value, or spec when the key is missing or maps to
     * null. For example, value 3.5 gives "3.5", and a value of <b> gives "&lt;b&gt;".
     */
    private String getValOrSpecFromMap(Map map, String key, String spec) {
        if(map.get(key) != null){
            return escapeHtml(map.get(key));
        }
        return spec;
    }

    /**
     * String.valueOf turns null into "null" before escaping, so callers always get text; Guava's
     * HTML escaper rewrites characters such as < and & into entities.
     */
    private static String escapeHtml(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    /**
     * Upper-cases the status first, so any case matches; every other status, including unknown
     * ones, gets the third label.
     */
    private String getProcessStatusDesc(String status) {
        switch (status.toUpperCase()) {
            case "PENDING": return "待处理";
            case "PROCESSING": return "处理中";
            default: return "事件恢复";
        }
    }
}
