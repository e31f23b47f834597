package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * An analysis model as sent by a dashboard: its nodes, the dashboard type and the maximum number
 * of results (500 when null).
 */
@Data
public class DomcAnalysisModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Integer type;
    private Integer size;
    private List<AnalysisNode> nodes;
}
