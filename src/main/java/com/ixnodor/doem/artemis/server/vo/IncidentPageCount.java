package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Number of incidents in each process status.
 */
@Data
public class IncidentPageCount {

    private long pendingCount;

    private long processingCount;

    private long closedCount;
}
