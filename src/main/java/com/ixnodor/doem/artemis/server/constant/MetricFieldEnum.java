package com.ixnodor.doem.artemis.server.constant;

/**
 * Object identity fields of the workbench. toString() is the ObjectIdentity property and
 * getDatabaseField() the field under messageGroup.group that holds it.
 */
public enum MetricFieldEnum {
    BIZ("biz", "_cw_biz"),
    MODULE("module", "_cw_module");

    private String property;
    private String databaseField;

    MetricFieldEnum(String property, String databaseField) {
        this.property = property;
        this.databaseField = databaseField;
    }

    public String getDatabaseField() {
        return databaseField;
    }

    @Override
    public String toString() {
        return property;
    }
}
