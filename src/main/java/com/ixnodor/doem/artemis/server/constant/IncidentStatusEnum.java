package com.ixnodor.doem.artemis.server.constant;

public enum IncidentStatusEnum {
    UNRESOLVED,
    RESOLVED,
    OK,
    INVALID;

    /**
     * True when the text is exactly a constant name (case-sensitive), so valueOf may follow.
     */
    public static boolean isContain(String status) {
        for (IncidentStatusEnum e : values()) {
            if (e.name().equals(status)) {
                return true;
            }
        }
        return false;
    }
}
