package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request body for starting or stopping a rule; "started" (any case) starts it.
 */
@Data
public class StatusRequest {

    private String status;
}
