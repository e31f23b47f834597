/*
 * Catalogues the Prometheus metrics the system exports, each with its metric name, English help
 * text, Chinese description and whether it is a counter or a gauge.
 */
package com.ixnodor.doem.artemis.constant;

import io.prometheus.client.Collector;

/**
 * @Description: prometheus参数描述枚举类
 */
public enum MetricsDescribeConstant {

    ALERT_SOURCE_COUNT("doem_alert_source_count","alertSources of system are starting counter","启动状态的告警源个数", Collector.Type.COUNTER),
    AlERT_COUNT("doem_alert_count","system received alerts counter","告警源接收总条数", Collector.Type.COUNTER),
    AlERT_FAIL_COUNT("doem_alert_fail_count","system received alerts fail counter","告警源接收总失败条数", Collector.Type.COUNTER),
    CURRENT_ALERT_COUNT("doem_current_alert_count","system received alerts counter in one minute","最近一分钟告警源接收条数", Collector.Type.GAUGE),
    CURRENT_ALERT_FAIL_COUNT("doem_current_alert_fail_count","system received alerts fail counter in one minute","最近一分钟告警源接收失败条数", Collector.Type.GAUGE),
    CURRENT_INCIDENT_COUNT("doem_current_incident_count","system received alerts counter in one minute","最近一分钟新生成事件个数", Collector.Type.GAUGE),
    NOTICE_COUNT("doem_notice_count","system send messages by channel counter","发送通知成功个数", Collector.Type.COUNTER),
    NOTICE_FAIL_COUNT("doem_notice_fail_count","system send messages by channel fail counter","发送通知失败个数", Collector.Type.COUNTER);

    private String name;
    private String description;
    private String cnDescription;
    private Collector.Type type;

    MetricsDescribeConstant(String name, String description, String cnDescription, Collector.Type type) {
        this.name = name;
        this.description = description;
        this.cnDescription = cnDescription;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters change the shared enum constant itself, so a new value is seen by every caller and
     * by findByName.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCnDescription() {
        return cnDescription;
    }

    public void setCnDescription(String cnDescription) {
        this.cnDescription = cnDescription;
    }

    public Collector.Type getType() {
        return type;
    }

    public void setType(Collector.Type type) {
        this.type = type;
    }

    /**
     * Matches a short form of the metric name: "doem_" and then every underscore are removed, and
     * the rest is compared ignoring case. For example "doem_alert_fail_count" becomes
     * "alertfailcount", so findByName("AlertFailCount") returns AlERT_FAIL_COUNT; an unknown or
     * null name returns null.
     */
    public static MetricsDescribeConstant findByName(String name){
        for (MetricsDescribeConstant describeConstant : MetricsDescribeConstant.values()) {
            String s = describeConstant.name.replace("doem_", "").replace("_", "");
            if (s.equalsIgnoreCase(name)){
                return describeConstant;
            }
        }
        return null;
    }
}
