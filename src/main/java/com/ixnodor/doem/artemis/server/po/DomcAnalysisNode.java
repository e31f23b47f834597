package com.ixnodor.doem.artemis.server.po;

import lombok.Data;

/**
 * An analysis node as sent by a dashboard, with the dashboard type it is shown on.
 */
@Data
public class DomcAnalysisNode extends AnalysisNode {
    private static final long serialVersionUID = 1L;
    private Integer dashboardType;
}
