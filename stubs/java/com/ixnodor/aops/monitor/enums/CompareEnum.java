// Stand-in for the monitoring Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.aops.monitor.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Comparison used in a dimension filter. */
@Getter
@AllArgsConstructor
public enum CompareEnum {
    EQUALS("=");

    private final String compareValue;
}
