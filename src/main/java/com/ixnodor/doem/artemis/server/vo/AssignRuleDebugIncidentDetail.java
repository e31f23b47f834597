package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.Data;

/**
 * An incident matched by an assign-rule debug run, with up to five of its alerts.
 */
@Data
public class AssignRuleDebugIncidentDetail {

    private String incidentName;

    private String sourceName;

    private List<AssignRuleDebugAlertDetail> alerts;
}
