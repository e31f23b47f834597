package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * An assign rule as listed to the client.
 */
@Data
public class AssignRuleFront {

    private String id;

    private String name;

    /**
     * AssignRuleStatusEnum name.
     */
    private String status;

    private long createdTime;

    private long updatedTime;
}
