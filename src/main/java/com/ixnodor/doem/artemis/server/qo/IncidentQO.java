package com.ixnodor.doem.artemis.server.qo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Incident list/export query from the web client (IncidentDAO turns it into an ES query).
 * Sort flags: 0 no sort, 1 ascending, anything else descending. Time bounds of null or 0 are open.
 */
@Data
public class IncidentQO {

    private String accountId;
    private String userId;
    /** Part of the incident name or serial number. */
    private String query;
    /** An IncidentMenuEnum name (MY, FILE, ALL...). */
    private String type;
    /** Process status names. */
    private List<String> processStatusList;
    private List<String> levelList;
    private List<String> sourceIdList;
    private List<String> sourceNameList;
    private List<String> mergeRuleIdList;
    private List<String> incidentIdList;
    /** Contains "true" and/or "false": with or without a CI. */
    private String controlled;
    /** Part of an assignee's name. */
    private String assignees;
    /** 1: silenced on the triggering alert; any other value: not. */
    private Integer isSilencedOnTriggerAlert;
    private int currentPage;
    private int pageSize;
    private int orderCreateTime;
    private int orderUpdatetime;
    private int orderAlarmNum;
    /** Created time bounds. */
    private Long startTime;
    private Long endTime;
    private Long startUpdatedTime;
    private Long endUpdatedTime;
    /** Incident name tag name -> part of its value. */
    private Map<String, String> customColumn;
    /** CI model id -> rules that one CI of that model must meet. */
    private Map<String, List<RuleQo>> modelColumn;
}
