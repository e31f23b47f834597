package com.ixnodor.doem.artemis.server.constant;

/**
 * Status of merge, silence, GC, pretreatment and recover rules. The stored value is lower case.
 */
public enum StatusEnum {

    STARTED("started"),
    STOPPED("stopped");

    private String value;

    StatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored value, so STARTED prints as "started".
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Looks a status up by its value ignoring case; an unknown or null status gives null.
     */
    public static StatusEnum getStatusEnum(String status) {
        for (StatusEnum e : values()) {
            if (e.value.equalsIgnoreCase(status)) {
                return e;
            }
        }
        return null;
    }
}
