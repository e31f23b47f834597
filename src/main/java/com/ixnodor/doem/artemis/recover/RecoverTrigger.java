/*
 * Lombok-generated data holder with accessors, equals, hashCode and toString, carrying one
 * recovery rule's tenant, time window, group identity, status and healing step with its
 * parameters.
 */
package com.ixnodor.doem.artemis.recover;

import lombok.Data;

/**
 * 触发恢复的触发器
 *
 */

@Data
public class RecoverTrigger {

    private static final long serialVersionUID = 1L;
    //租户ID
    private String accountId;
    //规则ID
    private String recoverRuleId;
    //策略开始时间
    private long startTime;
    //策略结束时间
    private long endTime;
    //group_identity
    private String groupIdentity;
    //策略状态
    private String status;
    //恢复策略
    private String healingId;
    //恢复策略入参
    private String healingParam;

}
