/*
 * Stored form of a delayed recovery send: account, rule, due time in epoch millis, group identity
 * and the message group as JSON.
 */
package com.ixnodor.doem.artemis.recover;

import com.ixnodor.doem.artemis.server.po.BaseEntity;

import lombok.Data;

@Data
public class RecoverPlan extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    String recoverRuleId;
    long nextSendTime;
    String groupIdentity;
    String rawMessageGroupModel;
}
