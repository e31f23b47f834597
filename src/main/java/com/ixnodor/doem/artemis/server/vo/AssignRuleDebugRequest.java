package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.Rule;

import java.util.List;

import lombok.Data;

/**
 * Rules to try in an assign-rule debug run.
 */
@Data
public class AssignRuleDebugRequest {

    private List<Rule> rules;
}
