package com.ixnodor.doem.artemis.server.constant.alertmessage;

/**
 * The testmark header of a VES push: only "real" messages are processed.
 */
public enum AlertMessagePushMarkEnum {
    real,
    test;

    /**
     * True when the mark is exactly a constant name.
     */
    public static boolean isContained(String mark) {
        for (AlertMessagePushMarkEnum e : values()) {
            if (e.name().equals(mark)) {
                return true;
            }
        }
        return false;
    }
}
