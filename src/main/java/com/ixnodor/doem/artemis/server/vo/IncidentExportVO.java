package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * One exported incident row. Property names are the column keys of the export.
 */
@Data
public class IncidentExportVO {

    private String level;

    private String seriNum;

    private String incidentNameText;

    private String checks;

    private long alertCount;

    private String createdTime;

    private String updatedTime;

    /**
     * Handler names joined with ",".
     */
    private String assignees;

    private String alertSourceNames;

    private String controlled;

    private String description;
}
