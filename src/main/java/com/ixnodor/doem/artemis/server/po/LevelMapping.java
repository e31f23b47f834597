package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Maps Prometheus severities to an alert level for a Prometheus alert source.
 */
@Data
public class LevelMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the alert level */
    private String level;
    /** the Prometheus severities, separated by ";" (or "," in the request check) */
    private String prometheusLevel;
}
