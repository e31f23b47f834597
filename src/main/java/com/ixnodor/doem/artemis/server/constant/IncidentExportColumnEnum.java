package com.ixnodor.doem.artemis.server.constant;

/**
 * Default columns of the incident export, in column order. Each name is a property of
 * IncidentExportVO.
 */
public enum IncidentExportColumnEnum {
    level,
    seriNum,
    incidentNameText,
    checks,
    alertCount,
    createdTime,
    updatedTime,
    assignees,
    alertSourceNames,
    controlled,
    description
}
