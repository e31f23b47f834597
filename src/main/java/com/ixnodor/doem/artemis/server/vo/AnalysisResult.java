package com.ixnodor.doem.artemis.server.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Result of analysing a model: its nodes, the nodes each node affects and each node's roots.
 */
@Data
public class AnalysisResult {

    /**
     * Name of the analysis model (the property name keeps its historical spelling).
     */
    private String analsysModelName;

    private List<String> analysisNodeNameList;

    /**
     * Node name to the names of the nodes it affects, joined with "、".
     */
    private Map<String, String> affectNodeNameListMap;

    /**
     * Node name to the names of its root nodes, joined with "、".
     */
    private Map<String, String> rootNodeNameListMap;
}
