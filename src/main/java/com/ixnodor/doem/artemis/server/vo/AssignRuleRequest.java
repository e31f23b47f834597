package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request body for starting or stopping an assign rule; "started" (any case) starts it.
 */
@Data
public class AssignRuleRequest {

    private String status;
}
