/*
 * Statuses of a relevant alert: two plain constants, with no lookup helpers.
 */
package com.ixnodor.doem.artemis.server.constant;

public enum RelevantAlertStatusEnum {
    NOFAULT,
    RESOLVED
}
