/*
 * Builds a new incident from a raw alert message that has already been matched to a merge rule,
 * and folds later messages into an existing incident. createIncident fills a fresh Incident with a
 * random id, a per-day serial number from an Ignite atomic sequence, name text, timestamps, a
 * status derived from the group level, rule details and CI ids. mergeIncident then widens the
 * incident's time range and appends CI ids and alert sources in place. isInToleranceTimeWin and
 * isInIncidentTimeWin check a message's timestamp against an incident. addCiAttribute snapshots a
 * CI's model attributes from two Caffeine caches and stores them as an incident–CI relation.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.cache.caffeine.CMDBCiDetailCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.caffeine.CMDBModelAttributeCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentCiAttributeRelation;
import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.RawMessage;
import com.ixnodor.doem.artemis.server.service.IncidentCiAttributeRelationService;
import com.ixnodor.doem.artemis.server.service.IncidentMergeService;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * 生成事件的时候调用这个类下面的方法
 */

@Service
@Primary
public class IncidentMergeServiceImpl implements IncidentMergeService {

    private static final Logger log = LoggerFactory.getLogger(IncidentMergeServiceImpl.class);
    /**
     * Overwritten on every createIncident call and not read anywhere else in this class.
     */
    private Ignite ignite;

    @Autowired
    private IncidentCiAttributeRelationService incidentCiAttributeRelationService;
    @Autowired
    private CMDBModelAttributeCaffeineCache cmdbModelAttributeCaffeineCache;
    @Autowired
    private CMDBCiDetailCaffeineCache cmdbCiDetailCaffeineCache;


    @Override
    public Incident createIncident(RawMessage rawMessage) {
        // One start time serves both the serial-number timing and the total creation time logged
        // at the end.
        long createIncidentTs = System.currentTimeMillis();
        Incident incident = new Incident();
        incident.setId(UUID.randomUUID().toString());

        //按日期生成事件序列号
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        ignite = CommonUtils.getIgnite();
        // The sequence name carries the yyyyMMdd date from LocalDate.now(), so each calendar day
        // in the JVM's default zone gets its own counter starting at 0, and the create flag makes
        // Ignite create that counter when it is missing.
        IgniteAtomicSequence seq = ignite.atomicSequence(today + "_INCIDENT_SERINUM", 0L, true);
        try {
            // incrementAndGet returns the value after the increment, so the first incident of a
            // day gets the serial "<date>-1".
            incident.setSeriNum(today + "-" + seq.incrementAndGet());
        } catch (Exception e) {
            log.error("#%&incident_merge_error#%&事件序列号处理发生异常", e);
            e.printStackTrace();
            // The failure is rethrown unchecked, so no incident is returned without a serial
            // number.
            throw new RuntimeException(e);
        }
        long genIncidentSeriNumTime = System.currentTimeMillis() - createIncidentTs;
        //账号的设置
        incident.setAccountId(rawMessage.getAccountId());

        // Both the merge rule result and its rule must be non-null, because they are dereferenced
        // below without checks.
        MergeRuleResult mergeRuleResult = rawMessage.getMergeRuleResult();
        MergeRule mergeRule = mergeRuleResult.getMergeRule();

        //set incident name
        incident.setNameIdentity(mergeRuleResult.getIncidentNameIdentity());
        incident.setIncidentName(mergeRuleResult.getIncidentName());
        incident.setIncidentDisplayName(mergeRuleResult.getIncidentDisplayName());

        //set incident nametext，根据incident_displayname设置
        setIncidentNameText(mergeRuleResult.getIncidentDisplayName(), incident);

        // set timestamp
        incident.setFirstDataTimestamp(rawMessage.getTimeStamp());
        incident.setInitialTimeStamp(rawMessage.getTimeStamp());
        incident.setLastDataTimestamp(rawMessage.getGroupLastDataTimestamp());

        //根据告警组的等级设置事件的状态和处理状态
        SeverityLevelEnum level = rawMessage.getGroupLevel();
        IncidentStatusEnum incidentStatus = null;
        IncidentProcessStatusEnum processStatus = null;
        // Only an OK group level closes the incident at once. Any other level, including null,
        // gives UNRESOLVED/PENDING with one unresolved alert, and OK incidents keep the unresolved
        // count unset.
        if (SeverityLevelEnum.OK.equals(level)) {
            incidentStatus = IncidentStatusEnum.OK;
            processStatus = IncidentProcessStatusEnum.CLOSED;
        } else {
            incidentStatus = IncidentStatusEnum.UNRESOLVED;
            processStatus = IncidentProcessStatusEnum.PENDING;
            incident.setUnresolvedAlertCount(1l);
        }
        // The count starts at 1 because the incident is built from this single message.
        incident.setAlertCount(1l);
        incident.setStatus(incidentStatus);
        incident.setLevel(level);
        incident.setProcessStatus(processStatus);

        //对应来源信息
        incident.setSourceName(rawMessage.getSourceName());
        incident.setSourceId(rawMessage.getAppId());
        incident.setMergeRuleId(mergeRule.getId());
        incident.setMergeRuleName(mergeRule.getName());
        // The rule window is in minutes and is stored in milliseconds, e.g. 5 becomes 5 * 60 *
        // 1000 = 300000.
        incident.setMergeRuleWindow(mergeRule.getTimeWindow().intValue() * 60 * 1000);
        incident.setMergeRuleIsDefault(mergeRule.getIsDefault());

        //关联的告警来源
        incident.setMergeRule(mergeRule);
        incident.setMergeRuleVersionIdentity(mergeRule.getMergeRuleVersionIdentity());
        incident.setAlertSources(Lists.newArrayList(rawMessage.getAppId()));
        // createtime must be a boxed Long in the raw event data. Created, updated and last-open
        // times all start from this same value.
        incident.setCreatedTime((Long) rawMessage.getRawEventdata().get("createtime"));
        incident.setUpdatedTime((Long) rawMessage.getRawEventdata().get("createtime"));
        incident.setLastOpenTimestamp((Long) rawMessage.getRawEventdata().get("createtime"));
        // ciIdList must be a Set of strings; the incident keeps its own copy, which mergeIncident
        // later adds to in place.
        incident.setCiIdList(new HashSet<>((Set<String>)rawMessage.getRawEventdata().get("ciIdList")));

        //将分组信息同步在事件信息中
        if (CollectionUtils.isNotEmpty(mergeRule.getTags())) {
            // Tags are stored as a fastjson string, and the group tag stays unset when the tag
            // list is null or empty.
            incident.setGroupTag(JSONObject.toJSONString(mergeRule.getTags()));
        }
        log.info("#%&incident_merge_info#%&Create incident use time:{}, genIncidentSeriNumTime:{}",
                System.currentTimeMillis() - createIncidentTs,
                genIncidentSeriNumTime);
        return incident;
    }

