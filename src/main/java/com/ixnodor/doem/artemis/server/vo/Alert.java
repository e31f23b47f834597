package com.ixnodor.doem.artemis.server.vo;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * One alert (message group) of an incident, as used for work orders. Serializable because the
 * work-order code deep-copies alert lists through Java serialization.
 */
@Data
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Group identity of the alert.
     */
    private String id;

    private String accountId;

    private String incidentId;

    private String level;

    /**
     * Name of the alert source.
     */
    private String sourceName;

    /**
     * JSON text of the primary key data.
     */
    private String name;

    private Map<String, Object> primaryKeyData;

    private Map<String, Object> mergeKeyData;

    /**
     * Number of messages in the alert.
     */
    private int times;

    private long createdTime;

    private long updatedTime;
}
