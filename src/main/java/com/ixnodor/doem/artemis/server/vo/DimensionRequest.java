package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request for the metric graphs of an incident's alerts.
 */
@Data
public class DimensionRequest {

    /**
     * Taken from the request header.
     */
    private String accountId;

    private String incidentId;

    /**
     * Keeps only alerts of this check, when set.
     */
    private String checkName;

    /**
     * Keeps only alerts whose dimension dimensionsKey has the value dimensionsQuery, when set.
     */
    private String dimensionsKey;

    private String dimensionsQuery;

    /**
     * Time range of the timelines; the incident's first and last data times when not set.
     */
    private Long startTime;

    private Long endTime;

    private Integer currentPage;

    private Integer pageSize;
}
