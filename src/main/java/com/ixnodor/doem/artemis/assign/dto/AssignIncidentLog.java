/*
 * Records, for an account, whether an incident was assigned under an assign rule, with its last
 * open timestamp. Lombok @Data adds accessors, equals, hashCode and toString.
 */
package com.ixnodor.doem.artemis.assign.dto;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class AssignIncidentLog {
    private String accountId;
    private String incidentId;
    private String assignRuleId;
    private long lastOpenTimestamp;
    private boolean isAssigned;

    /**
     * Because this explicit constructor exists, Lombok generates no no-argument constructor. These
     * property names let bean-aware tools bind values through this all-args constructor.
     */
    @ConstructorProperties({"accountId", "incidentId", "assignRuleId", "lastOpenTimestamp", "isAssigned"})
    public AssignIncidentLog(String accountId, String incidentId, String assignRuleId, long lastOpenTimestamp,
            boolean isAssigned) {
        this.accountId = accountId;
        this.incidentId = incidentId;
        this.assignRuleId = assignRuleId;
        this.lastOpenTimestamp = lastOpenTimestamp;
        this.isAssigned = isAssigned;
    }
}
