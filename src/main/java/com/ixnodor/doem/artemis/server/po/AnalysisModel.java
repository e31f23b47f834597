package com.ixnodor.doem.artemis.server.po;

import java.util.List;

import lombok.Data;

/**
 * An analysis model: a graph of analysis nodes (rules) linked by edges.
 */
@Data
public class AnalysisModel extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String name;
    private String ignoreCaseName;
    /** An AnalysisModelStatusEnum name. */
    private String status;
    private List<AnalysisNode> rules;
    private List<Edge> edges;
    private long createTime;
    private long updateTime;
}
