package com.ixnodor.doem.artemis.server.vo;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * An incident log entry as listed to the client. Properties are copied from IncidentLog by name
 * and type.
 */
@Data
public class IncidentLogVO {

    private String id;

    private String incidentId;

    /**
     * IncidentLogType / IncidentLogProcessStatus name.
     */
    private String type;

    private String log;

    private Long timestamp;

    private Date createtime;

    /**
     * Milliseconds from the incident's open to this entry.
     */
    private Long processTime;

    private Map<String, Object> optionalData;

    /**
     * For notices: assignment type, alarm mode, send id (for its delivery statuses), result and
     * receiver name.
     */
    private String sendType;

    private String alarmMode;

    private String sendId;

    private String status;

    private String name;
}
