package com.ixnodor.doem.artemis.server.constant;

/**
 * Stored field names of a merge rule document (also the keys of the cache removal message).
 */
public enum MergeRuleEnum {

    ID("id"),
    ACCOUNT_ID("accountId"),
    UPDATED_TIME("updatedTime"),
    IGNORE_CASE_NAME("ignoreCaseName"),
    STATUS("status"),
    DEFAULT_FLAG("isDefault"),
    ALERT_SOURCES("alertSources"),
    ALL_ALERT_SOURCES("allAlertSources");

    private String field;

    MergeRuleEnum(String field) {
        this.field = field;
    }

    /**
     * Returns the stored field name, so ALL_ALERT_SOURCES prints as "allAlertSources".
     */
    @Override
    public String toString() {
        return field;
    }
}
