/*
 * Bundles the result of applying an assign rule for an account: the resolved receivers, the
 * assignment kind and an incident send snapshot. It is built in one call through the all-args
 * constructor.
 */
package com.ixnodor.doem.artemis.assign.dto;

import com.ixnodor.doem.artemis.assign.AssignInfoType;
import com.ixnodor.doem.artemis.server.po.Receiver;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;

/**
 * 分派信息
 */
@Data
public class AssignInfo {
    private String accountId;
    private String assignRuleId;
    private List<Receiver> receivers;
    private AssignInfoType assignInfoType;
    private IncidentSendSnapshotInfo incidentSendSnapshotInfo;

    /**
     * The names listed here pair with constructor parameters by position. Reordering either side
     * without the other would bind values to the wrong properties in tools that read this
     * annotation.
     */
    @ConstructorProperties({"accountId", "assignRuleId", "receivers", "assignInfoType", "incidentSendSnapshotInfo"})
    public AssignInfo(String accountId, String assignRuleId, List<Receiver> receivers, AssignInfoType assignInfoType,
            IncidentSendSnapshotInfo incidentSendSnapshotInfo) {
        this.accountId = accountId;
        this.assignRuleId = assignRuleId;
        this.receivers = receivers;
        this.assignInfoType = assignInfoType;
        this.incidentSendSnapshotInfo = incidentSendSnapshotInfo;
    }
}
