package com.ixnodor.doem.artemis.server.constant;

/**
 * Severity of alerts, message groups and incidents, declared from least to most severe. The
 * constant name is the stored level.
 */
public enum SeverityLevelEnum {
    OK,
    WARNING,
    AVERAGE,
    HIGH,
    DISASTER;

    /**
     * True when this level is more severe than the other, by declaration order.
     */
    public boolean isHigherThan(SeverityLevelEnum other) {
        return compareTo(other) > 0;
    }

    /**
     * Severity order against the other level: 0 for the same level, negative when this one is
     * less severe, positive when more.
     */
    public int compare(SeverityLevelEnum other) {
        return compareTo(other);
    }

    /**
     * Looks a level up by name ignoring case, so "high" gives HIGH. An unknown or null level gives
     * null.
     */
    public static SeverityLevelEnum getSeverityLevelEnum(String level) {
        for (SeverityLevelEnum e : values()) {
            if (e.name().equalsIgnoreCase(level)) {
                return e;
            }
        }
        return null;
    }
}
