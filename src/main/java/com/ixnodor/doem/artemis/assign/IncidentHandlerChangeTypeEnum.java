/*
 * Six change reasons in two groups: three assignment-rule changes and three alert-group changes,
 * as the member comments mark them.
 */
package com.ixnodor.doem.artemis.assign;

/**
 * Description: 定义分派规则重试的异常种类  和 分派规则更新会重新下发的异常种类
 */
public enum  IncidentHandlerChangeTypeEnum {

    /**
     * 分派规则更新导致重新下发的异常情况
     */
    ASSIGN_RULE_DEL,
    ASSIGN_RULE_PAUSE,
    ASSIGN_RULE_UPDATE,

    /**
     * 分派规则重试的异常情况
     *
     */
    ALERT_GROUP_DEL,
    ALERT_GROUP_USER_UPDATE,
    ALERT_GROUP_USER_DISABLE;

}
