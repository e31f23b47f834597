package com.ixnodor.doem.artemis.server.po;

import java.util.List;

import lombok.Data;

/**
 * A data clean-up (GC) rule: incidents matching rules and older than gcTime gcTimeUnits (a
 * GcTimeUnitEnum name) are removed.
 */
@Data
public class GcRule extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String name;
    private String ignoreCaseName;
    /** A StatusEnum name. */
    private String status;
    private int version;
    private Long gcTime;
    private String gcTimeUnit;
    private List<Rule> rules;
    private long createdTime;
    private long updatedTime;
}
