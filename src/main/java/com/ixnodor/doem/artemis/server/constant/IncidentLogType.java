package com.ixnodor.doem.artemis.server.constant;

/**
 * Incident log types; the name is the value stored in the log's type field.
 */
public enum IncidentLogType {
    CREATED,
    PROCESSING,
    CLOSED,
    REOPENED,
    SENT,
    SILENCE,
    FORWARD,
    TRANSFER
}
