// Stand-in for the monitoring Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import lombok.Data;

@Data
public class MetricGraphModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long startTime;
    private Long endTime;
    private String modelId;
    private Long ruleId;
    private String targetName;
    private DimensionConfig dimensionConfig;
}
