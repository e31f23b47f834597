package com.ixnodor.doem.artemis.server.constant;

/**
 * Levels an incoming alert message may carry. The constant name is the value stored in the
 * message's level field.
 */
public enum AlertMessageStatusEnum {
    DISASTER,
    HIGH,
    AVERAGE,
    WARNING,
    OK;

    /**
     * Looks a level up by name ignoring case, so "warning" gives WARNING. An unknown or null level
     * gives null.
     */
    public static AlertMessageStatusEnum getAlertMsgStatus(String status) {
        for (AlertMessageStatusEnum e : values()) {
            if (e.name().equalsIgnoreCase(status)) {
                return e;
            }
        }
        return null;
    }
}
