package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A merge rule that matched a message group, with the incident name it gives.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MergeRuleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private MergeRule mergeRule;
    private IncidentName incidentName;
    private IncidentDisplayName incidentDisplayName;
    /** MD5 of the incident name JSON */
    private String incidentNameIdentity;
}
