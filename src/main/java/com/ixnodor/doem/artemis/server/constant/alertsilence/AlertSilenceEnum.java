package com.ixnodor.doem.artemis.server.constant.alertsilence;

/**
 * Stored field names of an alert silence document.
 */
public enum AlertSilenceEnum {

    ID("id"),
    ACCOUNT_ID("accountId"),
    UPDATED_TIME("updatedTime"),
    IGNORE_CASE_NAME("ignoreCaseName"),
    STATUS("status"),
    ALERT_SOURCES("alertSources"),
    ALL_ALERT_SOURCES("allAlertSources");

    private String field;

    AlertSilenceEnum(String field) {
        this.field = field;
    }

    /**
     * Returns the stored field name, so IGNORE_CASE_NAME prints as "ignoreCaseName".
     */
    @Override
    public String toString() {
        return field;
    }
}
