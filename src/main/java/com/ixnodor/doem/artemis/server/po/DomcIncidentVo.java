package com.ixnodor.doem.artemis.server.po;

import lombok.Data;

/**
 * The few incident fields a dashboard needs.
 */
@Data
public class DomcIncidentVo extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private long lastOpenTimestamp;
    private String level;
    private String status;
}
