// Stand-in for the operation types of the audit-log collection library (cwop), which no registry serves;
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.cwop.log.enums;

/** Kind of operation recorded in an audit record (stored by name). */
public enum OperateEnum {
    COMMON_CREATE,
    COMMON_UPDATE,
    COMMON_DELETE,
    COMMON_START,
    COMMON_STOP,
    COMMON_FORWARD,
    COMMON_SOLVE,
    DOEM_INVALID,
    DOEM_TAKEOVER,
    RECYCLED,
    RESTORED,
    TRANSFER
}
