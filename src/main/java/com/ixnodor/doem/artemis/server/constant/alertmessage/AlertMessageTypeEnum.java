package com.ixnodor.doem.artemis.server.constant.alertmessage;

/**
 * The intake an alert message came through; it selects the type-specific checks.
 */
public enum AlertMessageTypeEnum {
    REST_API,
    VES,
    ZABBIX,
    TSB,
    JKB,
    PROMETHEUS,
    KAFKA
}
