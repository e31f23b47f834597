/*
 * Forwards incoming alert messages, with their merge-rule parameters, to a Kafka topic for an
 * external merge algorithm, then applies each reply: it reloads the original message, creates or
 * updates the alert (MessageGroup) and its incident in the cache service, links the two, writes
 * the incident id back into the message and queues an assignment model. processMsg is the outbound
 * half and processAlgorithmResult the inbound half, and they share each message through the Ignite
 * alert-message cache keyed by message id, with the database as a fallback. A reply runs
 * processAlert, then processIncident, then setIncidentMessageGroupRelation in that order, because
 * each step reads the group or incident the previous one produced. The per-incident map of alert
 * levels in INCIDENT_MESSAGEGROUP_CACHE is read when the incident level is computed and rewritten
 * afterwards.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAssignModel;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.igniteCache.AletMsgIgniteCache;
import com.ixnodor.doem.artemis.server.constant.IncidentLogType;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AlgorithmParam;
import com.ixnodor.doem.artemis.server.po.FieldSimilarity;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AiMergeService;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentMergeService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.MergeRuleMatchService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.util.AlgorithmTopicInit;
import com.ixnodor.doem.artemis.server.util.KafkaProducerUtil;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicSequence;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AiMergeServiceImpl implements AiMergeService {

    private static final Logger log = LoggerFactory.getLogger(AiMergeServiceImpl.class);

    @Autowired
    private AlertMsgDataDAO alertMessageDAO;

    @Autowired
    IncidentDAO incidentDAO;

    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Autowired
    private AlertMsgDataService alertMsgDataService;

    @Autowired
    private IncidentService incidentService;

    @Autowired
    private IncidentLogService incidentLogService;

    @Autowired
    private MergeRuleMatchService mergeRuleMatchService;

    @Autowired
    private MergeRuleService mergeRuleService;

    @Autowired
    private AletMsgIgniteCache aletMsgIgniteCache;

    @Autowired
    private AssignRuleService assignRuleService;

    @Autowired
    private EventConfiguration eventConfiguration;

    @Autowired
    private IncidentMergeService incidentMergeService;

    /**
     * Message fields copied into an alert's group map in processAlgorithmResult; a key that is
     * absent or null in the message is left out of the map.
     */
    List<String> airimaryKeyList = Arrays.asList("timestamp", "description", "level", "targetname","check","sourcetype");

    /**
     * Ignite实例对象
     */
    private Ignite ignite;
    /**
     * Last global parameter string sent by getParam. It starts empty, so the first non-empty
     * configured value counts as a change and is sent; an empty configured value on the first call
     * counts as unchanged.
     */
    private String mergeGlobleParamTmp = "";

    @Override
    public boolean processMsg(Map<String, Object> alertMessageMap, MergeRule mergeRule) {
        // Always returns false; any exception is logged and the message is simply not sent.
        try{
            // Used as the Kafka record key; "0" when there is no rule, which matches the
            // parameter_id that getParam sends in that case.
            String mergeRuleId = "0";
            if (mergeRule != null) {
                mergeRuleId = mergeRule.getId();
                // Stored on the message so processAlgorithmResult can reload the same rule when
                // the algorithm's reply arrives.
                alertMessageMap.put("mergeRuleId", mergeRule.getId());
            }

            alertMsgDataService.putAlertMsgData(alertMessageMap);
            // Caching under the message id before sending lets getMessage take the message
            // straight from Ignite when the reply comes back, instead of polling the database.
            aletMsgIgniteCache.put(alertMessageMap.get("id").toString(), alertMessageMap);

            JSONObject jo = new JSONObject();
            jo.put("msg", alertMessageMap);
            jo.put("parameter", getParam(mergeRule));

            String msg = jo.toJSONString();
            log.info("#%&algorithm_info#%&send artemis_msg:{}",msg);
            KafkaProducerUtil.send(eventConfiguration.getMergeTopic(), mergeRuleId, msg);
        }catch (Exception e){
            log.error("#%&algorithm_error#%&Process msg occured exception.",e);
        }
        return false;
    }

    /**
     * 组装算法参数
     * @param mergeRule
     * @return
     */
    private JSONObject getParam(MergeRule mergeRule){
        // Builds the "parameter" object for one outgoing message: rule id, version, time window,
        // the two similarity thresholds and a merge_fields map of field name to weight, plus the
        // global parameters whenever they have changed since the last call.
        JSONObject joParam = new JSONObject();
        if(mergeRule!=null) {
            joParam.put("parameter_id", mergeRule.getId());
            joParam.put("version", mergeRule.getVersion());
            joParam.put("time_window", mergeRule.getTimeWindow());

            AlgorithmParam algorithmParam = mergeRule.getParam();
            joParam.put("incident_max_sim_threshold", algorithmParam.getMaxThreshold());
            joParam.put("incident_mean_sim_threshold", algorithmParam.getAvgThreshold());
            List<FieldSimilarity> similarity = algorithmParam.getSimilarity();

            JSONObject joMergeFields = new JSONObject();
            if (CollectionUtils.isNotEmpty(similarity)) {
                similarity.stream().forEach(s -> {
                    // Entries with an empty field name or null value are skipped. A Double weight
                    // is kept as is; any other value goes through toString and parseDouble, so the
                    // String "0.8" becomes 0.8 and the Integer 1 becomes 1.0, while an empty
                    // string is skipped. A non-numeric string throws NumberFormatException, which
                    // reaches processMsg's catch.
                    if (StringUtils.isNotEmpty(s.getField()) && s.getValue() != null) {
                        if (s.getValue() instanceof Double) {
                            joMergeFields.put(s.getField(), s.getValue());
                        } else if (StringUtils.isNotEmpty(s.getValue().toString())) {
                            joMergeFields.put(s.getField(), Double.parseDouble(s.getValue().toString()));
                        }
                    }
                });
            }
            joParam.put("merge_fields", joMergeFields);
        } else {
            // Without a rule only parameter_id and, below, the global parameters are sent.
            joParam.put("parameter_id", "0");
        }

        String param = eventConfiguration.getMergeGlobleParam();
        // Compares the configured global JSON with the value sent last time: for example
        // "{\"k\":1}" on first use is sent with update_overall_parameter "true", and the same
        // string on the next call yields "false" with no global keys.
        if(param.equals(mergeGlobleParamTmp)) {
            joParam.put("update_overall_parameter", "false");
        } else{
            mergeGlobleParamTmp = param;
            joParam.put("update_overall_parameter", "true");
            if(StringUtils.isNotEmpty(param)) {
                JSONObject joMergeGlobleParam = JSON.parseObject(param);
                // Global keys are merged at the top level after the rule keys, so a global key
                // with the same name as a rule key overwrites it.
                joParam.putAll(joMergeGlobleParam.getInnerMap());
            }
        }
        return joParam;
    }

    /**
     * 机器学习返回结果
     *
     * @param result
     */
    @Override
    public void processAlgorithmResult(String result) {
        // Null or empty results are ignored without logging.
        if (StringUtils.isEmpty(result)) {
            return;
        }
        log.info("#%&algorithm_info#%&process algorithm result:{}",result);

        try {
            JSONObject joResult = JSON.parseObject(result);
            JSONObject jo = joResult.getJSONObject("algorithm_result");
            // The reply must carry a non-empty "algorithm_result" object holding msg_id, alert_id,
            // incident_id and alert_level; otherwise it is logged and dropped.
            if(jo == null || jo.size() == 0) {
                log.error("#%&algorithm_error#%&result:{}, no algorithm_result",result);
                return;
            }
            String msgId = jo.getString("msg_id");
            String alertId = jo.getString("alert_id");
            String incidentId = jo.getString("incident_id");
            String level = jo.getString("alert_level");

            // getMessage removes the message from the Ignite cache once read, so each reply
            // consumes its message; if neither cache nor database yields it the reply is dropped.
            Map<String, Object> message = getMessage(msgId);
            if (message == null) {
                log.warn("result :{} message is null", result);
                return;
            }
            log.info("#%&algorithm_info#%&message:{}",JSON.toJSONString(message));
            Map<String,Object> group = new HashMap<>();
            airimaryKeyList.forEach(key->{
                Object value = message.get(key);
                if (value != null) {
                    group.put(key, value);
                }
            });
            // Overwriting md5value with the algorithm's alert id makes a new group's identity
            // equal alertId, which is also the key under which processAlert saves the group.
            message.put("md5value",alertId);

            MergeRule mergeRule = null;
            String mergeRuleId = "";
            // accountid must be present in the message; it scopes every cache lookup below.
            String accountId = message.get("accountid").toString();
            // Without a stored mergeRuleId the rule stays null and the id is the empty string.
            if (message.containsKey("mergeRuleId")) {
                mergeRuleId = message.get("mergeRuleId").toString();
                mergeRule = mergeRuleService.getMergeRule(accountId, mergeRuleId);
            }

            // An alert with no cached group under account and alertId is treated as new. Its old
            // level is captured here because processAlert changes the level on this same object.
            Object messageGroupObj = esSaveCacheService.get(EsSaveCacheEnum.GROUP_IDENTITY_CACHE, accountId, alertId);
            MessageGroup messageGroup = null;
            if (messageGroupObj != null) {
                messageGroup = (MessageGroup)messageGroupObj;
            }
            boolean blnAlertNew = false;
            SeverityLevelEnum alertOldLevel = null;
            if(messageGroup == null) {
                blnAlertNew = true;
            } else {
                alertOldLevel = messageGroup.getLevel();
            }

            log.info("#%&algorithm_info#%&processAlert group :{} begin " + System.currentTimeMillis(),
                    JSON.toJSONString(group));
            // processAlert returns null if it fails; the incident and relation steps that follow
            // read this group.
            messageGroup = processAlert(messageGroup,alertId,incidentId,accountId,message,mergeRuleId,level, group);
            log.info("#%&algorithm_info#%&processAlert end messgroup:{}, group:{}" + System.currentTimeMillis()
                    ,messageGroup, group);

            // The incident is looked up by the algorithm's incident id. blnIncidentNew and
            // oldLevel are taken before processIncident changes the object, and oldLevel later
            // becomes the assignment model's fromLevel.
            Object incidentObj = esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_CACHE, accountId, incidentId);
            Incident incident = null;
            if (incidentObj != null) {
                incident = (Incident)incidentObj;
            }
            boolean blnIncidentNew = incident == null ? true : false;
            SeverityLevelEnum oldLevel = incident == null ? null : incident.getLevel();
            log.info("#%&algorithm_info#%&processIncident begin " + System.currentTimeMillis());
            incident = processIncident(incidentId, incident, accountId, message, blnAlertNew
                    , mergeRule, group, messageGroup, alertId, alertOldLevel);
            log.info("#%&algorithm_info#%&processIncident end incident:{} " + System.currentTimeMillis(),incident);

            log.info("#%&algorithm_info#%&setIncidentMessageGroupRelation begin "  + System.currentTimeMillis());
            // Both "new" flags are passed so a relation record is written when either the alert or
            // the incident was just created.
            setIncidentMessageGroupRelation(blnAlertNew, incidentId, incident, accountId, messageGroup,
                    mergeRuleId, blnIncidentNew);
            log.info("#%&algorithm_info#%&setIncidentMessageGroupRelation end " + System.currentTimeMillis());

            // message 中设置incidentId
            message.put("incidentid",incidentId);
            // The message now carries both incidentid and the md5value set above.
            log.info("#%&algorithm_info#%&undate message:{}",JSON.toJSONString(message));

            //更新告警数据
            try {
                // Writes the enriched message back in update mode; a failure here is only logged,
                // and the assignment below is still queued.
                alertMsgDataService.putAlertMsgData(message,"update");
            }catch (Exception e){
                log.error("#%&algorithm_error#%&undate message error.",e);
            }

            // The model carries the incident's level before and after this message, so a consumer
            // can see the level transition.
            IncidentAssignModel incidentAssignModel = getIncidentAssign(message, incident, oldLevel, messageGroup, mergeRuleId);
            // offer does not block; when the shared queue has no room it returns false and the
            // model is dropped with a warning.
            boolean offerResult = AlgorithmTopicInit.incidentAssignModels.offer(incidentAssignModel);
            if(!offerResult) {
                log.warn("incidentAssignModels queue is full");
            }
            log.info("#%&algorithm_info#%&add Incident Assign:{}", JSON.toJSONString(incidentAssignModel));
        }catch (Exception e){
            // Any failure stops processing at that point; cache writes already made by earlier
            // steps remain.
            log.error("#%&algorithm_error#%&process algorithm result exception, {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * 取消息
     * @param msgId
     * @return
     * @throws Exception
     */
    private Map<String, Object> getMessage(String msgId) throws Exception {
        // Tries the Ignite cache first, then up to five database reads with a 200 ms sleep after
        // each miss, so a missing message costs about one second before null is returned.
        Map<String, Object> message = null;
        if(aletMsgIgniteCache.containsKey(msgId)) {
            message = aletMsgIgniteCache.get(msgId);
        }
        if (message != null) {
            // The entry is removed once read, so a duplicate reply for the same msg_id falls
            // through to the database reads.
            aletMsgIgniteCache.remove(msgId);
            return message;
        }

        for(int i = 0; i < 5; i++) {
            message = alertMessageDAO.getAlertMsgDataById(msgId);
            if (message != null) {
                break;
            }
            try {
                // An interruption during the sleep is logged and the retry loop continues.
                Thread.sleep(200);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return message;
    }

    /**
     * 处理告警
     * @param messageGroup
     * @param alertId
     * @param incidentId
     * @param accountId
     * @param message
     * @param mergeRuleId
     * @param reCommondLevel
     * @param group
     * @return
     */
    private MessageGroup processAlert(MessageGroup messageGroup, String alertId, String incidentId,
                                      String accountId, Map<String, Object> message, String mergeRuleId,
                                      String reCommondLevel
            , Map<String, Object> group) {
        // Applies one message to its alert and saves the result under account and alertId; on any
        // exception it logs and returns null.
        try {
            if(messageGroup != null) {
                SeverityLevelEnum newLevel = SeverityLevelEnum
                        .getSeverityLevelEnum(message.get("level").toString().toLowerCase());
                // Timestamps are cast directly, so timestamp and createtime must be Long values in
                // the map; another type throws and ends in the catch below.
                long messageTimestamp = (long) message.get("timestamp");
                SeverityLevelEnum oldLevel = messageGroup.getLevel();
                // Only a message at least as new as the group's last data updates the snapshot.
                // Example: last data 1000 at OK, message at 1200 with a higher level sets last
                // data 1200, that level, and last open 1200; a message at 900 leaves description,
                // level and group untouched.
                if(messageTimestamp >= messageGroup.getLastDataTimeStamp()) {
                    messageGroup.setLastDataTimeStamp(messageTimestamp);
                    messageGroup.setDescription(message.get("description").toString());
                    messageGroup.setGroup(group);
                    messageGroup.setLevel(newLevel);
                    // A reopen is only recorded when the alert leaves OK for a higher level, not
                    // when it moves between non-OK levels.
                    if (newLevel.isHigherThan(oldLevel) && oldLevel.equals(SeverityLevelEnum.OK)) {
                        messageGroup.setLastOpenTimestamp(messageTimestamp);
                    }
                }else {
                    group = messageGroup.getGroup();
                }
                // Recommended level, count and update time change for every message, including
                // out-of-order ones.
                messageGroup.setRecommondLevel(reCommondLevel);
                messageGroup.setMsgCount(messageGroup.getMsgCount() + 1);
                messageGroup.setUpdatedTime((long)message.get("createtime"));

                log.info("#%&algorithm_info#%&update messageGroup:{}",JSON.toJSONString(messageGroup));
            }else {
                // A new group starts with a count of 1 and its open time equal to the message
                // timestamp; its identity comes from md5value, which processAlgorithmResult has
                // set to alertId.
                messageGroup = new MessageGroup();
                messageGroup.setId(alertId);
                messageGroup.setLevel(SeverityLevelEnum
                        .getSeverityLevelEnum(message.get("level").toString().toLowerCase()));
                messageGroup.setLastDataTimeStamp((long) message.get("timestamp"));
                messageGroup.setRecommondLevel(reCommondLevel);
                messageGroup.setAppId(message.get("alertsourceid").toString());
                messageGroup.setCreatedTime((long)message.get("createtime"));
                messageGroup.setUpdatedTime((long)message.get("createtime"));
                messageGroup.setDescription(message.get("description").toString());
                messageGroup.setGroup(group);
                messageGroup.setGroupIdentity(message.get("md5value").toString());
                messageGroup.setLastOpenTimestamp((long)message.get("timestamp"));
                messageGroup.setMsgCount(1);
                log.info("#%&algorithm_info#%&create messageGroup:{}",JSON.toJSONString(messageGroup));
            }
            // Check name and dimensions are refreshed on both the new and the existing path.
            messageGroup.setCheckName((String) message.get("checkname"));
            if(Objects.nonNull(message.get("dimensions"))){
                messageGroup.getGroup().put("dimensions", message.get("dimensions"));
            }

            // Saved under the same account and alertId key that processAlgorithmResult reads, so
            // the next message for this alert finds it.
            esSaveCacheService.save(EsSaveCacheEnum.GROUP_IDENTITY_CACHE, accountId, alertId, messageGroup);
            return messageGroup;
        }catch (Exception e) {
            log.error("#%&algorithm_error#%&processalert exception :{}",ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Updates the cached incident for this alert's message, or creates it when incident is null,
     * saving it under both its id key and its name-identity key. It reads mergeRule.getParam() and
     * the given messageGroup on either path.
     */
    private Incident processIncident(String incidentId, Incident incident, String accountId,
                                     Map<String, Object> message, boolean blnAlertNew, MergeRule mergeRule,
                                     Map<String, Object> group, MessageGroup messageGroup, String alertId,
                                     SeverityLevelEnum alertOldLevel) throws Exception {
        String incidentNameConfig = mergeRule.getParam().getIncidentName();
        if (incident != null) {
            log.info("#%&algorithm_info#%&Update incident begin, incidentId:{}, incident info:{}",
                    incidentId, JSON.toJSONString(incident));
            // Last data time only moves forward and first data time only backward, so out-of-order
            // messages widen the incident's span without shrinking it.
            long alertLastDataTime = messageGroup.getLastDataTimeStamp();
            if(incident.getLastDataTimestamp() < alertLastDataTime) {
                incident.setLastDataTimestamp(alertLastDataTime);
            }
            long timestamp = (long)message.get("timestamp");
            if(timestamp < incident.getFirstDataTimestamp()) {
                incident.setFirstDataTimestamp(timestamp);
            }
            incident.setUpdatedTime((long)message.get("createtime"));
            // The name text is rebuilt before any level change, using the alert group already
            // updated by processAlert.
            setIncidentNameText(incidentNameConfig, incident, messageGroup, blnAlertNew, message);
            List<String> alertSources = incident.getAlertSources();
            String alertsourceid = message.get("alertsourceid").toString();
            // Each alert source id is listed once.
            if(!alertSources.contains(alertsourceid)) {
                alertSources.add(alertsourceid);
                incident.setAlertSources(alertSources);
            }
            SeverityLevelEnum newLevel = SeverityLevelEnum
                    .getSeverityLevelEnum(message.get("level").toString().toLowerCase());
            SeverityLevelEnum oldLevel = incident.getLevel();
            // A new alert adds to the alert count, and to the unresolved count unless it arrives
            // at OK; if the incident was at OK and this level is higher, the incident is reopened
            // as pending and unresolved.
            if(blnAlertNew) {
                log.info("#%&algorithm_info#%&New alert, incidentId:{}, alertId:{}",incidentId, alertId);
                incident.setAlertCount(incident.getAlertCount() + 1);
                if (!newLevel.equals(SeverityLevelEnum.OK)) {
                    incident.setUnresolvedAlertCount(incident.getUnresolvedAlertCount() + 1);
                }
                if (newLevel.isHigherThan(oldLevel) && oldLevel.equals(SeverityLevelEnum.OK)) {
                    incident.setLastOpenTimestamp((long) message.get("createtime"));
                    addIncidentLog(incident, "事件 reopen",IncidentLogType.REOPENED);
                    incident.setProcessStatus(IncidentProcessStatusEnum.PENDING);
                    incident.setStatus(IncidentStatusEnum.UNRESOLVED);
                }
            }else {
                log.info("#%&algorithm_info#%&Old alert, incidentId:{}, alertId:{}", incidentId, alertId);
                // For a known alert the level comes from its group, which processAlert only
                // changes for messages not older than its last data.
                newLevel = messageGroup.getLevel();
                if(newLevel.equals(SeverityLevelEnum.OK)) {
                    // Unresolved drops only when the alert was not already OK, so repeated OK
                    // messages do not count twice. Example: unresolved 2, one alert goes to OK,
                    // giving 1 and nothing else; the last one going to OK gives 0 and, if the
                    // incident was not OK, auto-closes it with a processing log then a closed log.
                    if (!alertOldLevel.equals(SeverityLevelEnum.OK)) {
                        incident.setUnresolvedAlertCount(incident.getUnresolvedAlertCount() - 1);
                        if (incident.getUnresolvedAlertCount() == 0) {
                            if (!oldLevel.equals(SeverityLevelEnum.OK)) {
                                incident.setResolvedTimestamp((long) message.get("createtime"));
                                incident.setProcessStatus(IncidentProcessStatusEnum.CLOSED);
                                incident.setStatus(IncidentStatusEnum.OK);
                                incident.setLevel(SeverityLevelEnum.OK);
                                addIncidentLog(incident, "自动接手事件", IncidentLogType.PROCESSING);
                                addIncidentLog(incident, "自动解决事件", IncidentLogType.CLOSED);
                            }
                        }
                    }
                } else {
                    // Reopening from OK also clears the incident's handlers and reassigns the CMDB
                    // operators of its CI, without sending notices.
                    if (newLevel.isHigherThan(oldLevel) && oldLevel.equals(SeverityLevelEnum.OK)) {
                        incident.setLastOpenTimestamp((long) message.get("createtime"));
                        addIncidentLog(incident, "事件 reopen", IncidentLogType.REOPENED);
                        incident.setProcessStatus(IncidentProcessStatusEnum.PENDING);
                        incident.setStatus(IncidentStatusEnum.UNRESOLVED);
                        // 清除事件负责人，并重新适配CMDB负责人
                        incidentDAO.removeAllIncidentHandler(incident.getAccountId(), incident.getId());
                        Set<User> cmdbOperator = assignRuleService.getCMDBOperator(incident.getCiId(), incident.getAccountId());
                        if (CollectionUtils.isNotEmpty(cmdbOperator)) {
                            addCmdbIncidentHandlerWithoutNotice(incident, Lists.newArrayList(cmdbOperator));
                        }
                    }
                    //相等或者更高，都应给未解决告警数量加一
                    if(alertOldLevel.equals(SeverityLevelEnum.OK)){
                        incident.setUnresolvedAlertCount(incident.getUnresolvedAlertCount() + 1);
                    }
                }
            }

            // INCIDENT_MESSAGEGROUP_CACHE
            Map<String, MessageGroupLevel> relationMap = (Map<String, MessageGroupLevel>)EsSaveCacheEnum
                    .INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().get(incidentId);
            // The incident level becomes the highest of this alert's level and the stored levels
            // of its other alerts; the stale entry for this alert is skipped. Example: this alert
            // at OK and another stored at WARNING gives WARNING. The map is rewritten only later
            // in setIncidentMessageGroupRelation.
            Collection<MessageGroupLevel> relations = relationMap == null ? Collections.emptyList() : relationMap.values();
            for(MessageGroupLevel messageGroupLevel : relations) {
                if(!messageGroupLevel.getGroupIdentity().equals(alertId)) {
                    if(messageGroupLevel.getLevel().isHigherThan(newLevel)){
                        newLevel = messageGroupLevel.getLevel();
                    }
                }
            }
            incident.setLevel(newLevel);
            // Saved twice, by account and id and by account and name identity, so both lookups see
            // the same state.
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_CACHE, incident.getAccountId(),
                    incident.getId(), incident);
            String incidentIdentityCacheId = EsSaveCacheServiceImpl
                    .generateKey(incident.getAccountId(), incident.getNameIdentity());
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE, incidentIdentityCacheId, incident);

            log.info("#%&algorithm_info#%&Update incident end, incidentId:{}, incident info:{}",
                    incidentId, JSON.toJSONString(incident));

            // String.valueOf turns a missing ciid into the string "null".
            String ciId = String.valueOf(message.get("ciid"));
            incidentMergeService.addCiAttribute(accountId, incidentId, ciId, null, false);

        }else {
            log.info("#%&algorithm_info#%&New incident begin, incidentId:{}",incidentId);
            incident = new Incident();
            incident.setId(incidentId);

            // Serial numbers are the local date in yyyyMMdd form, a hyphen and a cluster-wide
            // Ignite atomic sequence named after that date, starting at 0 and created if absent;
            // the first incident of a day gets suffix 1, and numbering restarts with each new
            // date.
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            ignite = CommonUtils.getIgnite();
            IgniteAtomicSequence seq = ignite.atomicSequence(today + "_INCIDENT_SERINUM", 0, true);
            try {
                incident.setSeriNum(today + "-" + seq.incrementAndGet());
            }catch (Exception e){
                log.error("#%&algorithm_error#%&事件序列号处理发生异常",e);
                e.printStackTrace();
                // Rethrown, so a serial-number failure aborts the whole reply in
                // processAlgorithmResult before the incident is cached.
                throw new RuntimeException(e);
            }

            incident.setAccountId(accountId);

            IncidentName incidentName = mergeRuleMatchService.generateIncidentName(group,
                    message.get("alertsourceid").toString(), mergeRule);

            IncidentDisplayName incidentDisplayName = mergeRuleMatchService.generateIncidentDisplayName(group,
                    mergeRule);

            // For incidents created here the name identity equals the incident id, so the identity
            // cache key is account plus incident id.
            incident.setNameIdentity(incidentId);
            incident.setIncidentName(incidentName);
            incident.setIncidentDisplayName(incidentDisplayName);
            // The three-argument overload is used because a new incident has just this one alert.
            setIncidentNameText(incidentNameConfig, incident, message);
            incident.setFirstDataTimestamp((long) message.get("timestamp"));
            incident.setInitialTimeStamp((long)message.get("timestamp"));
            incident.setLastDataTimestamp((long) message.get("timestamp"));
            SeverityLevelEnum level = SeverityLevelEnum.getSeverityLevelEnum(message.get("level").toString()
                    .toLowerCase());
            IncidentStatusEnum incidentStatus = null;
            IncidentProcessStatusEnum processStatus = null;
            // An incident created from an OK message starts resolved and closed with zero
            // unresolved alerts; otherwise it starts pending and unresolved with one.
            if (SeverityLevelEnum.OK.equals(level)) {
                incidentStatus = IncidentStatusEnum.OK;
                processStatus = IncidentProcessStatusEnum.CLOSED;
                incident.setUnresolvedAlertCount(0);
            } else {
                incidentStatus = IncidentStatusEnum.UNRESOLVED;
                processStatus = IncidentProcessStatusEnum.PENDING;
                incident.setUnresolvedAlertCount(1);
            }
            incident.setAlertCount(1);
            incident.setStatus(incidentStatus);
            incident.setLevel(level);
            incident.setProcessStatus(processStatus);
            incident.setSourceName(message.get("sourcename").toString());
            incident.setSourceId(message.get("alertsourceid").toString());
            incident.setMergeRuleId(mergeRule.getId());
            incident.setMergeRuleName(mergeRule.getName());
            // The rule window is converted from minutes to milliseconds: 5 gives 300000.
            incident.setMergeRuleWindow(mergeRule.getTimeWindow().intValue() * 60 * 1000);
            incident.setMergeRuleIsDefault(mergeRule.getIsDefault());
            incident.setMergeRule(mergeRule);
            incident.setMergeRuleVersionIdentity(mergeRule.getMergeRuleVersionIdentity());
            incident.setAlertSources(Lists.newArrayList(message.get("alertsourceid").toString()));
            incident.setCreatedTime((long)message.get("createtime"));
            incident.setUpdatedTime((long)message.get("createtime"));
            incident.setLastOpenTimestamp((long)message.get("createtime"));

            if (CollectionUtils.isNotEmpty(mergeRule.getTags())) {
                incident.setGroupTag(JSONObject.toJSONString(mergeRule.getTags()));
            }

            String ciId = "";
            if (message.containsKey(AlertMsgDataColumnEnum.ciid.name())) {
                ciId = (String) message.get(AlertMsgDataColumnEnum.ciid.name());
            }

            log.info("#%&algorithm_info#%&============事件关联ciId============, incidentId:{}, ciId:{}", incidentId, ciId);

            // A blank ciid leaves the incident without a CI id.
            if (Strings.isNotBlank(ciId)) {
                incident.setCiId(ciId);
            }

            // The incident is cached before handlers and the creation log are added.
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_CACHE, incident.getAccountId(), incident.getId(), incident);
            String incidentIdentityCacheId = EsSaveCacheServiceImpl.generateKey(incident.getAccountId(),
                    incident.getNameIdentity());
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE, incidentIdentityCacheId, incident);

            log.info("#%&algorithm_info#%&New incident end, incidentId:{}, incident info:{}",
                    incidentId, JSON.toJSONString(incident));

            // Any exception while looking up or assigning CMDB operators is logged and creation
            // continues.
            try {
                Set<User> cmdbOperator = assignRuleService.getCMDBOperator(ciId, incident.getAccountId());
                if (cmdbOperator.size() > 0) {
                    log.info("#%&algorithm_info#%&============事件关联cmdb负责人============, incidentId:{}", incidentId);

                    addCmdbIncidentHandlerWithoutNotice(incident, Lists.newArrayList(cmdbOperator));
                }
            } catch (Exception e) {
                log.error("#%&algorithm_error#%&事件关联cmdb负责人 error:{}", ExceptionUtils.getStackTrace(e));
            }

            // Must follow setCreatedTime, because the CREATED log takes its time from the
            // incident's creation time.
            addIncidentLog(incident, "自动创建事件", IncidentLogType.CREATED);

            incidentMergeService.addCiAttribute(accountId, incidentId, ciId, null, true);

        }

        return incident;
    }

    /**
     * Writes one handler record per user, with a random id and empty alert group and assign rule
     * ids, as a list under the key "account@incident@null".
     */
    private void addCmdbIncidentHandlerWithoutNotice(Incident incident, List<User> userList) {
        List<AlertGroupUserOfIncident> list = new ArrayList<>();
        for (User user : userList) {
            AlertGroupUserOfIncident alertGroupUserOfIncident = new AlertGroupUserOfIncident();
            alertGroupUserOfIncident.setId(UUID.randomUUID().toString());
            alertGroupUserOfIncident.setAccountId(incident.getAccountId());
            alertGroupUserOfIncident.setAlertGroupId("");
            alertGroupUserOfIncident.setAssignRuleId("");
            alertGroupUserOfIncident.setIncidentId(incident.getId());
            alertGroupUserOfIncident.setUserId(user.getId());
            alertGroupUserOfIncident.setUser(user);
            list.add(alertGroupUserOfIncident);
        }

        String key = incident.getAccountId() + "@" + incident.getId() + "@null";
        esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_HANDLER_CACHE, key, list);
        // clean cache
        String removeKey = incident.getAccountId() + "@" + incident.getId() + "@all";
        // The "@all" entry for the incident is removed after the save, so it no longer holds the
        // handler set from before this assignment.
        EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().remove(removeKey);
    }

    /**
     * Records the alert–incident link and then refreshes this alert's entry in the incident's
     * level map.
     */
    private void setIncidentMessageGroupRelation(boolean blnAlertNew, String incidentId,
                                                 Incident incident, String accountId, MessageGroup messageGroup,
                                                 String mergeRuleId, boolean blnIncidentNew) throws Exception {
        log.info("#%&algorithm_info#%&blnAlertNew:{}, blnIncidentNew:{}",blnAlertNew,blnIncidentNew);

        // A new alert or new incident always gets a relation record with a count of 1.
        if (blnAlertNew || blnIncidentNew) {
            // INCIDENT_MESSAGEGROUP_RELATION_CACHE
            IncidentMessageGroupRelation incidentMessageGroupRelation = new IncidentMessageGroupRelation();
            incidentMessageGroupRelation.setAccountId(accountId);
            incidentMessageGroupRelation.setIncidentId(incidentId);
            incidentMessageGroupRelation.setMergeRuleId(mergeRuleId);
            incidentMessageGroupRelation.setMessageGroup(messageGroup);
            incidentMessageGroupRelation.setMsgCount(1);
            log.info("#%&algorithm_info#%&set incidentMessageGroupRelation for incidentId:{}, relation info:{}",
                    incidentId, JSON.toJSONString(incidentMessageGroupRelation));
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE,
                    incidentMessageGroupRelation.getId(), incidentMessageGroupRelation);
        } else {
            // INCIDENT_MESSAGEGROUP_CACHE
            @SuppressWarnings("unchecked")
            Map<String, MessageGroupLevel> relationMap = (Map<String, MessageGroupLevel>)EsSaveCacheEnum
                    .INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().get(incidentId);
            // For a known alert in a known incident, the relation is rewritten with the group's
            // current count only when the incident's level map already lists this alert's
            // identity.
            if (relationMap != null) {
                for(MessageGroupLevel messageGroupLevel :relationMap.values()) {
                    if (messageGroupLevel.getGroupIdentity().equals(messageGroup.getGroupIdentity())) {
                        IncidentMessageGroupRelation incidentMessageGroupRelation =
                                new IncidentMessageGroupRelation();
                        incidentMessageGroupRelation.setAccountId(accountId);
                        incidentMessageGroupRelation.setIncidentId(incidentId);
                        incidentMessageGroupRelation.setMergeRuleId(mergeRuleId);
                        incidentMessageGroupRelation.setMessageGroup(messageGroup);
                        incidentMessageGroupRelation.setMsgCount(messageGroup.getMsgCount());
                        log.info("#%&algorithm_info#%&update incidentMessageGroupRelation, incidentId:{}, "
                                        + "relation info:{}",
                                incidentId, JSON.toJSONString(incidentMessageGroupRelation));
                        esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE,
                                incidentMessageGroupRelation.getId(), incidentMessageGroupRelation);
                    }
                }
            } else {
                log.warn("Didnot get messageGroup(alert) by incidentId, incidentId:{}", incidentId);
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, MessageGroupLevel> relationMap = (Map<String, MessageGroupLevel>)EsSaveCacheEnum
                    .INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().get(incidentId);
        // An existing map gets this alert's entry added or replaced and is written back
        // synchronously; with no map, a new single-entry map is written with putAllAsync, whose
        // future is not awaited here.
        if(MapUtils.isNotEmpty(relationMap)) {
            Map<String, Map<String, MessageGroupLevel>> incidentMessageGroupRelationMap = new HashMap<>();
            MessageGroupLevel messageGroupLevel = new MessageGroupLevel(messageGroup.getGroupIdentity(),
                    messageGroup.getLevel(), messageGroup.getLastDataTimeStamp());
            relationMap.put(messageGroupLevel.getGroupIdentity(), messageGroupLevel);
            log.info("#%&algorithm_info#%&set relationMap:{}", JSON.toJSONString(relationMap));
            incidentMessageGroupRelationMap.put(incidentId, relationMap);
            EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().putAll(incidentMessageGroupRelationMap);
        } else {
            Map<String, Map<String, MessageGroupLevel>> incidentMessageGroupRelationMap = new HashMap<>();
            MessageGroupLevel messageGroupLevel = new MessageGroupLevel(messageGroup.getGroupIdentity(),
                    messageGroup.getLevel(), messageGroup.getLastDataTimeStamp());
            relationMap = new HashMap<>();
            relationMap.put(messageGroupLevel.getGroupIdentity(), messageGroupLevel);
            log.info("#%&algorithm_info#%&add relationMap:{}", JSON.toJSONString(relationMap));
            incidentMessageGroupRelationMap.put(incidentId, relationMap);
            EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().putAllAsync(incidentMessageGroupRelationMap);
        }

    }

    /**
     * Adds an automatic log entry attributed to user "-1". Its time is now, except CREATED
     * entries, which use the incident's creation time; the text is that time in "MM月dd日 HH:mm:ss"
     * form followed by desc.
     */
    private void addIncidentLog(Incident incident, String desc,IncidentLogType logType) {
        IncidentLog incidentLog = new IncidentLog();
        Map<String, Object> optionalData = Maps.newConcurrentMap();
        optionalData.put("userId", "-1");
        optionalData.put("userName", "自动");
        incidentLog.setOptionalData(optionalData);
        incidentLog.setAccountId(incident.getAccountId());
        incidentLog.setIncidentId(incident.getId());
        long time = System.currentTimeMillis();
        if (IncidentLogType.CREATED.name().equalsIgnoreCase(logType.name())) {
            time = incident.getCreatedTime();
        }
        incidentLog.setLog(new SimpleDateFormat("MM月dd日 HH:mm:ss").format(time) + " " + desc);
        incidentLog.setType(logType.name());
        incidentLog.setTimestamp(time);
        incidentLog.setCreatedTime(new Date(incident.getLastOpenTimestamp()));
        incidentLog.setId(UUID.randomUUID().toString());
        incidentLog.setDeleteFlag(true);
        // The auto-resolve entry is written right after the auto-processing one; adding 1 ms puts
        // its timestamp strictly after the other even when both fall in the same millisecond.
        if("自动解决事件".equalsIgnoreCase(desc)){
            incidentLog.setTimestamp(time+1);
        }

        incidentLogService.addIncidentLog(incidentLog);
    }

    /**
     * Example: "CPU high on $alert(hostname,1)" with message hostname "web01" becomes "CPU high on
     * web01". The count must be a single digit directly before the closing parenthesis.
     */
    private void setIncidentNameText(String incidentNameConfig, Incident incident,
                                     Map<String, Object> message) {
        // A new incident has only one alert, so the count in $alert(field,N) is ignored and the
        // value always comes from the current message ("-" when the message lacks the field).
        String regex = "\\$alert\\((.*?,\\d)\\)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(incidentNameConfig);
        while (m.find()) {
            String matchStr = m.group();
            String config = matchStr.substring(matchStr.lastIndexOf("(") + 1, matchStr.length() - 1);
            String[] configArr = config.split(",");
            if (configArr.length != 2) {
                continue;
            }

            String matchStrVal = message.containsKey(configArr[0]) ? message.get(configArr[0]).toString() : "-";
            // replaceFirst replaces the leftmost remaining placeholder, which is the one just
            // found because earlier ones are already replaced; quoteReplacement keeps "$" and "\"
            // in values literal.
            incidentNameConfig = incidentNameConfig.replaceFirst(regex, Matcher.quoteReplacement(matchStrVal));
        }

        incident.setIncidentNameText(incidentNameConfig);
    }

    /**
     * Standalone demonstration of the descending sort and subList truncation used by the
     * MessageGroup-based setIncidentNameText: it prints [7,5,3,2,1], the same list again, then
     * [7,5].
     */
    public static void main(String[] args){
        List<Integer> integers = Arrays.asList(3,5,2,7,1);
        integers.sort(Comparator.comparing(Integer::shortValue));
        Collections.reverse(integers);
        System.out.println(JSON.toJSONString(integers));
        List<Integer> integers2 = integers.subList(0, integers.size());
        System.out.println(JSON.toJSONString(integers2));
        List<Integer> integers1 = integers.subList(0, 2);
        System.out.println(JSON.toJSONString(integers1));
    }

    /**
     * Fills each $alert(field,N) placeholder with the field values of the incident's N most recent
     * alerts, joined with "&". Example: N=2 and alerts with last data A=300, B=500, C=100 and
     * hosts "a", "b", "c" give "b&a".
     */
    private void setIncidentNameText(String incidentNameConfig, Incident incident,
                                     MessageGroup messageGroup, boolean blnAlertNew,
                                     Map<String, Object> message) throws Exception {

        // The returned list must be modifiable, since items are removed from it and added to it
        // here.
        List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incident.getId());
        // For a known alert, any cached copy with the same identity is dropped so the updated
        // group appears once.
        if (!blnAlertNew) {
            Iterator<MessageGroup> iterator = messageGroupList.iterator();
            while (iterator.hasNext()){
                MessageGroup mg = iterator.next();
                if(mg.getGroupIdentity().equals(messageGroup.getGroupIdentity())){
                    iterator.remove();
                }
            }
        }
        messageGroupList.add(messageGroup);

        // 按最后数据时间倒序
        messageGroupList.sort(Comparator.comparing(MessageGroup::getLastDataTimeStamp));
        Collections.reverse(messageGroupList);

        String regex = "\\$alert\\((.*?,\\d)\\)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(incidentNameConfig);
        while (m.find()) {
            String matchStr = m.group();
            String config = matchStr.substring(matchStr.lastIndexOf("(") + 1, matchStr.length() - 1);
            String[] configArr = config.split(",");
            if (configArr.length != 2) {
                continue;
            }

            String matchStrVal = "";
            // N is capped at 3; N=0 takes no alerts and replaces the placeholder with an empty
            // string.
            int size = Integer.parseInt(configArr[1]);

            // 最多支持3条
            size = size > 3 ? 3 : size;

            // With fewer alerts than N, all of them are used.
            if(messageGroupList.size() >= size) {
                messageGroupList = messageGroupList.subList(0, size);
            } else {
                messageGroupList = messageGroupList.subList(0, messageGroupList.size());
            }

            for (int i = 0; i < messageGroupList.size(); i++) {
                MessageGroup messageGroup1 = messageGroupList.get(i);
                Map<String, Object> group = messageGroup1.getGroup();
                // A value comes from the alert's group map first; for the current alert it then
                // comes from the message, and for other alerts from the message the DAO returns
                // for that alert's identity and its created and updated times, with "-" when none
                // has the field.
                if(group.containsKey(configArr[0])) {
                    matchStrVal += group.get(configArr[0]).toString() + "&";
                } else {
                    if (messageGroup1.getGroupIdentity().equalsIgnoreCase(messageGroup.getGroupIdentity())) {
                        if(message.containsKey(configArr[0])) {
                            matchStrVal += message.get(configArr[0]).toString() + "&";
                        } else {
                            matchStrVal += "-&";
                        }
                    } else {
                        Map<String, Object> lastMsg = alertMessageDAO
                                .getLastMsgInAlert(messageGroup1.getGroupIdentity(), messageGroup1.getCreatedTime(),
                                        messageGroup1.getUpdatedTime());
                        if (lastMsg != null && lastMsg.containsKey(configArr[0])) {
                            matchStrVal += lastMsg.get(configArr[0]).toString() + "&";
                        } else {
                            matchStrVal += "-&";
                        }
                    }
                }
            }
            // Drops the trailing "&" added after the last value.
            if(Strings.isNotBlank(matchStrVal)) {
                matchStrVal = matchStrVal.substring(0, matchStrVal.length() - 1);
            }
            incidentNameConfig = incidentNameConfig.replaceFirst(regex, Matcher.quoteReplacement(matchStrVal));
        }

        incident.setIncidentNameText(incidentNameConfig);
    }

    /**
     * Packs what the assignment consumer needs: account, app, incident ids, the level before this
     * message (null for a new incident) and after it, process status, the alert group, CI id, rule
     * id and the message with its incidentid.
     */
    private IncidentAssignModel getIncidentAssign(Map<String, Object> message, Incident incident
            , SeverityLevelEnum oldLevel, MessageGroup messageGroup, String mergeRuleId) {
        IncidentAssignModel incidentAssign = new IncidentAssignModel();
        incidentAssign.setAccountId(incident.getAccountId());
        incidentAssign.setAppId(messageGroup.getAppId());
        incidentAssign.setIncidentId(incident.getId());
        incidentAssign.setIncidentNameIdentity(incident.getNameIdentity());
        incidentAssign.setFromLevel(oldLevel);
        incidentAssign.setCurrentLevel(incident.getLevel());
        incidentAssign.setProcessStatus(incident.getProcessStatus());
        incidentAssign.setGroup(messageGroup.getGroup());
        incidentAssign.setIncidentLastOpenTimestamp(incident.getLastOpenTimestamp());
        incidentAssign.setCiId((String) message.get(AlertMsgDataColumnEnum.ciid.name()));
        incidentAssign.setMergeRuleId(mergeRuleId);
        incidentAssign.setLastestMsg(message);
        return incidentAssign;
    }
}
