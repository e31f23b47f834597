package com.ixnodor.doem.artemis.server.constant;

/**
 * Stored field names of an assign rule document.
 */
public enum AssignRuleEnum {

    ID("id"),
    ACCOUNT_ID("accountId"),
    UPDATED_TIME("updatedTime"),
    IGNORE_CASE_NAME("ignoreCaseName"),
    STATUS("status"),
    RULES("rules"),
    RECEIVERS("receivers");

    private String field;

    AssignRuleEnum(String field) {
        this.field = field;
    }

    /**
     * Returns the stored field name, so UPDATED_TIME prints as "updatedTime".
     */
    @Override
    public String toString() {
        return field;
    }
}
