package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * An object of the workbench: its level (a MetricLevelEnum name) and the identity fields of that
 * level (see MetricFieldEnum).
 */
@Data
public class ObjectIdentity {

    private String metricLevel;

    /**
     * Business system.
     */
    private String biz;

    private String module;
}
