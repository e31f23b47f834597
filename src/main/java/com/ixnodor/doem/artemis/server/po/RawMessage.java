package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * One alert message on its way into incident merging, with the merge rule result it matched and
 * the state of its alert group.
 */
@Data
public class RawMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;

    private String appId;

    private String sourceName;

    private SeverityLevelEnum level;

    private long timeStamp;

    private String groupIdentity;

    private Map<String, Object> group;

    private Map<String, Object> rawEventdata;

    private MergeRuleResult mergeRuleResult;

    private long groupLastDataTimestamp;

    private SeverityLevelEnum groupLevel;

    private Set<String> ciIdList;
}
