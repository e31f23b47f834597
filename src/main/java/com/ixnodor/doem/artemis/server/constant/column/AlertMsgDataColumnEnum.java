package com.ixnodor.doem.artemis.server.constant.column;

/**
 * Fields of a stored alert message; the constant name is the field name. Inner fields are the
 * ones the server fills in itself, which are not counted in an alert source's schema.
 */
public enum AlertMsgDataColumnEnum {
    id(true),
    accountid(true),
    alertsourceid(true),
    sourcename(true),
    sourcetype(true),
    createtime(true),
    timestamp(true),
    level(true),
    md5value(true),
    ciid(true),
    alertid(true),
    alertSourcesRecovered(true),
    targetname(false),
    description(false),
    check(false),
    host(false),
    service(false),
    application(false),
    resourcecategory(false),
    monitortype(false),
    modelid(false),
    ruleid(false);

    private boolean inner;

    AlertMsgDataColumnEnum(boolean inner) {
        this.inner = inner;
    }

    /**
     * True when the key names an inner field (exact, case-sensitive).
     */
    public static boolean isInnerField(String key) {
        for (AlertMsgDataColumnEnum e : values()) {
            if (e.inner && e.name().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
