// Stand-in for the monitoring Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;
import java.util.ArrayList;
import lombok.Data;

@Data
public class DimensionConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<String> dimensions;
    private ArrayList<DimensionCondition> dimensionConditions;
}
