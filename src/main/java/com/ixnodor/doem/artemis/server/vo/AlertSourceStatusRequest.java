package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request body for setting the status of an alert source.
 */
@Data
public class AlertSourceStatusRequest {

    private String status;
}
