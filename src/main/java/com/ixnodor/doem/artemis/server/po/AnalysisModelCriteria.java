package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A condition of an analysis node: either a group of nested criterias or a leaf that compares the
 * alert field name with value through operator.
 */
@Data
public class AnalysisModelCriteria implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String operator;
    private List<String> value;
    private List<AnalysisModelCriteria> criterias;
}
