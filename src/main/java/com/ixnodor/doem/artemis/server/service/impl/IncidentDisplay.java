/*
 * Wraps one Incident and builds display strings from it. The two name methods produce either a
 * merge-rule label or a list of tag name:value pairs. On any exception they log and return an
 * empty string. getSourceNameDisplay resolves each alert to its alert source name through the
 * relation cache and AlertSourceService, then joins the distinct names in sorted order. Services
 * are fetched from CommonConfigUtils when each object is created.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.vo.Alert;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncidentDisplay {

    private static final Logger log = LoggerFactory.getLogger(IncidentDisplay.class);

    /**
     * The three services are looked up once per instance, at construction, rather than injected.
     */
    private AlertSourceService alertSourceService = CommonConfigUtils.getInstance(AlertSourceService.class);

    private MergeRuleService mergeRuleService = CommonConfigUtils.getInstance(MergeRuleService.class);

    private EsSaveCacheService esSaveCacheService = CommonConfigUtils.getInstance(EsSaveCacheService.class);


    private Incident incident;

    public IncidentDisplay(Incident incident) {
        this.incident = incident;
    }

    /**
     * If the incident's merge rule has isDefault 0 and the group tag is empty, the name is the
     * fixed prefix plus the merge rule name from MergeRuleService. Otherwise each tag except one
     * named roles, in any case, becomes its capitalized and internationalized name, a colon and
     * its value, joined with "&". Example: tags host=web1, roles=x, env=prod give
     * "Host:web1&Env:prod" when neither name is in Internationalization.map.
     */
    public String getNameDisplay() {
        String name = "";
        try {
            if (incident.getMergeRule().getIsDefault() == 0 && StringUtils.isEmpty(incident.getGroupTag())) {
                MergeRule mergeRule = mergeRuleService.getMergeRule(incident.getAccountId(), incident.getMergeRuleId());
                name = "合并策略:" + mergeRule.getName();
            } else {
                List<String> tagList = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(incident.getIncidentDisplayName().getTags())) {
                    for (IncidentNameTag incidentNameTag : incident.getIncidentDisplayName().getTags()) {
                        if (incidentNameTag.getTagName().equalsIgnoreCase("roles")) {
                            continue;
                        }
                        tagList.add(internationalize( StringUtils.capitalize(incidentNameTag.getTagName())) + ":" + incidentNameTag.getTagValue());
                    }
                }
                name = String.join("&", tagList);
            }
        } catch (Exception e) {
            log.error("查询合并策略错误");
        }
        return name;
    }

    /**
     * Same choice as getNameDisplay, but the roles tag is kept and pairs are joined with " , ".
     */
    public String getNameDisplayComma() {
        String name = "";
        try {
            if (incident.getMergeRule().getIsDefault() == 0 && StringUtils.isEmpty(incident.getGroupTag())) {
                MergeRule mergeRule = mergeRuleService.getMergeRule(incident.getAccountId(), incident.getMergeRuleId());
                name = "合并策略:" + mergeRule.getName();
            } else {
                List<String> tagList = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(incident.getIncidentDisplayName().getTags())) {
                    for (IncidentNameTag incidentNameTag : incident.getIncidentDisplayName().getTags()) {
                        tagList.add(internationalize(StringUtils.capitalize(incidentNameTag.getTagName())) + ":" + incidentNameTag.getTagValue());
                    }
                }
                name = String.join(" , ", tagList);
            }
        } catch (Exception e) {
            log.error("查询合并策略错误");
        }
        return name;
    }

    /**
     * Looks the name up in lower case. On a hit, every case-insensitive match of that lower-case
     * text inside the name is replaced with the mapped value, so the whole name is swapped.
     * Example: "Host" with key host becomes the mapped value. Names not in the map come back
     * unchanged.
     */
    public static String internationalize(String tagName) {
        if (Internationalization.map.keySet().contains(tagName.toLowerCase())) {
            tagName = tagName.replaceAll("(?i)" + tagName.toLowerCase(), (String) Internationalization.map.get(tagName.toLowerCase()));
        }
        return tagName;
    }

    /**
     * Each alert's cache key is its incident id followed by its own id. The alertsourceid entry of
     * the cached group is turned into text with +"", so a missing value becomes "null". A set
     * removes duplicate names. A null or empty alert list gives null, not an empty string.
     */
    public String getSourceNameDisplay(List<Alert> l) throws Exception {
        Set<String> sourceNameSet = new HashSet<>();
        if (null != l && l.size() > 0) {
            for (Alert alert : l) {
                IncidentMessageGroupRelation incidentMessageGroupRelation = (IncidentMessageGroupRelation) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE, alert.getIncidentId() + alert.getId());
                Object alertsourceid = incidentMessageGroupRelation.getMessageGroup().getGroup().get("alertsourceid");
                AlertSource alertSource = alertSourceService.doGetAlertSource(alert.getAccountId(), alertsourceid + "");
                sourceNameSet.add(alertSource.getName());
            }
        }
        if (null != sourceNameSet && sourceNameSet.size() > 0) {
            List<String> sourceNameList = new ArrayList<>();
            sourceNameList.addAll(sourceNameSet);
            // A Collator for Locale.CHINA orders names by that locale's collation rules instead of
            // by raw char codes.
            Collections.sort(sourceNameList, Collator.getInstance(Locale.CHINA));
            return sourceNameList.stream().collect(Collectors.joining(", "));
        } else {
            return null;
        }
    }

    public String getSummary(List<Alert> alerts){
        return "";
    }


}
