package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.Data;

/**
 * An alert shown by an assign-rule debug run.
 */
@Data
public class AssignRuleDebugAlertDetail {

    private List<Object> primaryKey;

    private long lastUpdatedTime;
}
