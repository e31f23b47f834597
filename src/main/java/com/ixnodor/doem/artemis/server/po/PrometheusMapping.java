package com.ixnodor.doem.artemis.server.po;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-appkey field mappings of Prometheus alerts: alert field name to the JSON path of its value
 * in a Prometheus alert (for example "labels.alertname").
 */
public class PrometheusMapping {

    private static final Map<String, Map<String, String>> MAPPINGS = new ConcurrentHashMap<>();

    private PrometheusMapping() {
    }

    /**
     * The mapping of the appkey, or null when it has none.
     */
    public static Map<String, String> getMapping(String appKey) {
        return MAPPINGS.get(appKey);
    }
}
