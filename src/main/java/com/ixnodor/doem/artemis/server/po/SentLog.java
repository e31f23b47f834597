package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Record that a notification was sent for an incident.
 */
@Data
public class SentLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String incidentId;
}
