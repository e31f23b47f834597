package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Incident counts by handling state, optionally for one alert source.
 */
@Data
public class IncidentHandlerCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alertSourceName;
    /** PENDING */
    private Integer unHandler;
    /** PROCESSING */
    private Integer unResolved;
    /** the rest */
    private Integer resolved;
}
