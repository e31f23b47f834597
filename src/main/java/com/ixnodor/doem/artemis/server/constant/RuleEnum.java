package com.ixnodor.doem.artemis.server.constant;

/**
 * Field names inside an assign rule's rules list; the constant name is the field name.
 */
public enum RuleEnum {
    mergeRuleId
}
