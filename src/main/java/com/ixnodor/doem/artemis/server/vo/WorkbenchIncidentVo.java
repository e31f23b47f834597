package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;

import lombok.Data;

/**
 * An incident as listed on the workbench.
 */
@Data
public class WorkbenchIncidentVo {

    private String incidentId;

    private IncidentDisplayName incidentDisplayName;

    private String level;

    /**
     * Unresolved alert count.
     */
    private long alertCount;

    /**
     * Last data time of the incident.
     */
    private long lastOccurrenceTime;

    private String sourceName;
}
