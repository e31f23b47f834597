package com.ixnodor.doem.artemis.server.po;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * A message group of an incident: a child document of the incident in the ES INCIDENT index and
 * the value of INCIDENT_MESSAGEGROUP_RELATION_CACHE.
 */
@Data
public class IncidentMessageGroupRelation extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String incidentId;
    private String mergeRuleId;
    private MessageGroup messageGroup;
    /** number of messages of the group in this incident */
    private long msgCount;

    /**
     * The incident id followed by the group identity, no separator ("i1" and "g2" give "i1g2").
     * messageGroup must be set.
     */
    @Override
    public String getId() {
        return incidentId + messageGroup.getGroupIdentity();
    }

    /** The join field of the incident index: a "groupIdentity" child of its incident. */
    @JsonIgnore
    public Object getJoin() {
        return new JSONObject().fluentPut("name", "groupIdentity").fluentPut("parent", incidentId);
    }
}
