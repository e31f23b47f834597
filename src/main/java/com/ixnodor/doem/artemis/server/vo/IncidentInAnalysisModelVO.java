package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An incident as shown under a node of an analysis model.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncidentInAnalysisModelVO {

    private String id;

    private IncidentNameVO incidentName;

    /**
     * Compressed field names of the incident's alert sources.
     */
    private List<String> keys;

    private String status;

    private String level;

    /**
     * Alert source names joined with "/".
     */
    private String alertSourceNames;

    private long unresolvedAlertCount;

    private long createdTime;

    private long updatedTime;
}
