package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;

import java.util.List;

import lombok.Data;

/**
 * An incident as shown to the client. Properties sharing a name and type with the incident are
 * copied from it; the others are derived when the incident is converted.
 */
@Data
public class IncidentVO {

    private String incidentId;

    private String seriNum;

    private IncidentDisplayName incidentName;

    private String incidentNameText;

    /**
     * Enum names of level, status and process status.
     */
    private String level;

    private String status;

    private String processStatus;

    private String sourceName;

    private String sourceId;

    /**
     * Alert source names joined with ",", and the type of the first alert source.
     */
    private String alertSourceNames;

    private String sourceType;

    /**
     * False when any alert source of the incident is recycled.
     */
    private boolean alertSourcesRecovered;

    private String mergeRuleId;

    private String mergeRuleName;

    private long alertCount;

    private long unresolvedAlertCount;

    private long firstDataTimestamp;

    private long lastDataTimestamp;

    private long lastOpenTimestamp;

    private long createdTime;

    private long updatedTime;

    private long reopenTime;

    /**
     * Milliseconds since creation and since the last update.
     */
    private long lastCreateTime;

    private long lastUpdateTime;

    /**
     * Milliseconds the incident has been (or was) open.
     */
    private long durationTime;

    private String ciId;

    /**
     * True when the incident has a CI id.
     */
    private Boolean controlled;

    /**
     * Names of the handlers.
     */
    private List<String> assignees;

    /**
     * Check values of the alerts joined with "&".
     */
    private String checks;

    private String description;

    private String workOrderId;
}
