package com.ixnodor.doem.artemis.server.constant;

/**
 * Alarm mode types of a receiver (AlarmMode.type), compared by name ignoring case.
 */
public enum AlarmModeEnum {
    EMAIL,
    SMS,
    WECHAT,
    DINGTALK,
    WELINK
}
