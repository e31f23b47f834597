/*
 * Serializable value object linking one alert message group to an incident, with the tenant, merge
 * rule id, message count and a derived id.
 */
package com.ixnodor.doem.artemis.server.dubbo.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class IncidentMessageGroupRelationVo implements Serializable {
    private static final long serialVersionUID = 1576789291942905721L;
    /**
     * 租户id
     */
    private String accountId;

    /**
     * 告警组信息
     */
    private MessageGroupVo messageGroup;

    /**
     * 事件id
     */
    private String incidentId;

    /**
     * 唯一指标id
     */
    private String mergeRuleId;

    /**
     * 该组中的消息条数
     */
    private long msgCount;

    /**
     * Joins incidentId and the group identity with no separator; throws NullPointerException when
     * messageGroup is null.
     */
    public String getId(){
        return incidentId + messageGroup.getGroupIdentity();
    }
}
