/*
 * Carries one assignment plan record, linking an account, incident and assign rule with send
 * timing fields and a plan type; Lombok @Data generates its accessors, equality and toString.
 */
package com.ixnodor.doem.artemis.assign.dto;

import com.ixnodor.doem.artemis.assign.AssignPlanTypeEnum;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import lombok.Data;

@Data
public class AssignPlan extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private String accountId;
	private String incidentId;
	private String assignRuleId;
	private long createTime;
	private long incidentLastOpenTimestamp;
	private int lastSendTime;
	private int nextSendTime;
	private int cycleTime;
	private AssignPlanTypeEnum type;
	private String groupIds;
}
