package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parameters of an algorithm merge rule: incident similarity thresholds, field weights and the
 * incident name pattern.
 */
@Data
public class AlgorithmParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private double avgThreshold;
    private double maxThreshold;
    private String incidentName;
    private List<FieldSimilarity> similarity;

    /**
     * Returns 0 when other holds the same parameters and 1 when any differs. Field weights are
     * compared by field, whatever their order, and as numbers when numeric ("1" equals 1.0).
     */
    public int compareTo(AlgorithmParam other) {
        if (other == null) {
            return 1;
        }
        boolean same = Double.compare(avgThreshold, other.avgThreshold) == 0
                && Double.compare(maxThreshold, other.maxThreshold) == 0
                && Objects.equals(incidentName, other.incidentName)
                && weights(similarity).equals(weights(other.similarity));
        return same ? 0 : 1;
    }

    private static Map<String, Object> weights(List<FieldSimilarity> list) {
        Map<String, Object> map = new HashMap<>();
        if (list != null) {
            for (FieldSimilarity s : list) {
                String v = s.getValue() == null ? null : s.getValue().toString().trim();
                map.put(s.getField(), NumberUtils.isCreatable(v) ? (Object) NumberUtils.createNumber(v).doubleValue() : v);
            }
        }
        return map;
    }
}