    /**
     * 保存事件关联CI的属性
     */
    @Override
    public void addCiAttribute(String accountId, String incidentId, String ciId, String userId, boolean flag) {
        // A null or empty CI id saves nothing.
        if (StringUtils.isEmpty(ciId)) {
            return;
        }
        // Both caches are keyed as accountId@1@id with no separators added, e.g. account "a1" and
        // CI "c9" give "a1@1@c9". Any exception in this block is logged and swallowed, so the
        // caller never sees a failure.
        try {
            //set incident attribute
            CiDetailVo ciDetailVo =
                    cmdbCiDetailCaffeineCache.get(StringUtils.join(new String[]{accountId, "@",
                            "1", "@", ciId}));
            if (ciDetailVo == null) {
                log.error("#%&IncidentMergeAction-addCiAttribute#%&can not find ci");
                return;
            }
            String modelId = ciDetailVo.getModelId();
            Map<String, Object> attribute = ciDetailVo.getContent();
            List<Map<String, Object>> modelAttribute = cmdbModelAttributeCaffeineCache.get(StringUtils.join(new String[]{accountId, "@", "1", "@", modelId}));

            // A set, so a model listing the same attribute id twice still yields one entry in the
            // snapshot.
            Set<String> attrID = new HashSet<>();
            modelAttribute.forEach(f -> {
                attrID.add((String) f.get("attrID"));
            });

            IncidentCiAttributeRelation incidentCiAttributeRelation = new IncidentCiAttributeRelation();
            incidentCiAttributeRelation.setIncidentId(incidentId);
            incidentCiAttributeRelation.setModelId(modelId);
            incidentCiAttributeRelation.setCiId(ciId);
            // Each model attribute becomes one name/value pair taken from the CI content. An
            // attribute absent from the content is stored with a null value.
            ArrayList<Map<String, Object>> ci = new ArrayList<>();
            attrID.forEach(name -> {
                Object value = attribute.get(name);
                HashMap<String, Object> ciAttr = new HashMap<>();
                ciAttr.put("attrName", name);
                ciAttr.put("attrValue", value);
                ci.add(ciAttr);
            });
            incidentCiAttributeRelation.setCi(ci);

            //flag为false时先查询已有记录，不存在则创建，属性有变化则重新保存
            if (!flag) {
                // An AtomicBoolean is used because the lambdas below cannot assign a local
                // variable.
                AtomicBoolean change = new AtomicBoolean(false);
                IncidentCiAttributeRelation relation = incidentCiAttributeRelationService.getIncidentCiAttributeRelation(incidentId, ciId);
                if (relation != null) {
                    List<Map<String, Object>> relationCi = relation.getCi();
                    Map<String, Object> relationResult = new HashMap<>();
                    // Stored pairs are flattened into a map. If a name appears twice, the later
                    // value wins.
                    relationCi.forEach(f -> {
                        relationResult.put((String) f.get("attrName"), f.get("attrValue"));
                    });
                    //与此时ci的最新属性对比，如果不同则以当下最新的ci属性为准
                    relationResult.forEach((k,v) -> {
                        Object o = attribute.get(k);
                        if (!Objects.equals(o, v)) {
                            change.set(true);
                        }
                    });
                    // A change is also recorded when the stored attribute names differ from the
                    // model's current ids, e.g. after the model gains or drops an attribute.
                    if (!relationResult.keySet().equals(attrID)) {
                        change.set(true);
                    }
                    if (change.get()) {
                        incidentCiAttributeRelationService.addIncidentCiAttributeRelation(incidentCiAttributeRelation);
                    }
                } else {
                    // With no stored relation yet, the snapshot is always saved.
                    incidentCiAttributeRelationService.addIncidentCiAttributeRelation(incidentCiAttributeRelation);
                }
            } else {
                // With flag true, the snapshot is saved without reading the stored relation first.
                incidentCiAttributeRelationService.addIncidentCiAttributeRelation(incidentCiAttributeRelation);
            }
        } catch (Exception e) {
            log.error("#%&IncidentMergeAction-addCiAttribute#%&save ci attribute error", e);

        }
    }

