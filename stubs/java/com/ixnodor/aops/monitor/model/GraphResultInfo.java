// Stand-in for the monitoring Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;

/** Opaque to the callers: only passed on to clients as JSON. The fields are those the stand-in provider fills. */
@Data
public class GraphResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String targetName;
    /** One per matching series: "dimensions" (name -> value) and "points" ([time in ms, value] pairs). */
    private List<Map<String, Object>> series;
}
