package com.ixnodor.doem.artemis.server.constant;

/**
 * Alert source types. getSourceName() is the type text stored on an alert source (lower case);
 * for PHOEBE it is also the alert source name reserved for that type.
 */
public enum AlertSourceTypeEnum {
    RESTAPI("restapi", false),
    KAFKA("kafka", false),
    PROMETHEUS("prometheus", false),
    ZABBIX("zabbix", false),
    VES("ves", false),
    TSB("tsb", true),
    JKB("jkb", true),
    PHOEBE("phoebe", false),
    PHOEBE_LOG("phoebe_log", false),
    PHOEBE_LOG_PATTERN("phoebe_log_pattern", false);

    private String sourceName;
    /**
     * True for the types whose pushed messages are signed with a token from the sending system
     * (tokenFromOtherOS).
     */
    private boolean tokenRequired;

    AlertSourceTypeEnum(String sourceName, boolean tokenRequired) {
        this.sourceName = sourceName;
        this.tokenRequired = tokenRequired;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * True when the type is exactly the source name of a constant.
     */
    public static boolean valideType(String type) {
        for (AlertSourceTypeEnum e : values()) {
            if (e.sourceName.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when sources of this type must carry tokenFromOtherOS.
     */
    public static boolean validateTypeExistToken(String type) {
        for (AlertSourceTypeEnum e : values()) {
            if (e.sourceName.equals(type)) {
                return e.tokenRequired;
            }
        }
        return false;
    }
}
