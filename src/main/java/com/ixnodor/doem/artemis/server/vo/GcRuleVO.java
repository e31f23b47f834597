package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * A data clean-up rule as listed to the client.
 */
@Data
public class GcRuleVO {

    private String id;

    private String name;

    /**
     * StatusEnum name.
     */
    private String status;

    /**
     * Incidents older than gcTime gcTimeUnits are removed.
     */
    private Long gcTime;

    private String gcTimeUnit;

    private long createdTime;

    private long updatedTime;
}
