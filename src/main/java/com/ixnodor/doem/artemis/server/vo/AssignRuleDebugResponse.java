package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of an assign-rule debug run: the latest matched incidents and the total match count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssignRuleDebugResponse {

    private List<AssignRuleDebugIncidentDetail> incidents;

    private long incidentCount;
}
