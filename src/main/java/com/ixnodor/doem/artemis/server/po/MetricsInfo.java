/*
 * A serializable holder of eight counter maps, each from a string key to a Long count; Lombok's
 * @Data generates the getters, setters, equals and hashCode.
 */
package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Counters exported by SystemMonitorController as Prometheus metrics.
 */
@Data
public class MetricsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No map is created here, so each field stays null until a caller sets it.
     */
    private Map<String, Long> alertSourceCountMap;
    private Map<String, Long> alertCountMap;
    private Map<String, Long> alertFailCountMap;
    private Map<String, Long> currentAlertCountMap;
    private Map<String, Long> currentAlertFailCountMap;
    private Map<String, Long> currentIncidentCountMap;
    private Map<String, Long> noticeCountMap;
    private Map<String, Long> noticeFailCountMap;
}
