package com.ixnodor.doem.artemis.server.constant.column;

/**
 * Fields of an alert source schema document (one document per field of a source).
 */
public enum AlertSourceSchemaColumn {
    id,
    alert_source_id,
    field_name
}
