package com.ixnodor.doem.artemis.server.constant;

/**
 * Time units a GC rule may be given.
 */
public enum TimeUnitEnum {
    MONTH,
    WEEK,
    DAY,
    HOUR,
    MINUTE;

    /**
     * True when the text is exactly a constant name; callers upper-case it first.
     */
    public static boolean isContain(String unit) {
        for (TimeUnitEnum e : values()) {
            if (e.name().equals(unit)) {
                return true;
            }
        }
        return false;
    }
}
