package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A node of an analysis model. rule holds its conditions and queryJson the Elasticsearch query
 * built from them; edges are the links leaving it, and blnStart marks a node no link enters.
 */
@Data
public class AnalysisNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String rulename;
    /** "charts" or "mttr" for dashboard nodes. */
    private String nodeType;
    /** Comma-separated levels a dashboard node is shown for; empty for all. */
    private String level;
    private List<AnalysisModelCriteria> rule;
    private List<Edge> edges;
    private String queryJson;
    private boolean blnStart;
}
