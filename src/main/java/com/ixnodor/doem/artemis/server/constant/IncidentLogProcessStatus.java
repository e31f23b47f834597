package com.ixnodor.doem.artemis.server.constant;

/**
 * Incident log types written when an incident changes state; the name is the log's type.
 */
public enum IncidentLogProcessStatus {
    CREATED,
    PROCESSING,
    CLOSED,
    REOPENED,
    SENT,
    EXPIRED,
    AUTO_EXPIRED
}
