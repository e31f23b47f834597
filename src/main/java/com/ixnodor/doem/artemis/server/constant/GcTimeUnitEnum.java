package com.ixnodor.doem.artemis.server.constant;

/**
 * Units of a GC rule's gcTime, compared by name ignoring case.
 */
public enum GcTimeUnitEnum {
    MONTH,
    WEEK,
    DAY,
    HOUR,
    MINUTE
}
