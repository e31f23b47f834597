package com.ixnodor.doem.artemis.server.constant;

public enum IncidentProcessStatusEnum {
    PENDING,
    PROCESSING,
    CLOSED,
    EXPIRED,
    AUTO_EXPIRED;

    /**
     * True when the text is exactly a constant name (case-sensitive), so valueOf may follow.
     */
    public static boolean isContain(String processStatus) {
        for (IncidentProcessStatusEnum e : values()) {
            if (e.name().equals(processStatus)) {
                return true;
            }
        }
        return false;
    }
}
