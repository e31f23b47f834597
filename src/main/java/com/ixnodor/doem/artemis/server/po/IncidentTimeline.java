package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * The timeline of an incident: one page of its alerts with their message times. Times are epoch
 * milliseconds.
 */
@Data
public class IncidentTimeline implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String incidentId;
    private IncidentDisplayName name;
    /** true when the incident level is OK */
    private Boolean isOK;
    private List<AlertSourceRecovery> alertSourcesRecoveres;
    /** last data time minus first data time */
    private long timeWindow;
    private long lastUpdatedTime;
    private long timeLineUpperBound;
    private long alertTimelineTotalPages;
    private List<AlertTimeline> alertTimelines;
}
