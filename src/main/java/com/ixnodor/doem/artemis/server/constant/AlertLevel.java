package com.ixnodor.doem.artemis.server.constant;

/**
 * Alert levels as stored on incidents and alerts (the constant names are the stored values).
 */
public enum AlertLevel {
    DISASTER,
    HIGH,
    AVERAGE,
    WARNING,
    OK
}
