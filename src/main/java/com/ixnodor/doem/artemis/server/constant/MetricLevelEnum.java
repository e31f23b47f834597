package com.ixnodor.doem.artemis.server.constant;

/**
 * Object levels of the workbench, each with the identity fields that select its objects.
 */
public enum MetricLevelEnum {
    BIZ(MetricFieldEnum.BIZ),
    MODULE(MetricFieldEnum.BIZ, MetricFieldEnum.MODULE);

    private MetricFieldEnum[] fields;

    MetricLevelEnum(MetricFieldEnum... fields) {
        this.fields = fields;
    }

    public MetricFieldEnum[] getFields() {
        return fields;
    }

    /**
     * Like valueOf, but ignores case and gives null for an unknown level.
     */
    public static MetricLevelEnum fromNameIgnoreCase(String level) {
        for (MetricLevelEnum e : values()) {
            if (e.name().equalsIgnoreCase(level)) {
                return e;
            }
        }
        return null;
    }
}
