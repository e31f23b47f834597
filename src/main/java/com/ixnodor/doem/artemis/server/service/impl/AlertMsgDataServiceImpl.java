/*
 * Receives alert messages, enriches and normalizes them, groups them by merge rule and stores
 * them, and also reads stored messages back for display. Ingest enters through
 * processAlertMsgData, which resolves the alert source from an app key and does per-type token
 * checks and reshaping, or through processAlertMsgDataForKafka, which is given the source
 * directly. Both run alertMsgPretreatment, alertMsgProcess and addCiIdList, then either hand each
 * matched merge rule to the algorithm queue or compute an MD5 grouping key per rule and pass a
 * RawMessageGroupModel to RawMessageProcessService. Messages to store go through putAlertMsgData
 * into an in-memory queue that a background thread, started by init, drains in batches into the
 * DAO. The read methods page or fetch stored messages and split their fields into mergeFields and
 * compressFields maps.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.UpRelationCiRequestVo;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.alertmessage.AlertMessageTypeEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dto.AlertMsgQueueDto;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.LevelMapping;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.RawMessageGroupModel;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.FieldTransform;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.FieldTransformGroup;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.ModelAttribute;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AlertPretreatmentService;
import com.ixnodor.doem.artemis.server.service.AlertSilenceService;
import com.ixnodor.doem.artemis.server.service.AlertSourceSchemaService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.MergeRuleMatchService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.service.RawMessageProcessService;
import com.ixnodor.doem.artemis.server.util.AlertValueInternationalization;
import com.ixnodor.doem.artemis.server.util.AlgorithmTopicInit;
import com.ixnodor.doem.artemis.server.util.Md5Util;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageBaseMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageJKBMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessagePrometheusMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageRESTAPIMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageTSBMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageZabbixMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.logging.log4j.util.Strings;
import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AlertMsgDataServiceImpl implements AlertMsgDataService {

    private static final Logger log = LoggerFactory.getLogger(AlertMsgDataServiceImpl.class);


    /**
     * Resolves alert sources by app key for HTTP ingest, and by account and id when stored
     * messages are read back.
     */
    @Autowired
    private AlertSourceService alertSourceService;
    /**
     * Matches merge rules against a normalized message and builds message groups from
     * RawMessageGroupModel instances.
     */
    @Autowired
    private RawMessageProcessService rawMessageProcessService;
    /**
     * Holds the set of field names already seen per alert source; alertMsgProcess reads it and
     * appends newly seen keys.
     */
    @Autowired
    private AlertSourceSchemaService alertSourceSchemaService;


    /**
     * Supplies the incident whose first and last data timestamps bound the paging queries.
     */
    @Autowired
    private IncidentService incidentService;

    /**
     * Stores queued messages in batches and answers the read queries.
     */
    @Autowired
    private AlertMsgDataDAO alertMessageDAO;

    /**
     * Consulted by isAlertSilence to find silence rules that cover a message.
     */
    @Autowired
    private AlertSilenceService alertSilenceService;

    /**
     * Cache lookups from incident id to its message groups and from group identity to
     * MessageGroup, used by the latest-alert queries.
     */
    @Autowired
    private EsSaveCacheService esSaveCacheService;

    /**
     * Loads the incident's merge rule so pageAlertMsgDataForJH can split fields by that rule's
     * tags and compressed fields.
     */
    @Autowired
    private MergeRuleService mergeRuleService;

    /**
     * Read once in init for the optional queue threshold and wait-time overrides.
     */
    @Autowired
    private Config bootConfig;

    /**
     * Builds incident name, identity and display name for each merge rule in the non-algorithm
     * path of processAlertMsgData.
     */
    @Autowired
    private MergeRuleMatchService mergeRuleMatchService;

    /**
     * Finds the pretreatment configurations of an alert source and evaluates each group's match
     * criteria against the current message map.
     */
    @Autowired
    private AlertPretreatmentService alertPretreatmentService;

    /**
     * Unbounded queue shared by every producer calling putAlertMsgData and by the persistence
     * thread; with no capacity limit, offer never rejects, and failed batches are put back, so
     * they stay in memory until a save succeeds.
     */
    private volatile BlockingQueue<AlertMsgQueueDto> alertMsgDataQueue = new LinkedBlockingQueue<AlertMsgQueueDto>();

    /**
     * Config key that overrides alertMsgQueueThresholdValue; THREAD_WAIT_TIME below overrides
     * maxWaitTime.
     */
    private static final String QUEUE_THRESHOLD_VALUE = "alertMsg.queueThresholdValue";
    private static final String THREAD_WAIT_TIME = "alertMsg.threadWaitTime";
    /**
     * Queue size at which producers wake the persistence thread early, and also the largest batch
     * one saveAlertMsgData call drains. With 2000, a queue of 4500 is written over successive
     * rounds as 2000, 2000 and 500.
     */
    private int alertMsgQueueThresholdValue = 2000;
    /**
     * Milliseconds the persistence thread waits between checks while the queue is below the
     * threshold, and also the pause after a failed save.
     */
    private int maxWaitTime = 500;
    /**
     * Both the worker and the monitor object: producers synchronize on it to call notifyAll and
     * the worker waits on it, so init must have assigned it before the first putAlertMsgData.
     */
    Thread alertMsgPersistenceThread;
    /**
     * Supplies getIsAlgorithm, which decides between handing messages to the algorithm queue and
     * grouping them here.
     */
    @Autowired
    private EventConfiguration eventConfiguration;

    /**
     * Dubbo reference to the CMDB service used during pretreatment; check = false lets the bean
     * start without an available provider, and version and group come from configuration
     * placeholders.
     */
    @DubboReference(id = "ciRpcService", interfaceClass = CiRpcService.class, check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
    private CiRpcService ciRpcService;

    /**
     * Shared Beetl template group; its StringTemplateResourceLoader treats the string passed to
     * getTemplate as the template text itself, which is how getByKey renders field values.
     */
    private static GroupTemplate gt;

    static {
        // Built once when the class loads, so every instance and every getByKey call share one
        // template group.
        StringTemplateResourceLoader resourceLoader;
        try {
            resourceLoader = new StringTemplateResourceLoader();
            Configuration cfg = Configuration.defaultConfiguration();
            gt = new GroupTemplate(resourceLoader, cfg);
        } catch (IOException ignore) {
        }
    }

    /**
     * Runs after injection: applies the config overrides, then starts the single persistence
     * thread. The overrides are set before start(), so the thread sees the final values.
     */
    @PostConstruct
    private void init() {
        if (bootConfig.hasPath(QUEUE_THRESHOLD_VALUE)) {
            alertMsgQueueThresholdValue = bootConfig.getInt(QUEUE_THRESHOLD_VALUE);
        }
        if (bootConfig.hasPath(THREAD_WAIT_TIME)) {
            maxWaitTime = bootConfig.getInt(THREAD_WAIT_TIME);
        }

        // The loop never ends. Each round snapshots the queue size, waits up to maxWaitTime unless
        // the snapshot already reached the threshold, then saves if the snapshot was non-empty.
        // With defaults, a snapshot of 10 waits about 500 ms (less if a producer notifies) then
        // drains all 10; a snapshot of 3000 skips the wait, drains 2000 and leaves 1000 for the
        // next round.
        alertMsgPersistenceThread = new Thread(() -> {
            while (true) {
                try {
                    // The size is read before the wait, so messages that arrive during a wait that
                    // began with an empty queue are saved on the following round, not this one.
                    int size = alertMsgDataQueue.size();
                    if (size < alertMsgQueueThresholdValue) {
                        // wait needs the monitor held; it returns on timeout, on a producer's
                        // notifyAll or spuriously, and in every case the loop simply proceeds.
                        synchronized (alertMsgPersistenceThread) {
                            alertMsgPersistenceThread.wait(maxWaitTime);
                        }
                    }
                    if (size != 0) {
                        saveAlertMsgData();
                    }
                } catch (Exception e) {
                    log.error("#%&message_receive_error#%&saveAlertMsgData error!!", e);
                    // the drained messages are back on the queue: wait before the next try
                    Uninterruptibles.sleepUninterruptibly(maxWaitTime, TimeUnit.MILLISECONDS);
                }
            }
        });
        // The fixed name identifies this worker in thread dumps and logs.
        alertMsgPersistenceThread.setName("AlertMsg_Persistence_Thread");
        alertMsgPersistenceThread.start();
    }

    /**
     * Returns true when a silence rule of the source covers the message; a message whose level
     * equals OK in any letter case is never silenced, so recoveries get through. The level key
     * must be present, since toString is called on it, and timestamp must already be a Long, as
     * alertMsgProcess stores it, because of the cast below.
     */
    private boolean isAlertSilence(Map<String, Object> alertMessageMap, AlertSource alertSourceVO) {
        String level = alertMessageMap.get(AlertMsgDataColumnEnum.level.name()).toString();
        if (!AlertMessageStatusEnum.OK.name().equalsIgnoreCase(level)) {
            List<AlertSilence> alertSilences = alertSilenceService.matchAlertSilenceForJH(
                    alertSourceVO.getAccountId(),
                    alertSourceVO.getId(),
                    alertMessageMap,
                    (Long) alertMessageMap.get(AlertMsgDataColumnEnum.timestamp.name()));
            if (!CollectionUtils.isEmpty(alertSilences)) {
                log.error("#%&message_receive_error#%&告警静默生效，进行无数据收集，消息丢弃！！！");
                return true;
            }
        }
        return false;
    }

    /**
     * Standalone entry point that prints a two-level map as compact Hutool JSON (indent factor 0),
     * showing how nested maps serialize.
     */
    public static void main(String[] args) {
        Map map = new HashMap();
        Map map1 = new HashMap();
        map.put("a1", map1);
        map.put("c1", "asdsd");
        map1.put("b1", "b1值");
        System.out.println(JSONUtil.parse(map).toJSONString(0));
    }

    /**
     * Applies every pretreatment configuration of the source in order: field mappings, then field
     * additions, then CMDB lookups, with each group gated by criteria evaluated against the map as
     * modified so far. It may return a different map object, because dotted paths go through a
     * Hutool JSON round trip that builds a new HashMap, so callers must use the returned map. The
     * returned map always carries a ciIdList set of the CI ids met during CMDB lookups, possibly
     * empty.
     */
    private Map alertMsgPretreatment(Map<String, Object> alertMessageMap, AlertSource alertSource) {

        //参与前置处理后有cmdb类型字段需要进行cmdb作拓扑分析，需要将其CIId联动处理
        Set<Object> ciIdList = new HashSet<>();
        // An empty result means no configuration applies and the map only gains ciIdList.
        List<AlertPretreatment> alertPretreatments = alertPretreatmentService.matchAlertPretreatment(alertSource.getAccountId(), alertSource.getId());

        if (CollectionUtils.isNotEmpty(alertPretreatments)) {
            for (AlertPretreatment alertPretreatment : alertPretreatments) {
                //字段映射处理
                if (CollectionUtils.isNotEmpty(alertPretreatment.getFieldMappingConfigList())) {
                    for (FieldTransformGroup fieldTransformGroup : alertPretreatment.getFieldMappingConfigList()) {
                        // A failing transform is logged and skipped by the catch below, so later
                        // transforms in the group still run on whatever map the earlier ones
                        // produced.
                        if (alertPretreatmentService.judgeMatchCriteria(alertMessageMap, fieldTransformGroup.getCriteria()) && CollectionUtils.isNotEmpty(fieldTransformGroup.getFieldTransforms())) {
                            for (FieldTransform fieldTransform : fieldTransformGroup.getFieldTransforms()) {
                                try {
                                    Object obj = null;
                                    // Both ends are required; a transform missing either one is
                                    // skipped without a log.
                                    if (fieldTransform.getSourceField() != null && fieldTransform.getTargetField() != null) {
                                        //映射时支持对list或map内的key进行修改
                                        if (fieldTransform.getSourceField().contains(".")) {
                                            // Splits the path into parent and leaf: for a.b.c the
                                            // leaf is c, the array becomes [a, b, ""], joining
                                            // gives a.b. and dropping the last character leaves
                                            // the parent path a.b.
                                            String[] fieldArr = fieldTransform.getSourceField().split("\\.");
                                            String lastField = fieldArr[fieldArr.length - 1];
                                            fieldArr[fieldArr.length - 1] = "";
                                            String frontFields = String.join(".", fieldArr);
                                            frontFields = frontFields.substring(0, frontFields.length() - 1);
                                            // The parent must resolve to a map; a missing or
                                            // non-map parent throws, and because the message map
                                            // is only replaced on the last step, it stays
                                            // unchanged for this transform.
                                            JSON json = JSONUtil.parse(alertMessageMap);
                                            Map map = (Map) JSONUtil.getByPath(json, frontFields);
                                            obj = map.get(lastField);
                                            map.remove(lastField);
                                            JSONUtil.putByPath(json, frontFields, map);
                                            alertMessageMap = json.toBean(HashMap.class);
                                        } else {
                                            obj = alertMessageMap.get(fieldTransform.getSourceField());
                                            alertMessageMap.remove(fieldTransform.getSourceField());
                                        }
                                        // A dotted target is written with putByPath, which creates
                                        // missing intermediate levels and keeps the value's own
                                        // type; a plain target always receives a string, with a
                                        // null source value stored as an empty string.
                                        if (fieldTransform.getTargetField().contains(".")) {
                                            String[] fieldArr = fieldTransform.getTargetField().split("\\.");
                                            //最后一个字段如果不存在，则进行创建
                                            String fieldPath = String.join(".", fieldArr);
                                            JSON json = JSONUtil.parse(alertMessageMap);
                                            JSONUtil.putByPath(json, fieldPath, obj);
                                            alertMessageMap = json.toBean(HashMap.class);
                                        } else {
                                            alertMessageMap.put(fieldTransform.getTargetField(), obj == null ? "" : String.valueOf(obj));
                                        }
                                    }
                                } catch (Exception e) {
                                    log.error("字段映射处理异常，请检查模版配置或者原始消息！", e);
                                }
                            }
                        }
                    }
                }

                //字段新增处理
                if (CollectionUtils.isNotEmpty(alertPretreatment.getFieldAddingConfigList())) {
                    for (FieldTransformGroup fieldTransformGroup : alertPretreatment.getFieldAddingConfigList()) {
                        // In additions the roles are reversed: getTargetField holds the value or
                        // template, and getSourceField names the key to write.
                        if (alertPretreatmentService.judgeMatchCriteria(alertMessageMap, fieldTransformGroup.getCriteria())
                                && CollectionUtils.isNotEmpty(fieldTransformGroup.getFieldTransforms())) {
                            for (FieldTransform fieldTransform : fieldTransformGroup.getFieldTransforms()) {
                                try {
                                    // Example: a target of ${host}-${port} with host=web1 and
                                    // port=80 in the map renders web1-80; a target without $ is
                                    // written as literal text.
                                    String value = getByKey(fieldTransform.getTargetField(), alertMessageMap);
                                    // putKeyValue returns null when it writes nothing (empty key,
                                    // empty map, null or empty value), in which case the current
                                    // map is kept.
                                    Map tempMap = putKeyValue(fieldTransform.getSourceField(), value, alertMessageMap);
                                    if (tempMap != null) {
                                        alertMessageMap = tempMap;
                                    }
                                } catch (Exception e) {
                                    log.error("新增字段处理异常，请检查模版配置或者原始消息！", e);
                                }
                            }
                        }
                    }
                }

                //查询字段新增处理
                if (CollectionUtils.isNotEmpty(alertPretreatment.getCMDBFieldAddingConfigList())) {
                    for (FieldTransformGroup fieldTransformGroup : alertPretreatment.getCMDBFieldAddingConfigList()) {
                        if (alertPretreatmentService.judgeMatchCriteria(alertMessageMap, fieldTransformGroup.getCriteria())
                                && CollectionUtils.isNotEmpty(fieldTransformGroup.getFieldTransforms())) {
                            for (FieldTransform fieldTransform : fieldTransformGroup.getFieldTransforms()) {
                                //CMDB型字段，其CIID
                                if (fieldTransform.getFromCmdbModel() != null) {
                                    // Lookup by keywords: each attribute of the source model
                                    // contributes attrKey:value taken from the message, joined
                                    // with |. Example: attributes host and port with host=web1 and
                                    // port=22 give host:web1|port:22; a field absent from the
                                    // message contributes the text null via String.valueOf.
                                    List<ModelAttribute> modelAttributeList = fieldTransform.getFromCmdbModel().getModelAttributeList();
                                    List<String> keywordList = new ArrayList<>();
                                    for (ModelAttribute modelAttribute : modelAttributeList) {
                                        String keyword = modelAttribute.getAttrKey() + ":" + String.valueOf(alertMessageMap.get(modelAttribute.getField()));
                                        keywordList.add(keyword);
                                    }
                                    String keywords = StringUtils.join(keywordList.toArray(new String[keywordList.size()]), "|");
                                    String accountId = alertSource.getAccountId();
                                    // This step has no try/catch, unlike mapping and adding, so an
                                    // exception from the RPC call or from reading its response
                                    // leaves the method and reaches the ingest caller.
                                    ResponseMessage<CiDetailVo> responseMessage = ciRpcService.getCiDetailByKeywords(accountId, "2",
                                            fieldTransform.getFromCmdbModel().getModelId(), keywords);
                                    //通过查询关键字获取CI详情
                                    CiDetailVo ciDetailVo = responseMessage.getData();
                                    if (ciDetailVo == null) {
                                        log.error("#%&message_receive_error#%&处理告警消息异常 告警信息数据错误，" + fieldTransform.getSourceField() + "字段非ciid字段或其值对应的配置项在CMDB中不存在！");
                                        //cmdb型字段不一定有值，继续执行后边的字段
                                        continue;
                                    }

                                    //CIID 加入 CIIDList
                                    ciIdList.add(ciDetailVo.getCiId());
                                    //自身模型配置项请求全部属性请求一次,根据CIID获取CI详情
                                    if (ciDetailVo.getModelId().equals(fieldTransform.getCmdbModel().getModelId())) {
                                        // The found CI already belongs to the model whose
                                        // attributes are wanted, so its own content is copied:
                                        // each non-null attribute goes to the configured field
                                        // name, or to attrKey when no field is set, always as a
                                        // string.
                                        Map<String, Object> map = ciDetailVo.getContent();
                                        if (MapUtils.isNotEmpty(map)) {
                                            for (ModelAttribute modelAttribute : fieldTransform.getCmdbModel().getModelAttributeList()) {
                                                if (null != map.get(modelAttribute.getAttrKey())) {
                                                    if (StringUtils.isNotEmpty(modelAttribute.getField())) {
                                                        alertMessageMap.put(modelAttribute.getField(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                    } else {
                                                        alertMessageMap.put(modelAttribute.getAttrKey(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                    }
                                                }
                                            }
                                        }
                                    } else { //上游模型配置项请求
                                        // Otherwise ask for CIs of the wanted model related
                                        // upstream of the found CI; the response maps the queried
                                        // CI id to a list of attribute maps.
                                        UpRelationCiRequestVo upRelationCiRequestVo = new UpRelationCiRequestVo();
                                        upRelationCiRequestVo.setCiIds(Lists.newArrayList(ciDetailVo.getCiId()));
                                        upRelationCiRequestVo.setModelIds(Lists.newArrayList(fieldTransform.getCmdbModel().getModelId()));
                                        upRelationCiRequestVo.setFilterStr(Lists.newArrayList());
                                        //通过CIID查询上游CIS
                                        ResponseMessage<Map<String, Object>> responseMessage1 = ciRpcService.getUpRelationCi(accountId, null, upRelationCiRequestVo);
                                        Map<String, Object> result = responseMessage1.getData();
                                        if (result != null) {
                                            Object object = result.get(ciDetailVo.getCiId());
                                            if (object != null) {
                                                List<Map<String, Object>> list = (List<Map<String, Object>>) object;
                                                if (CollectionUtils.isNotEmpty(list)) {
                                                    // Each related CI is copied in turn, so when several
                                                    // carry the same attribute the last one in the list
                                                    // wins.
                                                    for (Map<String, Object> map : list) {
                                                        for (ModelAttribute modelAttribute : fieldTransform.getCmdbModel().getModelAttributeList()) {
                                                            if (null != map.get(modelAttribute.getAttrKey())) {
                                                                if (StringUtils.isNotEmpty(modelAttribute.getField())) {
                                                                    alertMessageMap.put(modelAttribute.getField(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                                } else {
                                                                    alertMessageMap.put(modelAttribute.getAttrKey(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                            //以源字段的值作为CIID查询CI详情
                            for (FieldTransform fieldTransform : fieldTransformGroup.getFieldTransforms()) {
                                // Second pass over the same transforms, including those handled
                                // above: the source field's value is itself taken as a CI id.
                                // Every transform here needs a cmdbModel, since its model id is
                                // read unconditionally.
                                String accountId = alertSource.getAccountId();
                                String modelId = fieldTransform.getCmdbModel().getModelId();
                                // A missing source field becomes an empty string, which skips both
                                // the ciIdList entry and the lookup.
                                String sourceValue = alertMessageMap.get(fieldTransform.getSourceField()) == null ? "" : String.valueOf(alertMessageMap.get(fieldTransform.getSourceField()));
                                if (StringUtils.isNotEmpty(sourceValue)) {
                                    ciIdList.add(sourceValue);
                                }
                                if (StringUtils.isNotEmpty(accountId) && StringUtils.isNotEmpty(modelId) && StringUtils.isNotEmpty(sourceValue)) {
                                    // Only the CI id is sent; the model check below decides
                                    // between copying the CI's own content and querying its
                                    // upstream relations, as in the keyword pass.
                                    ResponseMessage<CiDetailVo> ciDetailResponse = ciRpcService.getCiDetail(accountId, null, null, sourceValue);
                                    if (ciDetailResponse.getData() == null) {
                                        log.error("#%&message_receive_error#%&处理告警消息异常 告警信息数据错误，" + fieldTransform.getSourceField() + "字段非ciid字段或其值对应的配置项在CMDB中不存在！");
                                        //cmdb型字段不一定有值，继续执行后边的字段
                                        continue;
                                    }
                                    if (modelId.equals(ciDetailResponse.getData().getModelId())) {
                                        Map<String, Object> map = ciDetailResponse.getData().getContent();
                                        if (MapUtils.isNotEmpty(map)) {
                                            for (ModelAttribute modelAttribute : fieldTransform.getCmdbModel().getModelAttributeList()) {
                                                if (null != map.get(modelAttribute.getAttrKey())) {
                                                    if (StringUtils.isNotEmpty(modelAttribute.getField())) {
                                                        alertMessageMap.put(modelAttribute.getField(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                    } else {
                                                        alertMessageMap.put(modelAttribute.getAttrKey(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        UpRelationCiRequestVo upRelationCiRequestVo = new UpRelationCiRequestVo();
                                        upRelationCiRequestVo.setCiIds(Lists.newArrayList(sourceValue));
                                        upRelationCiRequestVo.setModelIds(Lists.newArrayList(modelId));
                                        upRelationCiRequestVo.setFilterStr(Lists.newArrayList());
                                        ResponseMessage<Map<String, Object>> responseMessage = ciRpcService.getUpRelationCi(accountId, null, upRelationCiRequestVo);
                                        Map<String, Object> result = responseMessage.getData();
                                        if (result != null) {
                                            Object object = result.get(sourceValue);
                                            if (object != null) {
                                                List<Map<String, Object>> list = (List<Map<String, Object>>) object;
                                                if (CollectionUtils.isNotEmpty(list)) {
                                                    for (Map<String, Object> map : list) {
                                                        for (ModelAttribute modelAttribute : fieldTransform.getCmdbModel().getModelAttributeList()) {
                                                            if (null != map.get(modelAttribute.getAttrKey())) {
                                                                if (StringUtils.isNotEmpty(modelAttribute.getField())) {
                                                                    alertMessageMap.put(modelAttribute.getField(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                                } else {
                                                                    alertMessageMap.put(modelAttribute.getAttrKey(), String.valueOf(map.get(modelAttribute.getAttrKey())));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Stored under camel-case ciIdList; alertMsgProcess later lower-cases the key and turns
        // the set into its string form, and addCiIdList reads it back from ciidlist.
        alertMessageMap.put("ciIdList", ciIdList);
        return alertMessageMap;
    }

    /**
     * Writes value at key and returns the resulting map, or null when nothing is written (empty
     * key or map, null or empty value). A dotted key goes through a Hutool JSON round trip and
     * returns a new HashMap with intermediate levels created; a plain key mutates and returns the
     * same map.
     */
    private Map putKeyValue(String key, Object value, Map map) {
        if (StringUtils.isEmpty(key) || MapUtils.isEmpty(map) || value == null || "".equals(value)) {
            return null;
        }
        if (key.contains(".")) {
            JSON json = JSONUtil.parse(map);
            JSONUtil.putByPath(json, key, value);
            map = json.toBean(HashMap.class);
        } else {
            map.put(key, value);
            return map;
        }
        return map;
    }

    /**
     * Returns the value to add: an empty string for an empty key or map, the rendered Beetl
     * template when the key contains $, otherwise the key text itself. Map entries are bound as
     * template variables, so ${name} reads the message field name.
     */
    private String getByKey(String key, Map map) {
        if (StringUtils.isEmpty(key) || MapUtils.isEmpty(map)) {
            return "";
        }
        if (key.contains("$")) {
            Template template = gt.getTemplate(key);
            template.binding(map);
            return template.render();
        } else {
            return key;
        }
    }

    /**
     * HTTP-style ingest returning 100000 on success or another numeric code for the check that
     * failed; some failures throw instead, such as HttpException from alertMsgProcess. The source
     * must be resolved and started, pretreatment runs on the raw message before the type-specific
     * reshaping, and the targetname checks run on the reshaped map.
     */
    @Override
    public int processAlertMsgData(String appKey, AlertMessageBaseMap<String, Object> alertMsgMap, AlertMessageTypeEnum msgType) throws Exception {
        if (alertMsgMap.isEmpty()) {
            log.warn("接收到数据转为map后为空!!!");
            return 110001;
        }
        // AlertSource.NONE is the sentinel for an unknown app key and is checked alongside null; a
        // stopped source is treated the same way and yields 110008.
        AlertSource alertSourceVO = alertSourceService.doGetAlertSourceByAppkey(appKey);
        if (alertSourceVO != null
                && alertSourceVO != AlertSource.NONE
                && alertSourceVO.isStarted()
        ) {
            log.info("#%&process alert messaage#%&before pretreatment alert message result{}", JSONObject.toJSONString(alertMsgMap));
            //告警前置处理,如果出现异常处理将已配置完成部分内容生效
            Map tempMap = alertMsgPretreatment(alertMsgMap, alertSourceVO);
            // The result is copied back into the original object instead of replacing the
            // variable, because the casts below need alertMsgMap to keep its TSB, JKB, Zabbix or
            // REST API subclass. When pretreatment returned the same object, clearing would also
            // empty the source of putAll, hence the identity test.
            if (tempMap != alertMsgMap) {
                alertMsgMap.clear();
            }
            alertMsgMap.putAll(tempMap);
            log.info("#%&process alert messaage#%&after pretreatment alert message result{}", JSONObject.toJSONString(alertMsgMap));
            int result = 0;
            if (msgType == AlertMessageTypeEnum.TSB) {
                // The token is checked on the untransformed map, and the transform still runs
                // before a failure code is returned.
                result = validateTSBUrlToken(alertMsgMap, alertSourceVO);
                AlertMessageTSBMap tsbMap = (AlertMessageTSBMap) alertMsgMap;
                alertMsgMap = tsbMap.transform().removeSpecifiedKeys();
                if (result != 100000) {
                    return result;
                }
            } else if (msgType == AlertMessageTypeEnum.JKB) {
                result = validateJKBUrlToken(alertMsgMap, alertSourceVO);
                AlertMessageJKBMap jkbMap = (AlertMessageJKBMap) alertMsgMap;
                alertMsgMap = jkbMap.transform().removeSpecifiedKeys();
                if (result != 100000) {
                    return result;
                }
            } else if (msgType == AlertMessageTypeEnum.ZABBIX) {
                // Zabbix messages have no token check; the result of addTargetName replaces the
                // map.
                AlertMessageZabbixMap zabbixMap = (AlertMessageZabbixMap) alertMsgMap;
                alertMsgMap = zabbixMap.addTargetName();
            } else if (msgType == AlertMessageTypeEnum.PROMETHEUS) {
                // Values whose class name contains JSONObject, such as nested objects from a JSON
                // parser, are dropped before the transform. Keys are collected first and removed
                // afterwards, since removing inside forEach would break the iteration; a null
                // value would throw on getClass.
                HashSet<String> removeKey = new HashSet<>();
                alertMsgMap.forEach((k, v) -> {
                    String name = v.getClass().getName();
                    if (name.contains("JSONObject")) {
                        removeKey.add(k);
                    }
                });
                for (String s : removeKey) {
                    alertMsgMap.remove(s);
                }
                // transform is called for its effect on this same map; its return value is not
                // used here.
                AlertMessageRESTAPIMap prometheusMap = (AlertMessageRESTAPIMap) alertMsgMap;
                prometheusMap.transform();
            }
            // Required after reshaping: a missing targetname returns 110043. A key whose value is
            // null passes the blank test below, because String.valueOf turns it into the text
            // null.
            if (!alertMsgMap.keySet().contains(AlertMsgDataColumnEnum.targetname.name())) {
                return 110043;
            }
            if (Strings.isBlank(String.valueOf(alertMsgMap.get(AlertMsgDataColumnEnum.targetname.name())))) {
                return 110044;
            }
            // Normalization builds a fresh lower-cased map with system fields; from here on
            // alertMessageMap, not alertMsgMap, is what gets grouped and stored.
            Map<String, Object> alertMessageMap = alertMsgProcess(alertMsgMap, alertSourceVO);
            addCiIdList(alertMessageMap);
            checkAlertMessage(alertMessageMap);

            // Rules are matched with the account and source ids that alertMsgProcess just stamped
            // onto the map.
            List<MergeRule> mergeRules = rawMessageProcessService.matchMergeRuleByRawMessageMap((String) alertMessageMap.get("accountid"), (String) alertMessageMap.get("alertsourceid"), alertMessageMap);
            //根据算法配置开关决定是否使用算法模块：1-使用算法模块，其他-不使用算法模块
            if (eventConfiguration.getIsAlgorithm() == 1) {
                // Algorithm mode: one JSON payload per matched rule, holding the message map and
                // the rule as a JSON string, goes onto the shared algorithm queue; nothing is
                // persisted or grouped here in this mode.
                if (!CollectionUtils.isEmpty(mergeRules)) {
                    for (MergeRule mergeRule : mergeRules) {
                        JSONObject object = new JSONObject();
                        object.put("alertMessageMap", alertMessageMap);
                        object.put("mergeRule", com.alibaba.fastjson.JSON.toJSONString(mergeRule));
                        AlgorithmTopicInit.processDataQueue.offer(object.toJSONString());
                    }
                }
            } else {
                // md5s collects one grouping key per processed rule, each followed by a space, so
                // the stored copy can carry every key; a message matching two rules with keys m1
                // and m2 is stored with md5value m1 m2.
                String md5s = "";
                if (!CollectionUtils.isEmpty(mergeRules)) {
                    for (int i = 0; i < mergeRules.size(); i++) {
                        MergeRule mergeRule = mergeRules.get(i);
                        // A rule whose compressed fields are all absent or empty cannot group the
                        // message and is skipped. If it is the last rule and earlier rules
                        // produced keys, the message is still queued for storage with those keys;
                        // if no rule produced a key, or no rule matched, the message is not queued
                        // here.
                        List<String> primaryKeyList = Arrays.asList(mergeRule.getCompressedFields().split(","));
                        //判断压缩字段是否全部为空，如果全部为空则记录日志并跳过
                        if (primaryKeyList.parallelStream().allMatch(key -> {
                            Object value = alertMessageMap.get(key);
                            if (value == null) {
                                return true;
                            }
                            String valStr = value.toString();
                            if (valStr.equals("")) {
                                return true;
                            } else {
                                return false;
                            }
                        })) {
                            log.error("#%&process alert messaage#%&All compressed field values are empty");
                            if (i == mergeRules.size() - 1 && !md5s.isEmpty()) {
                                HashMap rawMessage = new HashMap<>();
                                rawMessage.putAll(alertMessageMap);
                                rawMessage.put(AlertMsgDataColumnEnum.md5value.name(), md5s.substring(0, md5s.length() - 1));
                                putAlertMsgData(rawMessage);
                            }
                            continue;
                        }
                        // Builds the grouping key from the account id, the source id, each
                        // non-empty compressed field as key:value in the rule's order, and the
                        // source id again. Example: account A1, source S1, fields host,app with
                        // host=web1 and app empty give A1S1host:web1alertsourceid:S1, whose MD5
                        // becomes md5Value.
                        Map<String, Object> primaryKeyMap = new HashMap<>();
                        StringBuilder primarykey2Md5Value = new StringBuilder();
                        primarykey2Md5Value.append(alertSourceVO.getAccountId()).append(alertSourceVO.getId());
                        //值为空的压缩字段不参与主键计算
                        primaryKeyList.forEach(key -> {
                            Object value = alertMessageMap.get(key);
                            if (value == null) {
                                return;
                            }
                            String valStr = value.toString();
                            if (valStr.equals("")) {
                                return;
                            }
                            primaryKeyMap.put(key, value);
                            primarykey2Md5Value.append(key + ":" + value);
                        });
                        // alertsourceid is always added to primaryKeyMap and to the key text, so
                        // equal field values from two sources give different keys.
                        primaryKeyMap.put("alertsourceid", alertSourceVO.getId());
                        primarykey2Md5Value.append("alertsourceid:" + alertSourceVO.getId());
                        if (primaryKeyMap.size() == 0) {
                            log.warn("alert msg primary key size is 0!");
                            return 110042;
                        }
                        String md5Value = Md5Util.encoding(primarykey2Md5Value.toString());

                        md5s += md5Value + " ";
                        // Storage happens once, on the last rule, with all keys joined by spaces;
                        // the queued message is a separate HashMap copy because the next line
                        // overwrites md5value in alertMessageMap with this rule's single key.
                        if (i == mergeRules.size() - 1) {
                            alertMessageMap.put(AlertMsgDataColumnEnum.md5value.name(), md5s.substring(0, md5s.length() - 1));
                            HashMap rawMessage = new HashMap<>();
                            rawMessage.putAll(alertMessageMap);
                            putAlertMsgData(rawMessage);
                        }
                        alertMessageMap.put(AlertMsgDataColumnEnum.md5value.name(), md5Value);
                        // The model is initialised from the message carrying only this rule's key
                        // and this rule's primary fields, then named through the merge-rule
                        // services before processing.
                        RawMessageGroupModel model = new RawMessageGroupModel();
                        model.init(alertMessageMap, primaryKeyMap);
                        model.setMergeRuleId(mergeRules.get(i).getId());
                        IncidentName incidentName = mergeRuleMatchService.generateIncidentName(model.getGroup(), model.getAppId(), mergeRule);
                        String incidentNameIdentity = mergeRuleMatchService.getIncidentNameIdentity(incidentName);
                        IncidentDisplayName incidentDisplayName = mergeRuleMatchService.generateIncidentDisplayName(model.getGroup(), mergeRule);
                        MergeRuleResult mergeRuleResult = new MergeRuleResult(mergeRule, incidentName, incidentDisplayName, incidentNameIdentity);
                        rawMessageProcessService.process(model, mergeRuleResult);
                    }
                }
            }

            return 100000;
        } else {
            log.error("#%&message_receive_error#%&处理告警消息异常 告警信息数据错误，appKey未匹配到告警源或告警源未启动");
            return 110008;
        }
    }

    /**
     * Merges the CI ids collected by pretreatment, read from the lower-cased ciidlist key as a
     * JSON array, with the message's ciid and cmdb_id values as strings, into a set stored under
     * ciIdList. The set removes duplicates; since ciIdList and ciidlist are different keys, both
     * stay in the map.
     */
    private void addCiIdList(Map<String, Object> alertMessageMap) {
        JSONArray ciidlist = JSONUtil.parseArray(alertMessageMap.get("ciidlist"));
        HashSet<Object> objects = new HashSet<>(Arrays.asList(ciidlist.stream().toArray()));
        if (alertMessageMap.get("ciid") != null) {
            objects.add(String.valueOf(alertMessageMap.get("ciid")));
        }
        if (alertMessageMap.get("cmdb_id") != null) {
            objects.add(String.valueOf(alertMessageMap.get("cmdb_id")));
        }
        alertMessageMap.put("ciIdList", objects);
    }

    /**
     * Sets the level of a Prometheus message: a resolved status in any case forces OK; otherwise
     * the incoming level is replaced by the status of a matching level mapping, and a message left
     * without a level gets WARNING.
     */
    public void setPrometheusMapLevel(AlertMessagePrometheusMap prometheusMap, AlertSource alertSourceVO) {
        if (prometheusMap.containsKey("status") && prometheusMap.get("status").toString().equalsIgnoreCase("resolved")) {
            prometheusMap.remove(AlertMsgDataColumnEnum.level.name());
            prometheusMap.put(AlertMsgDataColumnEnum.level.name(), AlertMessageStatusEnum.OK.name());
        } else {
            if (prometheusMap.containsKey(AlertMsgDataColumnEnum.level.name())) {
                // The incoming level is removed before matching, so an unmatched level ends as
                // WARNING at the end of the method. Mappings are checked in list order and every
                // match writes the level, so the last matching mapping wins.
                String prometheusMapLevel = prometheusMap.remove(AlertMsgDataColumnEnum.level.name()).toString();
                List<LevelMapping> levelMappings = alertSourceVO.getLevelMappings();
                if (levelMappings != null) {
                    for (LevelMapping levelMapping : levelMappings) {
                        String prometheusLevel = levelMapping.getPrometheusLevel();
                        if (StringUtils.isNotEmpty(prometheusLevel)) {
                            // A mapping may list several alternatives separated by semicolons; for
                            // example critical;page matches an incoming Page, compared ignoring
                            // case.
                            if (prometheusLevel.contains(";")) {
                                String[] levels = prometheusLevel.split(";");
                                for (String level : levels) {
                                    if (level.equalsIgnoreCase(prometheusMapLevel)) {
                                        AlertMessageStatusEnum alertMessageStatusEnum = AlertMessageStatusEnum.getAlertMsgStatus(levelMapping.getLevel());
                                        // A matched mapping stores the AlertMessageStatusEnum
                                        // constant itself, while the fallbacks store the WARNING
                                        // name as a string.
                                        prometheusMap.put(AlertMsgDataColumnEnum.level.name(), alertMessageStatusEnum == null ? AlertMessageStatusEnum.WARNING.name() : alertMessageStatusEnum);
                                    }
                                }
                            } else {
                                if (prometheusLevel.equalsIgnoreCase(prometheusMapLevel)) {
                                    AlertMessageStatusEnum alertMessageStatusEnum = AlertMessageStatusEnum.getAlertMsgStatus(levelMapping.getLevel());
                                    prometheusMap.put(AlertMsgDataColumnEnum.level.name(), alertMessageStatusEnum == null ? AlertMessageStatusEnum.WARNING.name() : alertMessageStatusEnum);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!prometheusMap.containsKey(AlertMsgDataColumnEnum.level.name())) {
            prometheusMap.put(AlertMsgDataColumnEnum.level.name(), AlertMessageStatusEnum.WARNING.name());
        }
    }

    /**
     * Guarantees description and check keys exist, as empty strings when absent; existing values,
     * even null ones, are left as they are, and the same map is returned.
     */
    public Map<String, Object> checkAlertMessage(Map<String, Object> alertMessageMap) {
        if (!alertMessageMap.containsKey(AlertMsgDataColumnEnum.description.name())) {
            alertMessageMap.put(AlertMsgDataColumnEnum.description.name(), "");
        }
        if (!alertMessageMap.containsKey(AlertMsgDataColumnEnum.check.name())) {
            alertMessageMap.put(AlertMsgDataColumnEnum.check.name(), "");
        }
        return alertMessageMap;
    }

    /**
     * Ingest path for a source already resolved by the caller: no app-key lookup, started check or
     * per-type token handling, and msgType is not read. Dimension fields, when present, extend
     * each rule's compressed fields.
     */
    @Override
    public int processAlertMsgDataForKafka(AlertSource alertSource, AlertMessageBaseMap<String, Object> alertMsgMap, AlertMessageTypeEnum msgType) throws Exception {
        if (alertMsgMap.isEmpty()) {
            log.warn("#%&kafka_alertsource#%&接收到数据转为map后为空!!!");
            return 110001;
        }
        // Enforced only when assertions are enabled.
        assert alertSource != null;
        log.info("#%&process alert messaage#%&before pretreatment alert message result{}", JSONObject.toJSONString(alertMsgMap));
        //告警前置处理,如果出现异常处理将已配置完成部分内容生效
        Map tempMap = alertMsgPretreatment(alertMsgMap, alertSource);
        // Unlike processAlertMsgData the map is not cleared first, so when pretreatment returned a
        // new map, keys it removed stay in alertMsgMap and only added or changed keys are merged
        // in.
        alertMsgMap.putAll(tempMap);
        log.info("#%&process alert messaage#%&after pretreatment alert message result{}", JSONObject.toJSONString(alertMsgMap));
        //保留原始的dimensions值
        Object tempObject = null;
        // The raw dimensions value is kept because alertMsgProcess lower-cases the list; the
        // original goes into the processed map under dimensionsKey.
        if (alertMsgMap.containsKey("dimensions")) {
            tempObject = alertMsgMap.get("dimensions");
        }
        Map<String, Object> alertMessageMap = alertMsgProcess(alertMsgMap, alertSource);
        if (alertMsgMap.containsKey("dimensions")) {
            alertMessageMap.put("dimensionsKey", tempObject);
        }


        addCiIdList(alertMessageMap);
        // These checks read the incoming map, so the key must be literally targetname there, and
        // they run after alertMsgProcess has already registered any new schema fields.
        if (!alertMsgMap.keySet().contains(AlertMsgDataColumnEnum.targetname.name())) {
            return 110043;
        }
        if (Strings.isBlank(String.valueOf(alertMsgMap.get(AlertMsgDataColumnEnum.targetname.name())))) {
            return 110044;
        }
        checkAlertMessage(alertMessageMap);

        List<MergeRule> mergeRules = rawMessageProcessService.matchMergeRuleByRawMessageMap((String) alertMessageMap.get("accountid"), (String) alertMessageMap.get("alertsourceid"), alertMessageMap);
        //根据算法配置开关决定是否使用算法模块：1-使用算法模块，其他-不使用算法模块
        if (eventConfiguration.getIsAlgorithm() == 1) {
            if (!CollectionUtils.isEmpty(mergeRules)) {
                for (MergeRule mergeRule : mergeRules) {
                    JSONObject object = new JSONObject();
                    object.put("alertMessageMap", alertMessageMap);
                    object.put("mergeRule", com.alibaba.fastjson.JSON.toJSONString(mergeRule));
                    AlgorithmTopicInit.processDataQueue.offer(object.toJSONString());
                }
            }
        } else {
            // One key list per matched rule, in rule order, so index i below also selects
            // mergeRules.get(i).
            List<List<String>> compressList = new ArrayList<>();
            //含dimensions时，压缩字段与dimensions中的维度字段合并后进行压缩
            if (!CollectionUtils.isEmpty(mergeRules)) {
                // With dimensions, each list becomes the rule's fields, the word dimensions, then
                // every dimension name. Example: fields host,app and dimensions [region, zone]
                // give [host, app, dimensions, region, zone]; the dimensions entry contributes the
                // whole list's text to the key. The value must be a List here, as alertMsgProcess
                // leaves it.
                if (alertMessageMap.containsKey("dimensions")) {
                    for (MergeRule mergeRule : mergeRules) {
                        List<String> result = new ArrayList<>();
                        List<String> original = Arrays.asList(mergeRule.getCompressedFields().split(","));
                        result.addAll(original);
                        result.add("dimensions");
                        List<String> dimensions = (List<String>) alertMessageMap.get("dimensions");
                        result.addAll(dimensions);
                        compressList.add(result);
                    }
                } else {
                    //否则只根据配置的压缩字段来生成
                    for (MergeRule mergeRule : mergeRules) {
                        compressList.add(Arrays.asList(mergeRule.getCompressedFields().split(",")));
                    }
                }
            }
            String md5s = "";
            // Same key construction as processAlertMsgData, but an all-empty list is skipped
            // without the last-rule storage fallback, so when the last list is skipped the message
            // is not queued.
            for (int i = 0; i < compressList.size(); i++) {
                List<String> primaryKeyList = compressList.get(i);
                if (primaryKeyList.parallelStream().allMatch(key -> {
                    Object value = alertMessageMap.get(key);
                    if (value == null) {
                        return true;
                    }
                    String valStr = value.toString();
                    if (valStr.equals("")) {
                        return true;
                    } else {
                        return false;
                    }
                })) {
                    continue;
                }
                Map<String, Object> primaryKeyMap = new HashMap<>();
                StringBuilder primarykey2Md5Value = new StringBuilder();
                primarykey2Md5Value.append(alertSource.getAccountId()).append(alertSource.getId());
                primaryKeyList.forEach(key -> {
                    Object value = alertMessageMap.get(key);
                    if (value == null) {
                        return;
                    }
                    String valStr = value.toString();
                    if (valStr.equals("")) {
                        return;
                    }
                    primaryKeyMap.put(key, value);
                    primarykey2Md5Value.append(key + ":" + value);
                });
                primaryKeyMap.put("alertsourceid", alertSource.getId());
                primarykey2Md5Value.append("alertsourceid:" + alertSource.getId());
                if (primaryKeyMap.size() == 0) {
                    log.warn("alert msg primary key size is 0!");
                    return 110042;
                }
                String md5Value = Md5Util.encoding(primarykey2Md5Value.toString());

                md5s += md5Value + " ";
                // The copy carrying all keys joined by spaces is queued only when the last list is
                // reached.
                if (i == compressList.size() - 1) {
                    alertMessageMap.put(AlertMsgDataColumnEnum.md5value.name(), md5s.substring(0, md5s.length() - 1));
                    HashMap rawMessage = new HashMap();
                    rawMessage.putAll(alertMessageMap);
                    putAlertMsgData(rawMessage);
                }
                alertMessageMap.put(AlertMsgDataColumnEnum.md5value.name(), md5Value);
                RawMessageGroupModel model = new RawMessageGroupModel();
                model.init(alertMessageMap, primaryKeyMap);
                model.setMergeRuleId(mergeRules.get(i).getId());
                // processForJH takes only the model; no incident naming is done on this path.
                rawMessageProcessService.processForJH(model);
            }
        }
        return 100000;
    }

    /**
     * Builds the stored form of a message: null values dropped, keys lower-cased, target_name
     * renamed to targetname, values turned into trimmed strings except a dimensions list, then
     * system fields and a numeric timestamp added. Throws HttpException for a non-numeric
     * timestamp or when the source's field count would pass the configured maximum.
     */
    private Map<String, Object> alertMsgProcess(AlertMessageBaseMap<String, Object> alertMsgMap, AlertSource alertSource) throws Exception {
        Map<String, Object> alertMessageMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : alertMsgMap.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            // Only a list under the dimensions key, in any case, stays a list, with its elements
            // lower-cased; those elements must be strings. Lists under other keys fall through and
            // are stringified.
            if (value instanceof List) {
                if ("dimensions".equalsIgnoreCase(fieldName)) {
                    List<String> temp = ((List<String>) value).stream().map(String::toLowerCase).collect(Collectors.toList());
                    alertMessageMap.put(fieldName.toLowerCase(), temp);
                    continue;
                }
            }
            if ("target_name".equalsIgnoreCase(fieldName)) {
                fieldName = "targetname";
            }
            // getTypeName gives the qualified name, java.lang.String for strings, so strings too
            // pass through String.valueOf and are trimmed; a number such as 1000 becomes the text
            // 1000 and is parsed back below.
            if (!value.getClass().getTypeName().equals("String")) {
                value = String.valueOf(value).trim();
            }
            alertMessageMap.put(fieldName.toLowerCase(), value);
        }

        // Checked only when assertions are enabled.
        assert (alertMessageMap.get(AlertMsgDataColumnEnum.level.name()) != null);

        // System fields are written after the copy loop, so incoming fields with the same names
        // are overwritten. The id joins a random UUID and the current milliseconds.
        alertMessageMap.put(AlertMsgDataColumnEnum.id.name(), UUID.randomUUID() + "-" + System.currentTimeMillis());
        alertMessageMap.put(AlertMsgDataColumnEnum.accountid.name(), alertSource.getAccountId());
        alertMessageMap.put(AlertMsgDataColumnEnum.alertsourceid.name(), alertSource.getId());
        alertMessageMap.put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
        alertMessageMap.put(AlertMsgDataColumnEnum.sourcetype.name(), alertSource.getType());
        alertMessageMap.put(AlertMsgDataColumnEnum.createtime.name(), System.currentTimeMillis());

        long timestamp;

        // A missing or blank timestamp becomes the current time. Otherwise only plain digits are
        // accepted: -5 or 1.5 fail with HttpException 400 and code 110022, while a digit string
        // too long for a long makes parseLong throw NumberFormatException.
        if (!alertMessageMap.containsKey(AlertMsgDataColumnEnum.timestamp.name()) || StringUtils.isBlank(alertMessageMap.get(AlertMsgDataColumnEnum.timestamp.name()).toString())) {
            timestamp = System.currentTimeMillis();
        } else {
            String timestampStr = alertMessageMap.get(AlertMsgDataColumnEnum.timestamp.name()).toString();
            if (!NumberUtils.isDigits(timestampStr)) {
                log.error("#%&message_receive_error#%&处理告警消息异常 告警信息数据错误，timestamp字段错误 :{}", timestampStr);
                throw new HttpException(400, 110022);
            }
            timestamp = Long.parseLong(timestampStr);
        }

        // Stored as a Long, which isAlertSilence relies on when it casts the value.
        alertMessageMap.put(AlertMsgDataColumnEnum.timestamp.name(), timestamp);

        // Keys neither known for the source nor internal are new. The known count plus the new
        // count must not exceed AlertMessageBaseMap.unrequiredColumnMaxInES(): with a limit of
        // 100, 95 known and 6 new fields give 101 and the message is rejected without registering
        // any field.
        Set<String> fields = alertSourceSchemaService.doGetSchemaFieldsByappId(alertSource.getId());
        List<String> newFields = new ArrayList<>();
        for (String key : alertMessageMap.keySet()) {
            if (!fields.contains(key) && !AlertMsgDataColumnEnum.isInnerField(key)) {
                newFields.add(key);
            }
        }
        int fieldCount = fields.size() + newFields.size();
        if (fieldCount > AlertMessageBaseMap.unrequiredColumnMaxInES()) {
            log.info("#%&message_receive#%&key count illegal,count:{}", fieldCount);
            throw new HttpException(400, 110005);
        } else if (!newFields.isEmpty()) {
            alertSourceSchemaService.addSchemaFields(alertSource.getId(), newFields);
        }
        return alertMessageMap;
    }

    /**
     * Queues with the default action index.
     */
    @Override
    public void putAlertMsgData(Map<String, Object> alertMessage) throws Exception {
        putAlertMsgData(alertMessage, "index");
    }

    /**
     * Producer side of the persistence queue: the message is stored later by the persistence
     * thread, not during this call. Reaching the threshold wakes the thread early instead of
     * letting it finish its timed wait; notifyAll requires holding the thread's monitor.
     */
    @Override
    public void putAlertMsgData(Map<String, Object> alertMessage, String action) throws Exception {
        AlertMsgQueueDto alertMsgQueueDto = new AlertMsgQueueDto(action, alertMessage);
        alertMsgDataQueue.offer(alertMsgQueueDto);
        if (alertMsgDataQueue.size() >= alertMsgQueueThresholdValue) {
            synchronized (alertMsgPersistenceThread) {
                alertMsgPersistenceThread.notifyAll();
            }
        }
    }

    /**
     * Drains at most alertMsgQueueThresholdValue messages and saves them in one DAO call. On
     * failure the whole batch is appended back to the queue, after any messages queued meanwhile,
     * and the exception is rethrown for the persistence loop to log and back off. An empty drain
     * still calls the DAO with an empty list.
     */
    @Override
    public void saveAlertMsgData() throws Exception {
        List<AlertMsgQueueDto> datas = new ArrayList<>();
        alertMsgDataQueue.drainTo(datas, alertMsgQueueThresholdValue);
        try {
            alertMessageDAO.saveAllAlertMsgData(datas);
        } catch (Exception e) {
            alertMsgDataQueue.addAll(datas);
            throw e;
        }
    }

    /**
     * Pages the stored messages of one group within the incident's first and last data timestamps.
     * For each row, fields named in its alert source's merge-field list move into mergeFields and
     * those in its compressed-field list into compressFields; a field in both goes to mergeFields
     * only. The source name is added and alertsourceid removed.
     */
    @Override
    public Page<Map> pageAlertMsgData(String accountId, String incidentId, String groupIdentity, int currentPage, int pageSize) throws Exception {
        Incident incident = incidentService.getIncident(accountId, incidentId);
        Page<Map> mapPage = alertMessageDAO.listRawEventdataByAlert(groupIdentity, incident.getFirstDataTimestamp(), incident.getLastDataTimestamp(), currentPage, pageSize);
        if (CollectionUtils.isNotEmpty(mapPage.getList())) {
            List<Map> list = mapPage.getList();
            for (Map map : list) {
                Map<String, Object> mergeFields = Maps.newHashMap();
                Map<String, Object> compressFields = Maps.newHashMap();
                // One source lookup per row, keyed by the row's own alertsourceid, which must be
                // present.
                AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, map.get(AlertMsgDataColumnEnum.alertsourceid.name()).toString());
                // Iterator.remove lets fields be moved out while iterating without a
                // ConcurrentModificationException.
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Object key = entry.getKey();
                    if (CollectionUtils.isNotEmpty(alertSource.getMergeField()) && alertSource.getMergeField().contains(key)) {
                        mergeFields.put(String.valueOf(key), map.get(key));
                        iter.remove();
                    } else if (CollectionUtils.isNotEmpty(alertSource.getCompressedFields()) && alertSource.getCompressedFields().contains(key)) {
                        compressFields.put(String.valueOf(key), map.get(key));
                        iter.remove();
                    }
                }
                map.put("mergeFields", mergeFields);
                map.put("compressFields", compressFields);
                map.put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
                map.remove(AlertMsgDataColumnEnum.alertsourceid.name());
            }
        }
        return mapPage;
    }

    /**
     * Splits fields by the incident's merge rule instead of by the source: rule tags go to
     * mergeFields and rule compressed fields to compressFields. level is copied into its group but
     * also kept at the top level. Values in compressFields are translated through
     * internationalize, and internal bookkeeping keys are removed from each row.
     */
    @Override
    public Page<Map> pageAlertMsgDataForJH(String accountId, String incidentId, String groupIdentity, int currentPage, int pageSize) throws Exception {
        Incident incident = incidentService.getIncident(accountId, incidentId);
        Page<Map> mapPage = alertMessageDAO.listRawEventdataByAlertForJH(groupIdentity, incident.getFirstDataTimestamp(), incident.getLastDataTimestamp(), currentPage, pageSize);
        MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, incident.getMergeRuleId());
        List<String> tags = mergeRule.getTags();
        List<String> compress = Lists.newArrayList();
        // Without compressed fields the list stays empty and no field moves to compressFields.
        if (Strings.isNotBlank(mergeRule.getCompressedFields())) {
            compress = Arrays.asList(mergeRule.getCompressedFields().split(","));
        }
        if (CollectionUtils.isNotEmpty(mapPage.getList())) {
            List<Map> list = mapPage.getList();
            for (Map map : list) {
                Map<String, Object> mergeFields = Maps.newHashMap();
                Map<String, Object> compressFields = Maps.newHashMap();
                AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, map.get(AlertMsgDataColumnEnum.alertsourceid.name()).toString());
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Object key = entry.getKey();
                    if (CollectionUtils.isNotEmpty(tags) && tags.contains(key)) {
                        mergeFields.put(String.valueOf(key), map.get(key));
                        if (!String.valueOf(key).equalsIgnoreCase("level")) {
                            iter.remove();
                        }
                    } else if (CollectionUtils.isNotEmpty(compress) && compress.contains(key)) {
                        compressFields.put(String.valueOf(key), map.get(key));
                        if (!String.valueOf(key).equalsIgnoreCase("level")) {
                            iter.remove();
                        }
                    }
                }
                // compressFields is replaced by its translated copy, while mergeFields keeps the
                // raw values.
                Map internationalCompressionMap = internationalize(compressFields);
                map.put("compressFields", internationalCompressionMap);
                // alertSourcesRecovered comes from the row's alert source, fetched once per row.
                map.put(AlertMsgDataColumnEnum.alertSourcesRecovered.name(), alertSource.isRecovered());
                map.put("mergeFields", mergeFields);
                map.put("compressFields", internationalCompressionMap);
                map.put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
                map.remove(AlertMsgDataColumnEnum.alertsourceid.name());
                map.remove("incidentid");
                map.remove("mergeRuleId");
                map.remove("groupFieldKey");
                map.remove("groupFieldValue");
                map.remove("anomaly_type");
                map.remove("pattern");
                map.remove("rule_id");
                map.remove("messagetype");

            }
        }
        return mapPage;
    }


    @Override
    public Map<String, Object> getLatestAlertMsg(String incidentId) {
        // The cached value for an incident is a map whose keys are group identities; only the keys
        // are used, to load the MessageGroup objects.
        Map<String, String> map = (Map<String, String>) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE, incidentId);
        Map<String, MessageGroup> messageGroupMap = esSaveCacheService.getAll(EsSaveCacheEnum.GROUP_IDENTITY_CACHE, map.keySet());
        // Picks the non-OK group with the latest last data timestamp; if every group is OK or none
        // is cached, Optional.get throws NoSuchElementException.
        MessageGroup messageGroup = messageGroupMap
                .values().stream()
                .filter(msgGroup -> msgGroup.getLevel() != SeverityLevelEnum.OK)
                .sorted(Comparator.comparing(MessageGroup::getLastDataTimeStamp).reversed())
                .findFirst()
                .get();
        String groupIdentity = messageGroup.getGroupIdentity();
        return alertMessageDAO.getNotOkLatestAlertMsgData(groupIdentity);
    }

    @Override
    public Map<String, Object> getLatestAlertMsgWithSameLevelAsIncident(long firstFirstDataTimestamp, long lastDataTimestamp, String incidentId, String level) {
        // Collects the identities of all non-OK groups of the incident and lets the DAO find the
        // latest message with the given level inside the time window.
        Map<String, MessageGroup> map = (Map<String, MessageGroup>) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE, incidentId);
        Map<String, MessageGroup> messageGroupMap = esSaveCacheService.getAll(EsSaveCacheEnum.GROUP_IDENTITY_CACHE, map.keySet());
        Set<String> groupIdentities = messageGroupMap
                .values().stream()
                .filter(messageGroup -> !SeverityLevelEnum.OK.name().equalsIgnoreCase(messageGroup.getLevel().name()))
                .map(MessageGroup::getGroupIdentity)
                .collect(Collectors.toSet());
        return alertMessageDAO.getLatestAlertMsgWithSameLevelAsIncident(groupIdentities, firstFirstDataTimestamp, lastDataTimestamp, level);
    }

    /**
     * Fetches one stored message, strips internal fields and splits the rest by the alert source's
     * merge and compressed field lists as pageAlertMsgData does, adding the source name and
     * recovered flag. Throws HttpException 400 when no message has that id.
     */
    @Override
    public Map get(String accountId, String id) throws Exception {
        log.info("#%&incident_alert_error#%&accountId: {} messageid: {}", accountId, id);
        Map message = alertMessageDAO.getAlertMsgDataById(accountId, id);
        if (message == null) {
            throw new HttpException(400, "原始消息不存在");
        }
        message.remove(AlertMsgDataColumnEnum.id.name());
        message.remove("incidentid");
        message.remove("mergeRuleId");
        message.remove(AlertMsgDataColumnEnum.accountid.name());
        message.remove(AlertMsgDataColumnEnum.alertid.name());
        message.remove(AlertMsgDataColumnEnum.createtime.name());
        message.remove(AlertMsgDataColumnEnum.md5value.name());
        Map<Object, Object> mergeFields = Maps.newHashMap();
        Map<Object, Object> compressFields = Maps.newHashMap();
        // alertsourceid is read here, before its removal after the loop, since the source lookup
        // needs it.
        AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, ((Map) message).get(AlertMsgDataColumnEnum.alertsourceid.name()).toString());
        Iterator iter = ((Map) message).entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            if (CollectionUtils.isNotEmpty(alertSource.getMergeField()) && alertSource.getMergeField().contains(key)) {
                mergeFields.put(key, ((Map) message).get(key));
                iter.remove();
            } else if (CollectionUtils.isNotEmpty(alertSource.getCompressedFields()) && alertSource.getCompressedFields().contains(key)) {
                compressFields.put(key, ((Map) message).get(key));
                iter.remove();
            }
        }
        ((Map) message).remove(AlertMsgDataColumnEnum.alertsourceid.name());
        ((Map<String, Object>) message).put("mergeFields", mergeFields);
        ((Map<String, Object>) message).put("compressFields", compressFields);
        ((Map<String, Object>) message).put(AlertMsgDataColumnEnum.alertSourcesRecovered.name(), alertSource.isRecovered());
        ((Map<String, Object>) message).put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
        return message;
    }

    /**
     * Checks a TSB message: the source must have a token and the message must carry url_token,
     * alert_message_id and alert_time, each failing with its own code. The expected token is
     * Md5Util.encoding of alert_message_id, alert_time and the source token concatenated with no
     * separator; for values 7 and 100 the input is 7100 followed by the token. Returns 100000 on a
     * match and 110015 otherwise.
     */
    public int validateTSBUrlToken(AlertMessageBaseMap<String, Object> alertMsgMap, AlertSource alertSource) {
        String tokenFromOtherOS = alertSource.getTokenFromOtherOS();
        if (StringUtils.isBlank(tokenFromOtherOS)) {
            log.error("#%&message_receive_error#%&tsb tokenFromOtherOS is null ,告警源未关联透视宝token");
            return 110011;
        }
        Object tsbURLToken = alertMsgMap.get("url_token");
        if (tsbURLToken == null || StringUtils.isBlank(tsbURLToken.toString())) {
            log.error("#%&message_receive_error#%&tsb url_token is null");
            return 110012;
        }
        Object tsbAlertMessageId = alertMsgMap.get("alert_message_id");
        if (tsbAlertMessageId == null || StringUtils.isBlank(tsbAlertMessageId.toString())) {
            log.error("#%&message_receive_error#%&tsb alert_message_id is null");
            return 110013;
        }
        Object tsbAlertTime = alertMsgMap.get("alert_time");
        if (tsbAlertTime == null || StringUtils.isBlank(tsbAlertTime.toString())) {
            log.error("#%&message_receive_error#%&tsb alert_time is null");
            return 110014;
        }

        String checkURLToken = new StringBuilder().append(tsbAlertMessageId).append(tsbAlertTime).append(tokenFromOtherOS).toString();
        String urlTokenMd5 = Md5Util.encoding(checkURLToken);
        // The logs below mask the source token; the comparison is exact, so the sender must
        // produce the same text form, letter case included, that Md5Util.encoding produces.
        if (!tokenMatches(urlTokenMd5, tsbURLToken)) {
            log.error("#%&message_receive_error#%&tsb 传过来的url_token为: {}", tsbURLToken);
            log.error("#%&message_receive_error#%&tsb artemis对alert_message_id:{},alert_time:{},token:{},进行MD5后的url_token为:{}", tsbAlertMessageId, tsbAlertTime, "******", urlTokenMd5);
            return 110015;
        }
        return 100000;
    }

    /**
     * Same scheme as validateTSBUrlToken using token, msg_id, task_id and fault_time: the MD5
     * input is msg_id, task_id, fault_time and the source token concatenated. Missing items return
     * 110016 to 110019 in that order, and a missing source token returns 110011.
     */
    public int validateJKBUrlToken(AlertMessageBaseMap<String, Object> alertMsgMap, AlertSource alertSource) {
        String tokenFromOtherOS = alertSource.getTokenFromOtherOS();
        if (StringUtils.isBlank(tokenFromOtherOS)) {
            log.error("#%&message_receive_error#%&jkb tokenFromOtherOS is null");
            return 110011;
        }
        Object jkbURLToken = alertMsgMap.get("token");
        if (jkbURLToken == null || StringUtils.isBlank(jkbURLToken.toString())) {
            log.error("#%&message_receive_error#%&jkb token is null");
            return 110016;
        }
        Object jkbMsgId = alertMsgMap.get("msg_id");
        if (jkbMsgId == null || StringUtils.isBlank(jkbMsgId.toString())) {
            log.error("#%&message_receive_error#%&jkb msg_id is null");
            return 110017;
        }
        Object jkbTaskId = alertMsgMap.get("task_id");
        if (jkbTaskId == null || StringUtils.isBlank(jkbTaskId.toString())) {
            log.error("#%&message_receive_error#%&jkb task_id is null");
            return 110018;
        }
        Object jkbFaultTime = alertMsgMap.get("fault_time");
        if (jkbFaultTime == null || StringUtils.isBlank(jkbFaultTime.toString())) {
            log.error("#%&message_receive_error#%&jkb fault_time is null");
            return 110019;
        }

        String checkURLToken = new StringBuilder().append(jkbMsgId).append(jkbTaskId).append(jkbFaultTime).append(tokenFromOtherOS).toString();
        String checkURLTokenMd5 = Md5Util.encoding(checkURLToken);
        if (!tokenMatches(checkURLTokenMd5, jkbURLToken)) {
            log.error("#%&message_receive_error#%&jkb 传过来的url_token为:{}", jkbURLToken);
            log.error("#%&message_receive_error#%&jkb artemis对msg_id:{},task_id:{},fault_time:{},url_token:{},进行MD5后的token为:{}", jkbMsgId, jkbTaskId, jkbFaultTime, "******", checkURLTokenMd5);
            return 110015;
        }
        return 100000;
    }

    /**
     * Only a String value can match, so a token parsed as a number fails. MessageDigest.isEqual
     * compares the UTF-8 bytes without stopping at the first differing byte.
     */
    private static boolean tokenMatches(String expected, Object actual) {
        return actual instanceof String
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), ((String) actual).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Field names from the given messages, minus the internal incidentid and mergeRuleId keys; the
     * set returned by the DAO is modified in place and returned.
     */
    @Override
    public Set getFieldSet(String accountId, List<String> idList, int size) throws Exception {
        Set fieldSet = alertMessageDAO.getFieldSet(accountId, idList, size);
        fieldSet.remove("incidentid");
        fieldSet.remove("mergeRuleId");
        return fieldSet;
    }

    /**
     * @param enMap 待国际化内容
     * @return 返回国际化结果
     */
    private Map internationalize(Map<String, Object> enMap) {
        // Keys with an entry in AlertValueInternationalization.map have their value looked up in
        // that key's table, and a value missing from the table becomes null; all other entries are
        // copied unchanged.
        Map zhMap = Maps.newHashMap();
        enMap.entrySet().forEach(entry -> {
            if (AlertValueInternationalization.map.containsKey(entry.getKey())) {
                Map<String, String> map = AlertValueInternationalization.map.get(entry.getKey());
                zhMap.put(entry.getKey(), map.get(entry.getValue()));
            } else {
                zhMap.put(entry.getKey(), entry.getValue());
            }
        });
        return zhMap;
    }

}
