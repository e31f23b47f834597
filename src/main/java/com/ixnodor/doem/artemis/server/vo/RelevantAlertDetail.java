package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.MessageGroup;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * An alert with its last message split into merge, compressed and other fields, and its relevant
 * alerts.
 */
@Data
public class RelevantAlertDetail {

    /**
     * Group identity of the alert.
     */
    private String id;

    private String incidentId;

    private String level;

    private String alertSourceName;

    private long createdTime;

    private Map<String, Object> mergeFields;

    private Map<String, Object> compressedFields;

    private Map<String, Object> rawEventData;

    private List<RelevantCurrentResult> relevantCurrentResults;

    /**
     * Takes id and level from the alert; the caller sets the rest.
     */
    public static RelevantAlertDetail getRelevantAlertDetailByAlert(String incidentId, MessageGroup alert) {
        RelevantAlertDetail detail = new RelevantAlertDetail();
        detail.setId(alert.getGroupIdentity());
        detail.setIncidentId(incidentId);
        detail.setLevel(alert.getLevel().name());
        return detail;
    }
}
