package com.ixnodor.doem.artemis.server.constant.column;

/**
 * Fields of an alert source document; the constant name is the field name.
 */
public enum AlertSourceColumn {
    id,
    accountId,
    type,
    status,
    ignoreCaseName,
    appKey,
    isAlgorithm,
    recovered,
    recoverTime,
    createTime,
    updateTime
}
