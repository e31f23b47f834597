/*
 * Enum of rule field names whose toString returns the stored field string rather than the constant
 * name, so IGNORE_CASE_NAME prints as ignoreCaseName.
 */
package com.ixnodor.doem.artemis.server;

public enum GcRuleEnum {

    ID("id"),
    ACCOUNT_ID("accountId"),
    UPDATED_TIME("updatedTime"),
    NAME("name"),
    IGNORE_CASE_NAME("ignoreCaseName"),
    STATUS("status"),
    GC_TIME("gcTime"),
    FREQUENCY("frequency");

    private String field;

    GcRuleEnum(String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        return field;
    }
}
