package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Body of the work-order creation callback: callbackId is the incident id.
 */
@Data
public class WorkOrderCallback implements Serializable {

    private static final long serialVersionUID = 1L;

    private String callbackId;

    private String workOrderId;
}
