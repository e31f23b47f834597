package com.ixnodor.doem.artemis.server.constant.column;

/**
 * Fields of a raw event message; the constant name is the field name.
 */
public enum RawEventdataColumn {
    level
}
