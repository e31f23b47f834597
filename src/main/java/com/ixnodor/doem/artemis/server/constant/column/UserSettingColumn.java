package com.ixnodor.doem.artemis.server.constant.column;

/**
 * Fields of a user setting document and the setting keys it holds.
 */
public enum UserSettingColumn {
    id,
    column,
    search,
    refresh
}
