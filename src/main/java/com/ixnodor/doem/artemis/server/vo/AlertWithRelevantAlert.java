package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.MessageGroup;

import lombok.Data;

/**
 * An alert of an incident that has relevant alerts above the confidence threshold.
 */
@Data
public class AlertWithRelevantAlert {

    /**
     * Group identity of the alert.
     */
    private String id;

    private String incidentId;

    /**
     * Display name built from the alert's merge and compressed fields.
     */
    private String name;

    private String level;

    /**
     * Number of qualifying relevant alerts.
     */
    private int times;

    private long createdTime;

    private long lastDataTimeStamp;

    /**
     * Takes id, level and timestamps from the alert; the caller sets name and times.
     */
    public static AlertWithRelevantAlert getRelevantAlertByAlert(String incidentId, MessageGroup alert) {
        AlertWithRelevantAlert result = new AlertWithRelevantAlert();
        result.setId(alert.getGroupIdentity());
        result.setIncidentId(incidentId);
        result.setLevel(alert.getLevel().name());
        result.setCreatedTime(alert.getCreatedTime());
        result.setLastDataTimeStamp(alert.getLastDataTimeStamp());
        return result;
    }
}
