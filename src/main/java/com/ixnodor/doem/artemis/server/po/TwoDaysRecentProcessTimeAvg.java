package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Response-time (PROCESSING) and repair-time (CLOSED) figures of the recent days.
 */
@Data
@AllArgsConstructor
public class TwoDaysRecentProcessTimeAvg implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ProcessTimeAvg> processTimeAvgList;

    private List<ProcessTimeAvg> closedTimeAvgList;
}
