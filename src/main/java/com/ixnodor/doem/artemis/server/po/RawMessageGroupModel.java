package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * An alert message with the alert group it belongs to under one merge rule. appId and sourceId
 * are the alert source id; groupIdentity is the digest of the group's key fields.
 */
@Data
public class RawMessageGroupModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;

    private String appId;

    private String sourceId;

    private String sourceName;

    private SeverityLevelEnum level;

    private long timeStamp;

    private String groupIdentity;

    private Map<String, Object> group;

    private Map<String, Object> rawEventdata;

    private String mergeRuleId;

    /**
     * Fills the model from a normalised alert message (lower-case keys, a Long timestamp and the
     * md5value of this group) and the group's key fields. The message is copied, so later changes
     * to the caller's map do not reach this model.
     */
    public void init(Map<String, Object> alertMessageMap, Map<String, Object> primaryKeyMap) {
        this.rawEventdata = new HashMap<>(alertMessageMap);
        this.group = primaryKeyMap;
        this.accountId = (String) alertMessageMap.get(AlertMsgDataColumnEnum.accountid.name());
        this.appId = String.valueOf(alertMessageMap.get(AlertMsgDataColumnEnum.alertsourceid.name()));
        this.sourceId = this.appId;
        this.sourceName = (String) alertMessageMap.get(AlertMsgDataColumnEnum.sourcename.name());
        this.level = SeverityLevelEnum.getSeverityLevelEnum(
                String.valueOf(alertMessageMap.get(AlertMsgDataColumnEnum.level.name())).toLowerCase());
        this.timeStamp = (long) alertMessageMap.get(AlertMsgDataColumnEnum.timestamp.name());
        this.groupIdentity = (String) alertMessageMap.get(AlertMsgDataColumnEnum.md5value.name());
    }
}
