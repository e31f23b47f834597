package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * An alert of an incident as shown to users and bound into notification templates.
 */
@Data
public class AlertVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The alert's group identity. */
    private String id;
    private String alertName;
    private String level;
    private String description;
    private String check;
    private long createdTime;
    private long updatedTime;
    private long lastDataTimeStamp;
    private String createdTimeStr;
    private String updatedTimeStr;
    private String duration;
    /** Number of messages of the alert. */
    private long times;
    private Map<String, Object> primaryKeys;
    private Map<String, Object> mergeKey;
    private Map<String, Object> rawEventData;
}
