package com.ixnodor.doem.artemis.server.constant;

public enum AssignRuleStatusEnum {
    STARTED,
    STOPPED;

    /**
     * True when the status names one of the constants, ignoring case.
     */
    public static boolean valid(String status) {
        for (AssignRuleStatusEnum e : values()) {
            if (e.name().equalsIgnoreCase(status)) {
                return true;
            }
        }
        return false;
    }
}
