/*
 * Carries an account's assign rule, the alert group ids and user ids involved, and the kind of
 * handler change, with accessors generated by Lombok @Data.
 */
package com.ixnodor.doem.artemis.assign.dto;

import com.ixnodor.doem.artemis.assign.IncidentHandlerChangeTypeEnum;
import com.ixnodor.doem.artemis.server.po.AssignRule;

import java.util.List;

import lombok.Data;

@Data
public class AlertGroupUserChangeInfo {

    private String accountId;

    private AssignRule assignRule;

    private List<String> alertGroupIds;

    private List<String> userIds;

    private IncidentHandlerChangeTypeEnum changeType;
}
