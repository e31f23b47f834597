package com.ixnodor.doem.artemis.server.constant;

/**
 * Result of one notice send, stored by name in the incident send log.
 */
public enum AssignLogStatusEnum {
    success,
    failed
}
