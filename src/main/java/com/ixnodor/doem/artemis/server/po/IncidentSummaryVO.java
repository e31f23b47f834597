package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * The overview summary: today's incidents, unhandled and unresolved incidents, MTTA and MTTR.
 */
@Data
public class IncidentSummaryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private SummaryVO todayTotal;
    private SummaryVO unHandlerEvent;
    private SummaryVO unResolveEvent;
    private SummaryVO mtta;
    private SummaryVO mttr;
}
