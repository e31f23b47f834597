// Stand-in for the monitoring Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.enums.CompareEnum;
import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One dimension filter: key, comparison and value. */
@Data
@NoArgsConstructor
public class DimensionCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private CompareEnum compare;
    private String value;
    private String compareValue;

    public DimensionCondition(String key, CompareEnum compare, String value) {
        this.key = key;
        this.compare = compare;
        this.value = value;
    }
}
