package com.ixnodor.doem.artemis.server.po;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Record of one notification sent for an incident by an assign rule. id equals sendId. status is
 * send, success or failed; noticeResult keeps the channel results reported back as JSON text.
 */
@Data
public class AssignLog extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String sendId;
    private String assignRuleId;
    private String assignRuleName;
    private String incidentId;
    private String incidentName;
    private String incidentLevel;
    private String seriNum;
    private String check;
    private String alertSource;
    private List<Notifier> notifierList;
    private String status;
    private String noticeResult;
    private String action;
    private long createdTime;
    /** Counts of sent notices by status ("success", "failed", "send"), each as {"number": n}. */
    private Map<String, Map> displayStatus;

    /** The join field of the assign_log index: the parent ("assign_log") of its statuses. */
    @JsonIgnore
    public String getJoin() {
        return "assign_log";
    }
}