    /**
     * 更新事件信息
     */
    @Override
    public void mergeIncident(RawMessage rawMessage, Incident incident) {
        // The first data timestamp only moves earlier, e.g. an incident at 1000 receiving a
        // message at 900 becomes 900.
        if (rawMessage.getTimeStamp() < incident.getFirstDataTimestamp()) {
            incident.setFirstDataTimestamp(rawMessage.getTimeStamp());
        }

        // The last data timestamp only moves later. An equal value is simply written again.
        if (rawMessage.getGroupLastDataTimestamp() >= incident.getLastDataTimestamp()) {
            incident.setLastDataTimestamp(rawMessage.getGroupLastDataTimestamp());
        }

        // The incident takes the rule name from the newest message, and a null name is always
        // replaced.
        if (incident.getMergeRuleName() == null || !incident.getMergeRuleName().equals(rawMessage.getMergeRuleResult().getMergeRule().getName())) {
            incident.setMergeRuleName(rawMessage.getMergeRuleResult().getMergeRule().getName());
        }
        // Merges stamp wall-clock time here, while createIncident uses the event's createtime.
        incident.setUpdatedTime(System.currentTimeMillis());

        // The incident's own set is extended in place. A null set is replaced by a new one, which
        // is then stored back.
        Set<String> ciIdList = incident.getCiIdList();
        if (ciIdList == null) {
            ciIdList = new HashSet<>();
        }
        ciIdList.addAll((Set<String>)rawMessage.getRawEventdata().get("ciIdList"));
        incident.setCiIdList(ciIdList);

        // The alert source list must be non-null and mutable; createIncident supplies a mutable
        // ArrayList. Each app id is added at most once.
        List<String> alertSources = incident.getAlertSources();
        if (!alertSources.contains(rawMessage.getAppId())) {
            alertSources.add(rawMessage.getAppId());
            incident.setAlertSources(alertSources);
        }
    }

    /**
     * Joins the display-name tag values with " & " and lowercases the result, e.g. tags "Host" and
     * "CPU" give "host & cpu". A null display name leaves the name text unset.
     */
    private void setIncidentNameText(IncidentDisplayName incidentName, Incident incident) {
        if (incidentName != null) {
            Map<String, String> map = Internationalization.map;
            List<IncidentNameTag> tags = incidentName.getTags();
            List<String> tagList = tags.stream().map(s -> s.getTagValue().toString()).collect(Collectors.toList());
            String incidetNameText = String.join(" & ", tagList);
            incident.setIncidentNameText(incidetNameText.toLowerCase());
        }
    }

    /**
     * 当前事件时间不能比开始时间早超过容忍时间
     */
    @Override
    public boolean isInToleranceTimeWin(Incident incident, RawMessage rawMessage) {
        // The configured tolerance is in minutes, defaulting to 10, which is 600000 ms.
        long toleranceTimeWin = CommonConfigUtils.getConf().getInt("incident.toleranceTimeWin", 10) * 60 * 1000;
        // Only messages older than the initial timestamp minus the tolerance are rejected, e.g.
        // with an initial 1000000 and the default, anything below 400000 returns false. There is
        // no upper bound here.
        if (rawMessage.getTimeStamp() < incident.getInitialTimeStamp() - toleranceTimeWin) {
            return false;
        }
        return true;
    }

    /**
     * 事件为OK等级时，当前事件时间不能晚于最后时间+合并窗口
     */
    @Override
    public boolean isInIncidentTimeWin(Incident incident, RawMessage rawMessage) {
        //1. 如果触发事件为OK异常事件
        if (SeverityLevelEnum.OK.equals(incident.getLevel())) {
            //2. 只处理未超过合并窗口的OK异常事件
            if (rawMessage.getTimeStamp() <= (incident.getLastDataTimestamp() + incident.getMergeRuleWindow())) {
                // For an OK incident the bound is inclusive, e.g. a last timestamp of 100000 with
                // a 300000 window accepts messages up to 400000.
                return true;
            } else {
                return false;
            }
        } else {
            // Incidents at any non-OK level accept a message whatever its timestamp.
            return true;
        }
    }
}
