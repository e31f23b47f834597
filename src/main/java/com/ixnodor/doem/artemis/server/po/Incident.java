package com.ixnodor.doem.artemis.server.po;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.ignite.cache.query.annotations.QuerySqlField;

/**
 * An incident: the parent document of the ES INCIDENT index and the value of the Ignite
 * INCIDENT_CACHE / INCIDENT_IDENTITY_CACHE. The fields marked @QuerySqlField are the columns that
 * IncidentCacheServiceImpl selects from the Ignite table INCIDENT. Times are epoch milliseconds.
 */
@Data
public class Incident extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @QuerySqlField(index = true)
    private String accountId;
    /** 事件序列号, "yyyyMMdd-n" */
    private String seriNum;
    @QuerySqlField
    private IncidentName incidentName;
    /** MD5 of the incident name; incidents with the same identity merge */
    @QuerySqlField(index = true)
    private String nameIdentity;
    @QuerySqlField
    private IncidentDisplayName incidentDisplayName;
    @QuerySqlField
    private String incidentNameText;
    @QuerySqlField
    private IncidentStatusEnum status;
    @QuerySqlField
    private SeverityLevelEnum level;
    @QuerySqlField
    private IncidentProcessStatusEnum processStatus;
    /** AUTO_EXPIRED or EXPIRED once the incident has been invalidated */
    private IncidentProcessStatusEnum expiredType;
    @QuerySqlField
    private String sourceName;
    @QuerySqlField
    private String sourceId;
    @QuerySqlField
    private String mergeRuleId;
    @QuerySqlField
    private String mergeRuleName;
    /** merge rule time window in milliseconds */
    @QuerySqlField
    private long mergeRuleWindow;
    @QuerySqlField
    private int mergeRuleIsDefault;
    /** "mergeRuleId_version" of the rule that created the incident */
    @QuerySqlField
    private String mergeRuleVersionIdentity;
    @QuerySqlField
    private MergeRule mergeRule;
    @QuerySqlField
    private long initialTimeStamp;
    @QuerySqlField
    private long firstDataTimestamp;
    @QuerySqlField
    private long lastDataTimestamp;
    @QuerySqlField
    private long lastOpenTimestamp;
    @QuerySqlField
    private long resolvedTimestamp;
    @QuerySqlField
    private long alertCount;
    @QuerySqlField
    private long unresolvedAlertCount;
    /** ids of the alert sources whose alerts are in the incident */
    @QuerySqlField
    private List<String> alertSources;
    /** JSON array of the merge rule tags */
    @QuerySqlField
    private String groupTag;
    @QuerySqlField
    private long createdTime;
    @QuerySqlField
    private long updatedTime;
    private long reopenTime;
    private String ciId;
    private Set<String> ciIdList;
    private String workOrderId;
    private int processingCount;
    private long processingProcessTime;
    private int closedCount;
    private long closedProcessTime;
    private long silenceTime;
    private String isSilencedOnTriggerAlert;
    private String silenceRuleId;

    /**
     * The tags of an incident name as a mutable map of tag name to tag value; empty when there is
     * no name (a notice sent without a template, such as a forward) or the name has no tags.
     */
    public static Map<String, Object> fieldsOfIncidentName(IncidentName incidentName) {
        Map<String, Object> fields = new HashMap<>();
        if (incidentName != null && incidentName.getTags() != null) {
            for (IncidentNameTag tag : incidentName.getTags()) {
                fields.put(tag.getTagName(), tag.getTagValue());
            }
        }
        return fields;
    }

    /** The join field of the incident index: the parent ("incidentId") of its children. */
    @JsonIgnore
    public String getJoin() {
        return "incidentId";
    }
}
