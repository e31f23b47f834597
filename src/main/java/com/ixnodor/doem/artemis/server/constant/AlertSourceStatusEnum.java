/*
 * Lifecycle statuses of an alert source: four plain constants, with no lookup helpers.
 */
package com.ixnodor.doem.artemis.server.constant;

public enum AlertSourceStatusEnum {
    CREATED,
    STARTED,
    STOPPED,
    DELETED
}
