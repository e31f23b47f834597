package com.ixnodor.doem.artemis.server.constant.column;

/**
 * Fields and child relation names of the incident index; the constant name is the ES field name.
 */
public enum IncidentColumn {
    id,
    accountId,
    incidentId,
    name,
    incidentNameText,
    description,
    level,
    status,
    processStatus,
    seriNum,
    sourceId,
    sourceName,
    alertSources,
    mergeRuleId,
    alertCount,
    isSilencedOnTriggerAlert,
    createdTime,
    updatedTime,
    messageGroup,
    group,
    alertGroupId,
    userId,
    user,
    ci,
    ciId,
    modelId
}
