package com.ixnodor.doem.artemis.server.po;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * One entry of an incident's log (ES INCIDENTLOG index): a status change, a manual note or a
 * notice sent to a receiver.
 */
@Data
public class IncidentLog extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String incidentId;
    /** IncidentLogType / IncidentLogProcessStatus name, e.g. CREATED, CLOSED, SENT, MANUAL_ADD */
    private String type;
    /** the text shown */
    private String log;
    /** epoch milliseconds of the entry */
    private Long timestamp;
    /** the incident's last open time */
    private Date createdTime;
    /** the entry time as a date, filled in for listings */
    private Date createtime;
    /** milliseconds from the incident's open to this entry */
    private Long processTime;
    /** false once deleted */
    private boolean deleteFlag;
    /** extra data: userId, userName, receivers, channels */
    private Map<String, Object> optionalData;
    /** for notices: assignment type, rule, alarm mode, send id, result status, receiver name */
    private String sendType;
    private String assignRuleId;
    private String alarmMode;
    private String sendId;
    private String status;
    private String name;
}
