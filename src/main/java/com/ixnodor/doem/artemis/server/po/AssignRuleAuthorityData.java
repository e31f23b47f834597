package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

/**
 * Result type of AssignRuleService.getDataByTag, which returns no data yet.
 */
public class AssignRuleAuthorityData implements Serializable {
    private static final long serialVersionUID = 1L;
}
