package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Incident counts of the last seven days: fieldMap maps each series key to its label, list holds
 * the counts under the same keys.
 */
@Data
public class IncidentDistribution implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> fieldMap;
    private Map<String, Object> list;
}
