package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * A message group (an alert): the messages of one group identity. Kept in the Ignite
 * GROUP_IDENTITY_CACHE (ES ALERT index) and as "messageGroup" of an IncidentMessageGroupRelation.
 * Times are epoch milliseconds.
 */
@Data
public class MessageGroup extends BaseEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String groupIdentity;
    /** the grouped fields of the latest message */
    private Map<String, Object> group;
    /** alert source id */
    private String appId;
    private SeverityLevelEnum level;
    private String recommondLevel;
    private String description;
    private String checkName;
    private Set<String> ciIdList;
    private long lastDataTimeStamp;
    private long lastOpenTimestamp;
    private long createdTime;
    private long updatedTime;
    private long msgCount;

    /** A shallow copy. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
