package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A filter of an assign, GC or silence rule: a merge rule plus criteria on the alert fields.
 */
@Data
public class Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mergeRuleId;

    private String mergeRuleName;

    private String alertSourceType;

    private List<Criteria> criterias;
}
