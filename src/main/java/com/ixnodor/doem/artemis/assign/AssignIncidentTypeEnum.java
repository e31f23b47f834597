/*
 * Four labels for how an incident stands toward assignment: updated, new, normal or reopened.
 */
package com.ixnodor.doem.artemis.assign;

/**
 * 作用：定义派单给预估事件的分类，事件更新，新增，或者已经在派单中
 */
public enum AssignIncidentTypeEnum {
    UPDATE,

    NEW,

    NORMAL,

    REOPEN
}
