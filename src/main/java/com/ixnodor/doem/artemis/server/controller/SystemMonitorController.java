/*
 * Serves a Prometheus text scrape at /metrics describing the alerting system itself.
 * getMetricsInfo collects per-account counts into one MetricsInfo. Most come from the alert
 * source, alert, incident and incident log services, but two failure counts come from caches held
 * as static maps on PrometheusMetricsManager. buildPrometheusInfo then runs
 * putDefaultCurrentCountMap, which seeds a zero for every listed alert source and stores the
 * merged maps back into those static caches. buildMapText then turns each map entry into its own
 * single-sample metric family. Because the caches are process-wide state, a scrape both reads them
 * and may replace their entries.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.constant.MetricsDescribeConstant;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.MetricsInfo;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.util.DateUtil;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.MyFormat;
import com.ixnodor.doem.artemis.server.util.PrometheusMetricsManager;
import com.google.common.collect.Maps;

import io.prometheus.client.Collector;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;

import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Api(tags = "系统自监控")
@RequestMapping(value = "/")
public class SystemMonitorController {

    private static final Logger log = LoggerFactory.getLogger(SystemMonitorController.class);

    @Autowired
    private AlertSourceService alertSourceService;
    @Autowired
    private AlertService alertService;
    @Autowired
    private IncidentService incidentService;
    @Autowired
    private IncidentLogService incidentLogService;
    @Autowired
    private PrometheusMetricsManager prometheusMetricsManager;

    /**
     * Runs every query and builds the whole exposition text before anything is written, so a
     * failure at any step is logged with its stack trace and surfaces only as the HttpUtil
     * exception.
     */
    @GetMapping(value = "/metrics")
    @ApiOperation(value = "获取系统监控指标")
    @ApiResponse(code = 200, message = "OK")
    public void getMetricsInfo(HttpServletResponse response) {
        MetricsInfo metricsInfo = new MetricsInfo();
        //查询接入成功的模块
        try {
            // Counts only alert sources in the STARTED status; these keys are plain account ids
            // and are later used verbatim as the account_id label.
            Map<String, Long> alertSourceCountMap = alertSourceService.getAlertSourceCountByStatus(AlertSourceStatusEnum.STARTED.name());
            metricsInfo.setAlertSourceCountMap(alertSourceCountMap);

            Map<String, Long> alertCount = alertService.getAlertTotalCount();
            metricsInfo.setAlertCountMap(alertCount);

            // Cumulative failure counts are read from the in-memory cache rather than queried;
            // putDefaultCurrentCountMap later replaces that cache with a zero-seeded merge when it
            // is non-empty.
            Map<String, Long> alertFailMap = PrometheusMetricsManager.alertFailMap;
            metricsInfo.setAlertFailCountMap(alertFailMap);

            Map<String, Long> currentAlertCount = alertService.getCurrentAlertCount();
            metricsInfo.setCurrentAlertCountMap(currentAlertCount);

            // 当前分钟
            long time = DateUtil.getCurrentMinuteTime(new Date()).getTime();
            // The per-minute failure cache is keyed by the millisecond value of
            // DateUtil.getCurrentMinuteTime, the same call putDefaultCurrentCountMap uses when
            // storing, so this finds the entry stored for this minute, e.g. by an earlier scrape.
            // When no entry exists, get returns null and the default seeding later supplies zeros.
            Map<Long, LinkedHashMap<String, Long>> allAlertFailMap = PrometheusMetricsManager.currentAlertFailMap;
            LinkedHashMap<String, Long> currentAlertFailMap = allAlertFailMap.get(time);
            metricsInfo.setCurrentAlertFailCountMap(currentAlertFailMap);

            // Incident counts are keyed by account id only, like the alert source counts.
            Map<String, Long> currentIncidentCount = incidentService.getCurrentIncidentCount();
            metricsInfo.setCurrentIncidentCountMap(currentIncidentCount);

            // The same query runs twice, with "success" here and "failed" below; keys hold the
            // account id followed by the notification type.
            Map<String, Long> noticeCountMap = incidentLogService.getNoticeCount("success");
            metricsInfo.setNoticeCountMap(noticeCountMap);

            Map<String, Long> noticeFailMap = incidentLogService.getNoticeCount("failed");
            metricsInfo.setNoticeFailCountMap(noticeFailMap);

            //构建prometheus信息
            List<Collector.MetricFamilySamples> samples = buildPrometheusInfo(metricsInfo);
            // Rendering into a StringWriter first means a failure while formatting leaves the
            // response body unwritten.
            Writer writer = new StringWriter();
            MyFormat.write004(writer, samples);
            // The encoding must be set before getWriter is called, because the servlet writer
            // takes its charset when it is obtained; the desc label carries text that may be
            // non-ASCII.
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(writer.toString());

        } catch (Exception e) {
            // The full stack trace is passed as the single {} argument.
            log.error("#%&assignrule_error#%&获取系统监控指标异常 {}", ExceptionUtils.getStackTrace(e));
            // Any failure, including one from a service query, is turned into the exception built
            // by HttpUtil.throwException with the codes 500 and 100001.
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Seeding must run before rendering; without it buildMapText would emit nothing for alert
     * sources that have no counts yet in the three alert-source-keyed maps. The families are
     * returned in a new list.
     */
    public List<Collector.MetricFamilySamples> buildPrometheusInfo(MetricsInfo metricsInfo) throws Exception {
        this.putDefaultCurrentCountMap(metricsInfo);
        return new ArrayList<>(buildMapText(metricsInfo));
    }

    /**
     * Turns each of the eight count maps into metric families, one family per map entry, each with
     * a single sample, so the same family name repeats across list elements once per account or
     * account/source pair. Null or empty maps are skipped. Every sample has the labels desc,
     * business_indicators and account_id, plus alert_source or type when the map key is composite.
     */
    public List<Collector.MetricFamilySamples> buildMapText(MetricsInfo metricsInfo) throws Exception {
        List<Collector.MetricFamilySamples> samplesList = new ArrayList<>();

        //alert_source_count
        Map<String, Long> alertSourceCountMap = metricsInfo.getAlertSourceCountMap();
        if (null != alertSourceCountMap && alertSourceCountMap.size() > 0) {
            // Keys here are plain account ids and go straight into account_id without splitting.
            alertSourceCountMap.forEach((key, value) -> {
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.ALERT_SOURCE_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id"), Arrays.asList(MetricsDescribeConstant.ALERT_SOURCE_COUNT.getCnDescription(), "alertSourceCount", key), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.ALERT_SOURCE_COUNT.getName(), MetricsDescribeConstant.ALERT_SOURCE_COUNT.getType(), MetricsDescribeConstant.ALERT_SOURCE_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //alert_count
        Map<String, Long> alertCountMap = metricsInfo.getAlertCountMap();
        if (null != alertCountMap && alertCountMap.size() > 0) {
            alertCountMap.forEach((key, value) -> {
                StringBuilder alertSourceName = new StringBuilder();
                // Composite keys are split on underscores: the first piece is the account id and
                // the remaining pieces, minus empty and "null" ones, are rejoined with underscores
                // as the source name. For example "110_my_src" gives account 110 and source
                // my_src, "110_null_src" gives source src, and "110_null" leaves nothing and is
                // skipped.
                String[] strArr = key.split("_");
                // Returning from the lambda skips only this entry; a key with no underscore, or
                // one like "110_" whose trailing empty piece split drops, yields fewer than two
                // pieces.
                if (strArr.length < 2) {
                    return;
                }
                // Each kept piece is prefixed with an underscore, so the builder starts with one
                // that substring(1) below strips.
                for (int i = 1; i < strArr.length; i++) {
                    if (!StringUtils.isEmpty(strArr[i]) && !"null".equalsIgnoreCase(strArr[i])) {
                        alertSourceName.append("_").append(strArr[i]);
                    }
                }
                if (StringUtils.isEmpty(alertSourceName.toString())) {
                    return;
                }

                // strArr[0] is not filtered, so a key like "_src" still yields a sample, with an
                // empty account_id.
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.AlERT_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id", "alert_source"), Arrays.asList(MetricsDescribeConstant.AlERT_COUNT.getCnDescription(), "alertCount", strArr[0], alertSourceName.substring(1)), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.AlERT_COUNT.getName(), MetricsDescribeConstant.AlERT_COUNT.getType(), MetricsDescribeConstant.AlERT_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //alert_fail_count
        Map<String, Long> alertFailCountMap = metricsInfo.getAlertFailCountMap();
        if (null != alertFailCountMap && alertFailCountMap.size() > 0) {
            // Same key parsing as alert_count. When reached through buildPrometheusInfo, this map
            // also holds a zero for every listed alert source, so idle sources still export 0.
            alertFailCountMap.forEach((key, value) -> {
                StringBuilder alertSourceName = new StringBuilder();
                String[] strArr = key.split("_");
                if (strArr.length < 2) {
                    return;
                }
                for (int i = 1; i < strArr.length; i++) {
                    if (!StringUtils.isEmpty(strArr[i]) && !"null".equalsIgnoreCase(strArr[i])) {
                        alertSourceName.append("_").append(strArr[i]);
                    }
                }
                if (StringUtils.isEmpty(alertSourceName.toString())) {
                    return;
                }
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.AlERT_FAIL_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id", "alert_source"), Arrays.asList(MetricsDescribeConstant.AlERT_FAIL_COUNT.getCnDescription(), "alertFailCount", strArr[0], alertSourceName.substring(1)), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.AlERT_FAIL_COUNT.getName(), MetricsDescribeConstant.AlERT_FAIL_COUNT.getType(), MetricsDescribeConstant.AlERT_FAIL_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //current_alert_count
        Map<String, Long> currentAlertCountMap = metricsInfo.getCurrentAlertCountMap();
        if (null != currentAlertCountMap && currentAlertCountMap.size() > 0) {
            // Same parsing again; after seeding, this map holds the counts stored for the current
            // minute, with zeros for sources without alerts.
            currentAlertCountMap.forEach((key, value) -> {
                StringBuilder alertSourceName = new StringBuilder();
                String[] strArr = key.split("_");
                if (strArr.length < 2) {
                    return;
                }
                for (int i = 1; i < strArr.length; i++) {
                    if (!StringUtils.isEmpty(strArr[i]) && !"null".equalsIgnoreCase(strArr[i])) {
                        alertSourceName.append("_").append(strArr[i]);
                    }
                }
                if (StringUtils.isEmpty(alertSourceName.toString())) {
                    return;
                }
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.CURRENT_ALERT_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id", "alert_source"), Arrays.asList(MetricsDescribeConstant.CURRENT_ALERT_COUNT.getCnDescription(), "currentAlertCount", strArr[0], alertSourceName.substring(1)), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.CURRENT_ALERT_COUNT.getName(), MetricsDescribeConstant.CURRENT_ALERT_COUNT.getType(), MetricsDescribeConstant.CURRENT_ALERT_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //current_alert_fail_count
        Map<String, Long> currentAlertFailCountMap = metricsInfo.getCurrentAlertFailCountMap();
        if (null != currentAlertFailCountMap && currentAlertFailCountMap.size() > 0) {
            // Same parsing; if the minute cache had no entry, this map holds only the seeded
            // zeros.
            currentAlertFailCountMap.forEach((key, value) -> {
                StringBuilder alertSourceName = new StringBuilder();
                String[] strArr = key.split("_");
                if (strArr.length < 2) {
                    return;
                }
                for (int i = 1; i < strArr.length; i++) {
                    if (!StringUtils.isEmpty(strArr[i]) && !"null".equalsIgnoreCase(strArr[i])) {
                        alertSourceName.append("_").append(strArr[i]);
                    }
                }
                if (StringUtils.isEmpty(alertSourceName.toString())) {
                    return;
                }
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.CURRENT_ALERT_FAIL_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id", "alert_source"), Arrays.asList(MetricsDescribeConstant.CURRENT_ALERT_FAIL_COUNT.getCnDescription(), "currentAlertFailCount", strArr[0], alertSourceName.substring(1)), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.CURRENT_ALERT_FAIL_COUNT.getName(), MetricsDescribeConstant.CURRENT_ALERT_FAIL_COUNT.getType(), MetricsDescribeConstant.CURRENT_ALERT_FAIL_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //current_incident_count
        Map<String, Long> lastMinuteIncidentCountMap = metricsInfo.getCurrentIncidentCountMap();
        if (null != lastMinuteIncidentCountMap && lastMinuteIncidentCountMap.size() > 0) {
            // Incident keys are plain account ids, like alert_source_count, and are not split.
            lastMinuteIncidentCountMap.forEach((key, value) -> {
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.CURRENT_INCIDENT_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id"), Arrays.asList(MetricsDescribeConstant.CURRENT_INCIDENT_COUNT.getCnDescription(), "currentIncidentCount", key), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.CURRENT_INCIDENT_COUNT.getName(), MetricsDescribeConstant.CURRENT_INCIDENT_COUNT.getType(), MetricsDescribeConstant.CURRENT_INCIDENT_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //notice_count
        Map<String, Long> noticeCountMap = metricsInfo.getNoticeCountMap();
        if (null != noticeCountMap && noticeCountMap.size() > 0) {
            noticeCountMap.forEach((key, value) -> {
                StringBuilder type = new StringBuilder();
                // Same account-id-first layout as the alert keys, but the rejoined remainder goes
                // into the type label instead of alert_source.
                String[] strArr = key.split("_");
                if (strArr.length < 2) {
                    return;
                }
                for (int i = 1; i < strArr.length; i++) {
                    if (!StringUtils.isEmpty(strArr[i]) && !"null".equalsIgnoreCase(strArr[i])) {
                        type.append("_").append(strArr[i]);
                    }
                }
                if (StringUtils.isEmpty(type.toString())) {
                    return;
                }
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.NOTICE_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id", "type"), Arrays.asList(MetricsDescribeConstant.NOTICE_COUNT.getCnDescription(), "noticeCount", strArr[0], type.substring(1)), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.NOTICE_COUNT.getName(), MetricsDescribeConstant.NOTICE_COUNT.getType(), MetricsDescribeConstant.NOTICE_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }

        //notice_fail_count
        Map<String, Long> noticeFailCountMap = metricsInfo.getNoticeFailCountMap();
        if (null != noticeFailCountMap && noticeFailCountMap.size() > 0) {
            // Same parsing as notice_count, applied to failed notifications.
            noticeFailCountMap.forEach((key, value) -> {
                StringBuilder type = new StringBuilder();
                String[] strArr = key.split("_");
                if (strArr.length < 2) {
                    return;
                }
                for (int i = 1; i < strArr.length; i++) {
                    if (!StringUtils.isEmpty(strArr[i]) && !"null".equalsIgnoreCase(strArr[i])) {
                        type.append("_").append(strArr[i]);
                    }
                }
                if (StringUtils.isEmpty(type.toString())) {
                    return;
                }
                Collector.MetricFamilySamples.Sample sample = new Collector.MetricFamilySamples.Sample(MetricsDescribeConstant.NOTICE_FAIL_COUNT.getName(), Arrays.asList("desc", "business_indicators", "account_id", "type"), Arrays.asList(MetricsDescribeConstant.NOTICE_FAIL_COUNT.getCnDescription(), "noticeFailCount", strArr[0], type.substring(1)), value.doubleValue());
                Collector.MetricFamilySamples samples = new Collector.MetricFamilySamples(MetricsDescribeConstant.NOTICE_FAIL_COUNT.getName(), MetricsDescribeConstant.NOTICE_FAIL_COUNT.getType(), MetricsDescribeConstant.NOTICE_FAIL_COUNT.getDescription(), Collections.singletonList(sample));
                samplesList.add(samples);
            });
        }
        // The list follows the block order above and, within a block, the iteration order of that
        // map.
        return samplesList;
    }

    /**
     * Puts a zero entry for every alert source into the three alert-source-keyed maps, merges in
     * the real counts, and stores the results in PrometheusMetricsManager's caches. Seeds are
     * inserted first and real counts are putAll'd over them, so a real count wins and a source
     * without one exports 0. Any exception, such as one from listAlertSource, is only logged, and
     * rendering continues; a failure before the final setters leaves the maps in metricsInfo as
     * they were.
     */
    public void putDefaultCurrentCountMap(MetricsInfo metricsInfo) {
        log.info("----set metrics value------begin, time:{}", LocalDateTime.now());

        try {
            // Uses the same minute key as the lookup in getMetricsInfo, so what is stored here is
            // what a later scrape in this minute reads.
            Long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();

            List<AlertSource> alertSources = alertSourceService.listAlertSource();

            LinkedHashMap<String, Long> alertFailCountMap = Maps.newLinkedHashMap();
            LinkedHashMap<String, Long> currentCountMap = Maps.newLinkedHashMap();
            LinkedHashMap<String, Long> currentFailCountMap = Maps.newLinkedHashMap();

            // The key layout accountId_name is what buildMapText splits apart; a name with
            // underscores comes back intact unless it has empty or "null" pieces, e.g. "a__b"
            // renders as "a_b".
            alertSources.forEach(alertSource -> {
                String accountId = alertSource.getAccountId();
                String alertSourceName = alertSource.getName();
                String key = accountId + "_" + alertSourceName;

                // Two sources with the same account and name collapse into one key.
                alertFailCountMap.put(key, 0L);
                currentCountMap.put(key, 0L);
                currentFailCountMap.put(key, 0L);
            });

            // The cumulative failure cache is replaced only when failures exist; with a null or
            // empty input the cache keeps its value while metricsInfo still receives the
            // zero-seeded map.
            if (null != metricsInfo.getAlertFailCountMap() && !metricsInfo.getAlertFailCountMap().isEmpty()) {
                alertFailCountMap.putAll(metricsInfo.getAlertFailCountMap());
                // 刷新失败次数的缓存
                PrometheusMetricsManager.alertFailMap = alertFailCountMap;
            }

            // Both branches store a map under the current minute; they differ only in whether real
            // counts are merged over the zeros first.
            if (null == metricsInfo.getCurrentAlertCountMap() || metricsInfo.getCurrentAlertCountMap().isEmpty()) {
                PrometheusMetricsManager.currentAlertMap.put(currentMinuteTime, currentCountMap);
            } else {
                currentCountMap.putAll(metricsInfo.getCurrentAlertCountMap());
                PrometheusMetricsManager.currentAlertMap.put(currentMinuteTime, currentCountMap);
            }

            // Same rule for failures; this also fills the minute entry whose absence made
            // getMetricsInfo pass null.
            if (null == metricsInfo.getCurrentAlertFailCountMap() || metricsInfo.getCurrentAlertFailCountMap().isEmpty()) {
                PrometheusMetricsManager.currentAlertFailMap.put(currentMinuteTime, currentFailCountMap);
            } else {
                currentFailCountMap.putAll(metricsInfo.getCurrentAlertFailCountMap());
                PrometheusMetricsManager.currentAlertFailMap.put(currentMinuteTime, currentFailCountMap);
            }

            // The seeded maps replace the originals so buildMapText renders zeros for idle
            // sources.
            metricsInfo.setAlertFailCountMap(alertFailCountMap);
            metricsInfo.setCurrentAlertCountMap(currentCountMap);
            metricsInfo.setCurrentAlertFailCountMap(currentFailCountMap);
        } catch (Exception e) {
            log.error("Get alertSourceList occoured exception.", e);
        }
        log.info("----set metrics value------end. time:{}", LocalDateTime.now());
    }
}
