package com.ixnodor.doem.artemis.server.po;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * A handler of an incident: a child document of the incident in the incident index. Lookups
 * filter on type "user", which every handler carries.
 */
@Data
public class AlertGroupUserOfIncident extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String incidentId;
    private String alertGroupId;
    private String assignRuleId;
    private String userId;
    private User user;
    private String type = "user";

    /** The join field of the incident index: an "alertGroupId" child of its incident. */
    @JsonIgnore
    public Object getJoin() {
        return new JSONObject().fluentPut("name", "alertGroupId").fluentPut("parent", incidentId);
    }
}
