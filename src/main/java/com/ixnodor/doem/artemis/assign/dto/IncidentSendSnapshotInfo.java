/*
 * Gathers the incident details used for a send into one object: identifiers, timestamps, merge
 * rule, source and display names, last message, severity, process status, handlers and tags.
 * Lombok @Data supplies accessors, equality and toString, while the explicit constructor sets
 * every field at once and names its parameters for libraries that build objects from properties.
 */
package com.ixnodor.doem.artemis.assign.dto;

import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import lombok.Data;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

@Data
public class IncidentSendSnapshotInfo {
    private String accountId;
    private String incidentId;
    private long incidentFirstDataTimestamp;
    private long incidentLastDataTimestamp;
    private long incidentUpdatedTime;
    private long incidentCreatedTime;
    private String mergeRuleId;
    private String mergeRuleName;
    private String sourceName;
    private String nameDisplay;
    private String nameDisplayComma;
    /**
     * Values are untyped Objects, so readers must cast them to whatever type was put in.
     */
    private Map<String, Object> lastMsg;
    private SeverityLevelEnum triggerLevel;
    private IncidentProcessStatusEnum incidentProcessStatus;
    private long incidentLastOpenTime;
    private String assignRuleName;
    private String seriNum;
    private String incidentNameText;
    private String ciId;
    private List<AlertGroupUserOfIncident> incidentHandlers;
    private List<IncidentNameTag> tags;

    /**
     * The name array must list the parameters in the same order as the signature; reordering or
     * adding a parameter without updating it maps values to the wrong properties.
     */
    @ConstructorProperties({"accountId", "incidentId", "incidentFirstDataTimestamp", "incidentLastDataTimestamp",
            "incidentUpdatedTime", "incidentCreatedTime", "mergeRuleId", "mergeRuleName", "sourceName", "nameDisplay",
            "nameDisplayComma", "lastMsg", "triggerLevel", "incidentProcessStatus", "incidentLastOpenTime",
            "assignRuleName", "seriNum", "incidentNameText", "ciId", "incidentHandlers", "tags"})
    public IncidentSendSnapshotInfo(String accountId, String incidentId, long incidentFirstDataTimestamp,
            long incidentLastDataTimestamp, long incidentUpdatedTime, long incidentCreatedTime, String mergeRuleId,
            String mergeRuleName, String sourceName, String nameDisplay, String nameDisplayComma,
            Map<String, Object> lastMsg, SeverityLevelEnum triggerLevel,
            IncidentProcessStatusEnum incidentProcessStatus, long incidentLastOpenTime, String assignRuleName,
            String seriNum, String incidentNameText, String ciId, List<AlertGroupUserOfIncident> incidentHandlers,
            List<IncidentNameTag> tags) {
        this.accountId = accountId;
        this.incidentId = incidentId;
        this.incidentFirstDataTimestamp = incidentFirstDataTimestamp;
        this.incidentLastDataTimestamp = incidentLastDataTimestamp;
        this.incidentUpdatedTime = incidentUpdatedTime;
        this.incidentCreatedTime = incidentCreatedTime;
        this.mergeRuleId = mergeRuleId;
        this.mergeRuleName = mergeRuleName;
        this.sourceName = sourceName;
        this.nameDisplay = nameDisplay;
        this.nameDisplayComma = nameDisplayComma;
        // This map, like the handler and tag lists below, is stored as passed and not copied, so
        // later changes through the caller's references also show in this snapshot.
        this.lastMsg = lastMsg;
        this.triggerLevel = triggerLevel;
        this.incidentProcessStatus = incidentProcessStatus;
        this.incidentLastOpenTime = incidentLastOpenTime;
        this.assignRuleName = assignRuleName;
        this.seriNum = seriNum;
        this.incidentNameText = incidentNameText;
        this.ciId = ciId;
        this.incidentHandlers = incidentHandlers;
        this.tags = tags;
    }
}
