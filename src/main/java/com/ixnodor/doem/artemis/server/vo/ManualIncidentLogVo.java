package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request body for adding a log entry to an incident by hand.
 */
@Data
public class ManualIncidentLogVo {

    private String incidentId;

    /**
     * Text of the entry.
     */
    private String log;
}
