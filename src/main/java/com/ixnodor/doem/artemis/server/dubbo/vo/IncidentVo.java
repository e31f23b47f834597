package com.ixnodor.doem.artemis.server.dubbo.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * Incident summary returned to Dubbo callers. Each long timestamp and count field reads 0 until it
 * is set.
 */
@Data
public class IncidentVo implements Serializable {
    /**
     * 事件id
     */
    private String id;
    /**
     * 事件名称文本
     */
    private String incidentNameText;
    /**
     * 事件状态
     */
    private String statusStr;
    /**
     * 事件等级检验中文
     */
    private String levelStr;

    /**
     * 规则名称
     */
    private String sourceName;

    /**
     * 规则id
     */
    private String sourceId;

    /**
     * 这个字段记录这个事件的最初触发时间戳
     *
     * @return initial trigger timestamp
     */
    private long initialTimeStamp;

    /**
     * 这个字段记录这个事件最早数据时间戳
     *
     * @return the first data timestamp
     */
    private long firstDataTimestamp;
    /**
     * 这个字段记录这个事件当前最新数据时间戳
     *
     * @return the newest data timestamp
     */
    private long lastDataTimestamp;
    /**
     * 这个字段记录这个事件最近一次被open的时间
     *
     * @return the latest open timestamp
     */
    private long lastOpenTimestamp;
    /**
     * 这个字段标识这个事件标设定为已被解决的时间戳
     *
     * @return resolved timestamp
     */
    private long resolvedTimestamp;
    /**
     * 这个字段记录这个事件中有多少条告警
     *
     * @return the number of alerts
     */
    private long alertCount;
    /**
     * 这个字段记录这个事件中有多少条未被解决的告警
     *
     * @return the number of unresolved alerts
     */
    private long unresolvedAlertCount;

    /**
     * 标签
     */
    private String groupTag;

    /**
     * Creation time of the incident record; 0 when never set.
     */
    private long createdTime;

    /**
     * Last update time of the incident record; 0 when never set.
     */
    private long updatedTime;
    /**
     * 事件对应的ci
     */
    private String ciId;

    /**
     * 事件重开时间
     */
    private long reopenTime;
}
