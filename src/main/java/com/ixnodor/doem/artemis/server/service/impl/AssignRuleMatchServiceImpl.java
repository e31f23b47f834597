/*
 * Picks which assignment rules apply to an alert group. An AssignRule matches when any of its
 * sub-rules belongs to the given merge rule and every criterion of that sub-rule passes. The loop
 * collects every matching rule in list order. The first overload loads the account's rules for the
 * merge rule and hands them to the second.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.AssignRuleMatchService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class AssignRuleMatchServiceImpl implements AssignRuleMatchService {

    private static final Logger log = LoggerFactory.getLogger(AssignRuleMatchServiceImpl.class);

    @Autowired
    private AssignRuleService assignRuleService;
    @Autowired
    private MergeRuleService mergeRuleService;
    @Autowired
    private AlertSourceService alertSourceService;

    @Override
    public List<AssignRule> matchAssignRules(String accountId, String mergeRuleId, Map<String, Object> group) {
        List<AssignRule> ruleList = assignRuleService.listAllAssignRule(accountId, mergeRuleId);
        return matchAssignRules(mergeRuleId, ruleList, group);
    }

    @Override
    public List<AssignRule> matchAssignRules(String mergeRuleId, List<AssignRule> ruleList, Map<String, Object> group) {
        // An exception ends the scan: rules matched before it are still returned, later ones go
        // unchecked, and the error is only logged.
        List<AssignRule> re = new ArrayList<>();
        try {
            for (AssignRule rule : ruleList) {
                if (matchCriteria(mergeRuleId, group, rule)) {
                    re.add(rule);
                }
            }
        } catch (Exception e) {
            log.error("#%&assign_error#%&Match assign rule occured exception.", e);
        }
        return re;
    }

    @Override
    public boolean matchCriteria(String mergeRuleId, Map<String, Object> group, AssignRule rule) throws Exception {
        List<Rule> ruleList = rule.getRules();
        // One sub-rule with the right merge rule id and all criteria passing is enough; an empty
        // sub-rule list gives false.
        return ruleList.stream().anyMatch(r -> {
            String alertSourceType = r.getAlertSourceType();
            // equals is called on the sub-rule's id, so a null mergeRuleId argument just fails the
            // comparison.
            return r.getMergeRuleId().equals(mergeRuleId) &&
                    matchCriteria(group, r, alertSourceType, rule.getAccountId())
                    ;
        });
    }


    private boolean matchCriteria(Map<String, Object> group, Rule rule, String alertSourceType, String accountId) {
        // A criterion with a blank operator counts as passed. Other operators are looked up
        // lower-cased in Operator.operatorMaps, so "EQ" and "eq" resolve the same way. An operator
        // missing from the map gives null and a NullPointerException, which the caller's catch
        // turns into an early end of the scan. An empty criteria list passes.
        return rule.getCriterias().stream().allMatch(c -> StringUtils.isBlank(c.getOperator()) || Operator.operatorMaps.get(c.getOperator().toLowerCase()).calcResult(group, c));
    }

    private boolean matchByAlertSourceType(String alertSourceType, String accountId, String tagValue) {
        return Boolean.FALSE;
    }

    public static void main(String[] args) {
    }
}
