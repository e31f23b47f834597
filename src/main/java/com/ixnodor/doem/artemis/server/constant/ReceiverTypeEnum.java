package com.ixnodor.doem.artemis.server.constant;

/**
 * Receiver types of an assign rule, compared by name ignoring case.
 */
public enum ReceiverTypeEnum {
    USER,
    GROUP,
    CMDB,
    WEBHOOK
}
