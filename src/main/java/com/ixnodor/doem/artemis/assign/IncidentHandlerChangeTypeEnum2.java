/*
 * Nine change reasons, split more finely than IncidentHandlerChangeTypeEnum: four assignment-rule
 * cases, including rule unmatch, and five alert-group cases, including adding and deleting users.
 */
package com.ixnodor.doem.artemis.assign;

/**
 * Description: 定义分派规则重试的异常种类  和 分派规则更新会重新下发的异常种类
 */
public enum  IncidentHandlerChangeTypeEnum2 {

    /**
     * 分派规则更新导致重新下发的异常情况
     */
    ASSIGN_RULE_DEL,
    ASSIGN_RULE_PAUSE,
    ASSIGN_RULE_ALERT_GROUP_UPDATE,
    ASSIGN_RULE_UNMATCH,

    /**
     * 分派规则重试的异常情况
     *
     */
    ALERT_GROUP_DEL,
    ALERT_GROUP_USER_DEL,
    ALERT_GROUP_USER_ADD,
    ALERT_GROUP_USER_UPDATE,
    ALERT_GROUP_USER_DISABLE;

}
