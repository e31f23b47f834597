/*
 * Decides which merge rules apply to an alert group and derives the incident naming data for each
 * match. Rules are loaded per account and alert source, and each rule's criteria tree is evaluated
 * recursively against the group map. Each matching rule yields an IncidentName, an MD5 identity of
 * that name, and a display name with a fallback label. Errors during loading or matching are
 * logged and turned into an empty list.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.Condition;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.service.MergeRuleMatchService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.util.Md5Util;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class MergeRuleMatchServiceImpl implements MergeRuleMatchService {

    private static final Logger log = LoggerFactory.getLogger(MergeRuleMatchServiceImpl.class);

    @Autowired
    private MergeRuleService mergeRuleService;

    @Override
    public List<MergeRuleResult> matchMergeRule(String accountId, String appId, Map<String, Object> group) {
        // Any exception from loading or matching is logged with its stack trace, and an empty list
        // is returned instead of propagating the exception.
        try {
            List<MergeRule> rules = mergeRuleService.listMergeRules(accountId, appId);
            return matchMergeRule(rules, appId, group);

        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return new ArrayList<>();
        }

    }

    @Override
    public List<MergeRule> matchMergeRuleForJH(String accountId, String appId, Map<String, Object> rawMessageMap){
        try {
            List<MergeRule> rules = mergeRuleService.listMergeRules(accountId, appId);
            // The result stays null when the account has no rules for the source. It is an empty
            // list when rules exist but none match, or when an exception occurs.
            List<MergeRule> result = null;
            if (!CollectionUtils.isEmpty(rules)) {
                result = new ArrayList<MergeRule>();
                for (MergeRule mergeRule : rules) {
                    if (matchRule(rawMessageMap, mergeRule.getTags(), mergeRule.getCriteria())) {
                        result.add(mergeRule);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return new ArrayList<>();
        }

    }


    @Override
    public List<MergeRuleResult> matchMergeRule(List<MergeRule> rules, String appId, Map<String, Object> group) {
        // Null or empty rules give an empty result. A group can match several rules and then gets
        // one result per rule.
        if(CollectionUtils.isEmpty(rules)){
            rules = new ArrayList<>();
        }
        List<MergeRuleResult> re = new ArrayList<>();
        for (MergeRule mergeRule : rules) {
            if (matchRule(group, mergeRule.getTags(), mergeRule.getCriteria())) {
                log.info("appId : {}, ruleId : {}, group : {} ", appId, mergeRule.getId(), JSON.toJSONString(group));
                IncidentName incidentName = generateIncidentName(group, appId, mergeRule);
                String incidentNameIdentity=getIncidentNameIdentity(incidentName);
                IncidentDisplayName incidentDisplayName = generateIncidentDisplayName(group, mergeRule);
                re.add(new MergeRuleResult(mergeRule, incidentName,incidentDisplayName,incidentNameIdentity));
            }
        }
        return re;
    }

    @Override
    public IncidentName generateIncidentName(Map<String, Object> group, String appId, MergeRule matchRule) {
        IncidentName incidentName = new IncidentName();
        List<String> matchRuleTags = matchRule.getTags();
        // Unlike the display name, the tag list stays null when the rule has no tags.
        List<IncidentNameTag> nameTags = null;
        if (CollectionUtils.isNotEmpty(matchRuleTags)) {
            nameTags = new ArrayList<>();
            for (String tag : matchRuleTags) {

                Object o = group.get(tag);

                if(o!=null){

                    // Strings are kept only if not blank, while any non-null non-string value is
                    // kept. Example: tags [host, port] with group {host:" ", port:80} yields only
                    // port:80.
                    if(o instanceof  String){
                        if (StringUtils.isNotBlank(String.valueOf(o))) {
                            nameTags.add(new IncidentNameTag(tag, o));
                        }
                    }else{
                        nameTags.add(new IncidentNameTag(tag, o));
                    }

                }

            }

        }
        incidentName.setTags(nameTags);
        // Without cross-source merging, the appId becomes part of the name. The same tag values
        // from two sources then give different identities.
        if (!matchRule.getCrossSourceMerge()) {
            incidentName.setAlertSourceId(appId);
        }
        incidentName.setMergeRuleId(matchRule.getId());
        return incidentName;
    }

    @Override
    public IncidentDisplayName generateIncidentDisplayName(Map<String, Object> group, MergeRule matchRule) {
        IncidentDisplayName incidentDisplayName = new IncidentDisplayName();
        List<String> matchRuleTags = matchRule.getTags();
        List<IncidentNameTag> nameTags = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(matchRuleTags)) {
            for (String tag : matchRuleTags) {
                Object o = group.get(tag);
                if(o!=null){

                    if(o instanceof  String){
                        if (StringUtils.isNotBlank(String.valueOf(o))) {
                            nameTags.add(new IncidentNameTag(tag, o));
                        }
                    }else{
                        nameTags.add(new IncidentNameTag(tag, o));
                    }

                }
            }
            // If no tag had a usable value, or the rule has no tags, the display name falls back
            // to one fixed-label tag holding the rule name in lower case.
            if(nameTags.size()==0){
                nameTags.add(new IncidentNameTag("合并策略",matchRule.getName().toLowerCase()));
            }
        }else{
            nameTags.add(new IncidentNameTag("合并策略",matchRule.getName().toLowerCase()));
        }
        incidentDisplayName.setTags(nameTags);
        return incidentDisplayName;
    }

    /**
     * The tags argument is not consulted; only the criteria decide, and null criteria match every
     * group.
     */
    private boolean matchRule(Map<String, Object> group, List<String> tags, Criteria criteria) {
        boolean matchCriteria = true;
        if (null != criteria) {
            matchCriteria = matchCriteria(group, criteria);
        }
        return matchCriteria;
    }

    private boolean matchCriteria(Map<String, Object> group, Criteria criteria) {
        if (criteria == null) {
            return true;
        }
        return analyseCriteria(group, criteria);
    }

    /**
     * A node with children combines the children's results through the Condition named by its
     * lower-cased condition. A leaf applies the Operator looked up by its lower-cased operator. A
     * node with neither evaluates to true.
     */
    private boolean analyseCriteria(Map<String, Object> group, Criteria criteria) {
        boolean result = true;
        String operatorString = criteria.getOperator();
        List<Criteria> criteriaList = criteria.getCriterias();
        if (CollectionUtils.isNotEmpty(criteriaList)) {

            // Every child is evaluated and collected into a list before the condition combines
            // them, so there is no short-circuit.
            result = Condition.valueOf(criteria.getCondition().toLowerCase()).calcResult(
                    criteria.getCriterias().stream().map(cr -> analyseCriteria(group, cr)).collect(Collectors.toList()));
        }
        // the leaf criterion
        else if (StringUtils.isNotBlank(operatorString)) {
            result = Operator.operatorMaps.get(operatorString.toLowerCase()).calcResult(group, criteria);
        }
        return result;
    }

    @Override
    public String getIncidentNameIdentity(IncidentName incidentName){
        // The identity is the MD5 of the name's JSON. Names with the same tags, source id and rule
        // id in the same serialized form give the same identity, which lets separate alerts group
        // into one incident.
        return Md5Util.encoding(JSONObject.toJSONString(incidentName));
    }

}
