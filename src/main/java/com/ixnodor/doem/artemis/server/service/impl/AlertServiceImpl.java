/*
 * Serves alert data for incidents. It pages an incident's cached message groups into AlertVO rows,
 * decides which alerts have related alerts above a confidence threshold, and builds detail views,
 * display names and dimension lookups. Most reads start from IncidentService's cache of an
 * incident's message groups and take field lists from each group's AlertSource or from the
 * incident's MergeRule. The fuller views then fetch each group's last raw message and message
 * count from AlertMsgDataDAO, bounded by a time range. Related-alert logic reads the shared
 * "RelevantResult" map from a Caffeine cache. It combines a configured confidence threshold with a
 * window that starts when an alert last opened and lasts relevantAlert.data.persist minutes. The
 * class keeps no state besides its injected collaborators.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.guava.RelevantAlertCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.AlertSourceTypeEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.RelevantAlertStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertDAO;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AlertVO;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.po.LastMsgAndMsgCount;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.RelevantAlert;
import com.ixnodor.doem.artemis.server.po.RelevantConfidence;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.util.AlertValueInternationalization;
import com.ixnodor.doem.artemis.server.vo.Alert;
import com.ixnodor.doem.artemis.server.vo.AlertWithRelevantAlert;
import com.ixnodor.doem.artemis.server.vo.RelevantAlertDetail;
import com.ixnodor.doem.artemis.server.vo.RelevantCurrentResult;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AlertServiceImpl implements AlertService {

    private static final Logger log = LoggerFactory.getLogger(AlertServiceImpl.class);

    @Autowired
    private AlertSourceService alertSourceService;

    @Autowired
    private IncidentService incidentService;

    @Autowired
    private AlertMsgDataDAO alertMsgDataDAO;

    @Autowired
    private RelevantAlertCaffeineCache relevantAlertCaffeineCache;

    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Autowired
    private MergeRuleService mergeRuleService;

    @Autowired
    private AlertDAO alertDAO;

    /**
     * Pages the incident's cached message groups in ascending last-data-timestamp order without
     * touching raw message data. Merge and primary-key columns come from each group's own alert
     * source field lists, and times is the group's cached message count.
     */
    @Override
    public Page<AlertVO> pageAlertsCacheByIncidentId(String accountId, String incidentId, int currentPage, int pageSize) throws Exception {
        List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incidentId);
        // Sorts the returned list in place, oldest last-data timestamp first, before any slicing.
        messageGroupList.sort(Comparator.comparing(MessageGroup::getLastDataTimeStamp));
        //计算出查询分页的起始结束位置
        int fromIndex = (currentPage - 1) * pageSize;
        // The total is taken before slicing, so the page reports the full group count. Example: 25
        // groups, page 3, size 10 gives fromIndex 20, and the total stays 25.
        int totalCount = messageGroupList.size();
        // A page size of 0 means one page holding everything; fromIndex is already 0 in that case
        // because (currentPage - 1) * 0 is 0.
        pageSize = pageSize == 0 ? messageGroupList.size() : pageSize;
        // Full page when enough groups remain. Example: 25 groups, page 2, size 10 gives
        // subList(10, 20).
        if (messageGroupList.size() >= fromIndex + pageSize) {
            messageGroupList = messageGroupList.subList(fromIndex, fromIndex + pageSize);
        } else {
            // Partial or empty last page. With 25 groups, page 3 gives subList(20, 25); page 4 has
            // fromIndex 30, which is clamped to 25 and yields an empty list instead of an index
            // error.
            messageGroupList = messageGroupList.subList(Math.min(fromIndex, messageGroupList.size()), messageGroupList.size());
        }
        List<String> groupIdenties = messageGroupList.stream().map(MessageGroup::getGroupIdentity).collect(Collectors.toList());
        Page<AlertVO> alertVOPage = new Page<>(currentPage, pageSize);
        List<AlertVO> alertVOList = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(messageGroupList)) {
            //遍历messageGroup，组合成AlertVO返回前端，显示Alert详情
            for (MessageGroup messageGroup : messageGroupList) {
                String alertSourceId = messageGroup.getAppId();
                // The source is looked up once per group and dereferenced without a null check, so
                // every group's app id must resolve to a source.
                AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alertSourceId);
                AlertVO alertVO = new AlertVO();
                Map<String, Object> mergeKey = Maps.newHashMap();
                Map<String, Object> primaryKeys = Maps.newHashMap();
                Map<String, Object> rawEventData = Maps.newHashMap();
                // A key can land in both maps: mergeKey when the source lists it as a merge field,
                // and primaryKeys when it is listed as a compressed field.
                for (String key : messageGroup.getGroup().keySet()) {
                    if (CollectionUtils.isNotEmpty(alertSource.getMergeField()) && alertSource.getMergeField().contains(key)) {
                        mergeKey.put(key, messageGroup.getGroup().get(key));
                    }
                    if (CollectionUtils.isNotEmpty(alertSource.getCompressedFields()) && alertSource.getCompressedFields().contains(key)) {
                        primaryKeys.put(key, messageGroup.getGroup().get(key));
                    }
                }
                // In this view rawEventData carries only the alert source name.
                rawEventData.put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
                rawEventData.remove(AlertMsgDataColumnEnum.timestamp.name());
                alertVO.setId(messageGroup.getGroupIdentity());
                // Level is the group's severity enum name, for example CRITICAL.
                alertVO.setLevel(messageGroup.getLevel().name());
                alertVO.setUpdatedTime(messageGroup.getLastDataTimeStamp());
                alertVO.setPrimaryKeys(primaryKeys);
                alertVO.setRawEventData(rawEventData);
                alertVO.setMergeKey(mergeKey);
                alertVO.setTimes(messageGroup.getMsgCount());
                alertVOList.add(alertVO);
            }
        }
        // The page's list holds only the sliced rows, while totalCount is the size before slicing.
        alertVOPage.setList(alertVOList, totalCount);
        return alertVOPage;
    }

    /**
     * Same paging and ordering as pageAlertsCacheByIncidentId, but the merge and primary-key
     * columns come from the incident's merge rule rather than the alert source. The source is
     * still fetched for its name.
     */
    @Override
    public Page<AlertVO> pageAlertsCacheByIncidentIdForJH(String accountId, String incidentId, int currentPage, int pageSize) throws Exception {
        List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incidentId);
        messageGroupList.sort(Comparator.comparing(MessageGroup::getLastDataTimeStamp));
        //计算出查询分页的起始结束位置
        int fromIndex = (currentPage - 1) * pageSize;
        int totalCount = messageGroupList.size();
        pageSize = pageSize == 0 ? messageGroupList.size() : pageSize;
        if (messageGroupList.size() >= fromIndex + pageSize) {
            messageGroupList = messageGroupList.subList(fromIndex, fromIndex + pageSize);
        } else {
            messageGroupList = messageGroupList.subList(Math.min(fromIndex, messageGroupList.size()), messageGroupList.size());
        }
        List<String> groupIdenties = messageGroupList.stream().map(MessageGroup::getGroupIdentity).collect(Collectors.toList());
        Page<AlertVO> alertVOPage = new Page<>(currentPage, pageSize);
        List<AlertVO> alertVOList = Lists.newArrayList();

        // The incident must exist, because its merge rule id is read without a null check.
        Incident incident = incidentService.getIncident(accountId, incidentId);
        MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, incident.getMergeRuleId());
        // Compressed fields are stored as one comma-separated string and split without trimming.
        // For example, "host,ip" gives host and ip. A null rule or a blank string gives an empty
        // list.
        List<String> compressList = mergeRule == null || Strings.isBlank(mergeRule.getCompressedFields()) ? Lists.newArrayList() : Arrays.asList(mergeRule.getCompressedFields().split(","));
        // The rule's tags are used as the merge field list. A missing rule or empty tags gives an
        // empty list, so mergeKey stays empty.
        List<String> mergeList = mergeRule == null || CollectionUtils.isEmpty(mergeRule.getTags()) ? Lists.newArrayList() : mergeRule.getTags();
        if (CollectionUtils.isNotEmpty(messageGroupList)) {
            //遍历messageGroup，组合成AlertVO返回前端，显示Alert详情
            for (MessageGroup messageGroup : messageGroupList) {
                String alertSourceId = messageGroup.getAppId();
                AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alertSourceId);
                AlertVO alertVO = new AlertVO();
                Map<String, Object> mergeKey = Maps.newHashMap();
                Map<String, Object> primaryKeys = Maps.newHashMap();
                Map<String, Object> rawEventData = Maps.newHashMap();
                for (String key : messageGroup.getGroup().keySet()) {
                    if (mergeList.contains(key)) {
                        mergeKey.put(key, messageGroup.getGroup().get(key));
                    }
                    if (compressList.contains(key)) {
                        primaryKeys.put(key, messageGroup.getGroup().get(key));
                    }
                }
                rawEventData.put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
                rawEventData.remove(AlertMsgDataColumnEnum.timestamp.name());
                alertVO.setId(messageGroup.getGroupIdentity());
                alertVO.setLevel(messageGroup.getLevel().name());
                alertVO.setUpdatedTime(messageGroup.getLastDataTimeStamp());
                alertVO.setPrimaryKeys(primaryKeys);
                alertVO.setRawEventData(rawEventData);
                alertVO.setMergeKey(mergeKey);
                alertVO.setTimes(messageGroup.getMsgCount());
                alertVOList.add(alertVO);
            }
        }
        alertVOPage.setList(alertVOList, totalCount);
        return alertVOPage;
    }

    /**
     * Full alert list for an incident. It filters the cached groups by level and description text,
     * drops or keeps OK groups depending on incident state, sorts newest first and pages. It then
     * loads each paged group's last raw message and message count from the DAO within the
     * incident's data time range.
     */
    @Override
    public Page<AlertVO> pageAlertsByIncidentId(String accountId, String incidentId, String alertLevel, String query, int currentPage, int pageSize) throws Exception {
        // Non-positive paging input is normalized to page 1 and size 10, so pageSize is at least 1
        // for the rest of the method.
        if (currentPage <= 0) {
            currentPage = 1;
        }
        if (pageSize <= 0) {
            pageSize = 10;
        }
        //获取messageGroup数据
        log.info("#%&alert_info#%&Get incient info begine...");
        // The incident is used below for its status, time range and merge rule id.
        Incident incident = incidentService.getIncident(accountId, incidentId);
        log.info("#%&alert_info#%&Get incient info end, incident:{}", JSON.toJSONString(incident));
        log.info("#%&alert_info#%&Get message group begine...");
        List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incidentId);
        log.info("#%&alert_info#%&Get message group end, message group size :{}", messageGroupList.size());
        log.info("#%&alert_info#%&Sort message group begine...");
        // alertLevel is a free string matched by containment, so "critical,warning" keeps groups
        // whose lowercased level name appears anywhere inside it.
        if (StringUtils.isNotBlank(alertLevel)) {
            messageGroupList = messageGroupList.stream().filter((msgGroup) ->
                    alertLevel.toLowerCase().contains(msgGroup.getLevel().toString().toLowerCase())).collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(query)) {
            // The text filter is a case-sensitive substring match on the group description.
            messageGroupList = messageGroupList.stream().filter((group) -> group.getDescription().contains(query)).collect(Collectors.toList());
        }

        //如果是已关闭/已过期的事件,或过滤条件选中了级别OK,按照最后更新时间降序排序。
        messageGroupList = incident != null && incident.getProcessStatus() != null
                && (incident.getProcessStatus().equals(IncidentProcessStatusEnum.CLOSED)
                || incident.getProcessStatus().equals(IncidentProcessStatusEnum.EXPIRED)
                || incident.getProcessStatus().equals(IncidentProcessStatusEnum.AUTO_EXPIRED))
                || (StringUtils.isNotBlank(alertLevel) && alertLevel.toLowerCase().contains(SeverityLevelEnum.OK.toString().toLowerCase()))
                ? messageGroupList.stream().sorted(Comparator.comparing(MessageGroup::getLastDataTimeStamp).reversed()).collect(Collectors.toList())
                : messageGroupList.stream().filter((msgGroup) -> msgGroup.getLevel() != SeverityLevelEnum.OK)
                .sorted(Comparator.comparing(MessageGroup::getLastDataTimeStamp).reversed()).collect(Collectors.toList());

        log.info("#%&alert_info#%&Sort message group end.");
        //计算出查询分页的起始结束位置
        int fromIndex = (currentPage - 1) * pageSize;
        // Counted after filtering but before slicing, so the total reflects the filtered set.
        int totalCount = messageGroupList.size();
        pageSize = pageSize == 0 ? messageGroupList.size() : pageSize;
        if (messageGroupList.size() >= fromIndex + pageSize) {
            messageGroupList = messageGroupList.subList(fromIndex, fromIndex + pageSize);
        } else {
            messageGroupList = messageGroupList.subList(Math.min(fromIndex, messageGroupList.size()), messageGroupList.size());
        }
        // Only the current page's identities are sent to the DAO, which limits the raw message
        // query to at most pageSize groups.
        List<String> groupIdenties = messageGroupList.stream().map(MessageGroup::getGroupIdentity).collect(Collectors.toList());
        //根据GroupIdenties分组查询最后一条消息
        log.info("#%&alert_info#%&Get LastMsgAndMsgCount begine...");
        // Keyed by group identity. Each value holds the latest message and the message count
        // between the incident's first and last data timestamps.
        Map<String, LastMsgAndMsgCount> lastMsgInAlerts = alertMsgDataDAO.getLastMsgInAlerts(groupIdenties, incident.getFirstDataTimestamp(), incident.getLastDataTimestamp());
        log.info("Get LastMsgAndMsgCount end, size:{}", lastMsgInAlerts.size());
        Page<AlertVO> alertVOPage = new Page<>(currentPage, pageSize);
        List<AlertVO> alertVOList = Lists.newArrayList();
        log.info("#%&alert_info#%&Scan messageGroupList begine, size:{}", messageGroupList.size());
        if (CollectionUtils.isNotEmpty(messageGroupList)) {
            //从数据库中查询聚合规则
            MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, incident.getMergeRuleId());
            List<String> compressList = Lists.newArrayList();
            List<String> mergeList = Lists.newArrayList();
            // A null rule, blank compressed fields or empty tags leave the matching list empty, so
            // the corresponding output map stays empty.
            if (mergeRule != null) {
                if (Strings.isNotBlank(mergeRule.getCompressedFields())) {
                    compressList = Arrays.asList(mergeRule.getCompressedFields().split(","));
                }
                if (CollectionUtils.isNotEmpty(mergeRule.getTags())) {
                    mergeList = mergeRule.getTags();
                }
            }

            //遍历messageGroup，组合成AlertVO返回前端，显示Alert详情
            for (MessageGroup messageGroup : messageGroupList) {
                String alertSourceId = messageGroup.getAppId();
                // Source lookup per group; its type and name are used without a null check.
                AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alertSourceId);
                //从数据库中查询RawEventData数据
                LastMsgAndMsgCount lastMsgAndMsgCount = lastMsgInAlerts.get(messageGroup.getGroupIdentity());
                //如果没有这个告警的rawData，则在前端不展示这条告警
                if (lastMsgAndMsgCount == null || lastMsgAndMsgCount.getNum() == 0) {
                    // Groups without raw data are skipped, but they still count in totalCount. A
                    // page can therefore hold fewer rows than pageSize while the total is
                    // unchanged.
                    continue;
                }
                Map<String, Object> lastMessage = lastMsgAndMsgCount.getLastMsg();
                int rawDataNum = lastMsgAndMsgCount.getNum();
                AlertVO alertVO = new AlertVO();
                Map<String, Object> mergeKey = Maps.newHashMap();
                Map<String, Object> primaryKeys = Maps.newHashMap();
                Map<String, Object> rawEventData = Maps.newHashMap();
                // Every column of the last message is copied into rawEventData. mergeKey and
                // primaryKeys are taken from the last message values, not from the cached group
                // map.
                for (String key : lastMessage.keySet()) {
                    rawEventData.put(key, lastMessage.get(key));
                    if (mergeList.contains(key)) {
                        mergeKey.put(key, lastMessage.get(key));
                    }
                    if (compressList.contains(key)) {
                        primaryKeys.put(key, lastMessage.get(key));
                    }
                }
                // For PHOEBE_LOG sources with both search bounds present, searchtime is the
                // difference. For example, start 1000 and end 4000 give 3000. Values are parsed
                // from their string form, so numbers and numeric strings both work.
                if (alertSource.getType().equalsIgnoreCase(AlertSourceTypeEnum.PHOEBE_LOG.toString())) {
                    if (rawEventData.containsKey("searchstarttime") && rawEventData.containsKey("searchendtime")) {
                        long searchStartTime = Long.parseLong(rawEventData.get("searchstarttime").toString());
                        long searchEndTime = Long.parseLong(rawEventData.get("searchendtime").toString());
                        rawEventData.put("searchtime", (searchEndTime - searchStartTime));
                    }
                }
                // The source name is added, and the timestamp and mergeRuleId columns are removed
                // from the displayed raw data. The timestamp is exposed separately as
                // lastDataTimeStamp.
                rawEventData.put(AlertMsgDataColumnEnum.sourcename.name(), alertSource.getName());
                rawEventData.remove(AlertMsgDataColumnEnum.timestamp.name());
                rawEventData.remove("mergeRuleId");

                alertVO.setId(messageGroup.getGroupIdentity());
                alertVO.setLevel(messageGroup.getLevel().name());
                alertVO.setCreatedTime(messageGroup.getCreatedTime());
                // An updated time of 0 is treated as unset and falls back to the group's last data
                // timestamp.
                long updatedTime = messageGroup.getUpdatedTime();
                if (updatedTime == 0) {
                    updatedTime = messageGroup.getLastDataTimeStamp();
                }
                alertVO.setUpdatedTime(updatedTime);
                // The last message must carry a timestamp column. Its string form is parsed as a
                // long.
                alertVO.setLastDataTimeStamp(Long.parseLong(lastMessage.get(AlertMsgDataColumnEnum.timestamp.name()).toString()));
                //primaryKeys与rawEventData需要进行国际化
                alertVO.setPrimaryKeys(internationalize(primaryKeys));
                // internationalize replaces values only for keys that have a translation table.
                // mergeKey is not translated.
                alertVO.setRawEventData(internationalize(rawEventData));
                alertVO.setMergeKey(mergeKey);
                // The level set earlier from the group is overwritten with the last message's
                // level, upper-cased, so the row shows the level of the latest message.
                alertVO.setLevel(lastMessage.get(AlertMsgDataColumnEnum.level.name()).toString().toUpperCase());
                // Times is the raw message count inside the incident's time range, not the group's
                // cached count.
                alertVO.setTimes(rawDataNum);
                alertVO.setDescription(messageGroup.getDescription());
                // check is copied only when present and not empty or the literal string "null".
                // The value is cast to String; otherwise the field is set to an empty string.
                if (messageGroup.getGroup().get("check") != null && !messageGroup.getGroup().get("check").equals("") && !messageGroup.getGroup().get("check").equals("null")) {
                    alertVO.setCheck((String) messageGroup.getGroup().get("check"));
                } else {
                    alertVO.setCheck("");
                }
                alertVOList.add(alertVO);
            }
        }
        alertVOPage.setList(alertVOList, totalCount);
        log.info("#%&alert_info#%&Scan messageGroupList end, return to front page.");
        return alertVOPage;
    }

    /**
     * Returns true only for an unresolved incident whose message-group map contains the group and
     * whose related-alert entry has a confidence at or above the threshold. Inside the window
     * after the alert last opened, confidence alone decides. After the window, the related group
     * must also appear in the DAO's identity set for that window.
     */
    @Override
    public boolean hasRelevantAlertMatch(String accountId, String incidentId, String groupIdentity) throws Exception {
        Incident incident = incidentService.getIncident(accountId, incidentId);

        // The incident's map of group identity to level is read from the save cache before the
        // status check.
        Map<String, MessageGroupLevel> messageGroupMap = (Map<String, MessageGroupLevel>) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE, incidentId);
        if (incident.getStatus() == IncidentStatusEnum.UNRESOLVED) {
            // The window length is converted from minutes to milliseconds in int arithmetic. The
            // default of 60 gives 60 * 1000 * 60 = 3,600,000 ms.
            int interval = CommonConfigUtils.getConf().getInt("relevantAlert.data.persist", 60)
                    * 1000
                    * 60;

            // A shared map of group identity to its related-alert confidences, read under the
            // fixed key "RelevantResult".
            Map<String, RelevantAlert> relevantAlertMap = relevantAlertCaffeineCache.get("RelevantResult");
            if (!messageGroupMap.containsKey(groupIdentity)) {
                return false;
            }
            RelevantAlert relevantAlert = relevantAlertMap.get(groupIdentity);
            // The relation key is the incident id concatenated with the group identity; for
            // example "inc1" and "g9" give "inc1g9". The cached relation must exist, since it is
            // dereferenced directly.
            IncidentMessageGroupRelation relation = (IncidentMessageGroupRelation) EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE.getIgniteCache()
                    .get(incidentId + groupIdentity);
            long aAlertLastOpenTimestamp = relation.getMessageGroup().getLastOpenTimestamp();

            long aAlertDelayTime = aAlertLastOpenTimestamp + interval;
            // Group identities the DAO returns for this account between the last open time and the
            // window end.
            Set<String> groupIndentities = alertMsgDataDAO.getAlertMsgGroupIdentities(accountId, aAlertLastOpenTimestamp, aAlertDelayTime);
            long currentTimeMillis = System.currentTimeMillis();
            // The window is open when now is strictly after the last open time and no later than
            // the window end.
            boolean isInterval = (currentTimeMillis > aAlertLastOpenTimestamp && currentTimeMillis <= aAlertDelayTime);
            // Threshold on a 0–100 style score, default 60; a confidence equal to the threshold
            // passes.
            int confidence = CommonConfigUtils.getConf().getInt("relevantAlert.confidence", 60);
            if (relevantAlert != null) {
                // Example with threshold 60: related "g2" at 75 matches during the window. After
                // the window it matches only if g2 is in groupIndentities.
                Boolean relevantMatch = relevantAlert.getConfidences().stream().anyMatch((relevantConfidence) -> {
                    if (isInterval) {
                        return relevantConfidence.getConfidence() >= confidence;
                    } else {
                        return relevantConfidence.getConfidence() >= confidence
                                && groupIndentities.contains(relevantConfidence.getName());
                    }
                });

                if (relevantMatch) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns an empty list when the incident is not found; otherwise per-level counts come from
     * the incident service.
     */
    @Override
    public List<AlertLevelAndCount> getAlertLevelAndCount(String accountId, String incidentId) {
        if (incidentService.getIncident(accountId, incidentId) == null) {
            return Lists.newArrayList();
        }
        return incidentService.getAlertCountByLevel(incidentId);
    }
    
    /**
     * Delegates unchanged to the incident service.
     */
    @Override
    public MessageGroup getAlertById(String accountId, String incidentId, String groupIdentity) {
        return incidentService.getAlertById(accountId, incidentId, groupIdentity);
    }
    
    /**
     * Builds the detail view for one alert. It lists related alerts whose confidence reaches the
     * threshold, each labelled with its current state, and adds the alert's own last message split
     * into merge, compressed and remaining fields.
     */
    @Override
    public RelevantAlertDetail getRelevantResult(String accountId, String incidentId, MessageGroup aAlert) throws Exception {
        // Same window length and threshold settings as hasRelevantAlertMatch.
        int interval = CommonConfigUtils.getConf().getInt("relevantAlert.data.persist", 60)
                * 1000
                * 60;
        int confidence = CommonConfigUtils.getConf().getInt("relevantAlert.confidence", 60);
        Map<String, RelevantAlert> relevantAlertMap = relevantAlertCaffeineCache.get("RelevantResult");
        List<RelevantCurrentResult> relevantCurrentResultList = Lists.newArrayList();

        String aAlertGroupIdentity = aAlert.getGroupIdentity();
        // An empty related-alert map skips straight to building the detail with no related
        // results.
        if (relevantAlertMap.size() != 0) {
            RelevantAlert relevantAlert = relevantAlertMap.get(aAlert.getGroupIdentity());
            if (relevantAlert != null) {
                List<RelevantConfidence> confidences = relevantAlert.getConfidences();
                long aAlertLastOpenTimestamp = aAlert.getLastOpenTimestamp();

                long aAlertDelayTime = aAlertLastOpenTimestamp + interval;
                // Related identities seen in the alert's window decide between the two labelling
                // branches below.
                Set<String> groupIndentities = alertMsgDataDAO.getAlertMsgGroupIdentities(accountId, aAlertLastOpenTimestamp, aAlertDelayTime);

                for (RelevantConfidence relevantConfidence : confidences) {
                    // Related alerts below the threshold are left out entirely.
                    if (relevantConfidence.getConfidence() < confidence) {
                        continue;
                    }
                    String groupIndentity = relevantConfidence.getName();
                    // The related group's current state comes from the group identity cache; it
                    // may be absent.
                    MessageGroup messageGroup = (MessageGroup) esSaveCacheService.get(EsSaveCacheEnum.GROUP_IDENTITY_CACHE, groupIndentity);
                    // A related alert with no data in the window is reported as NOFAULT. This
                    // happens only while the window is still open and its group is cached; after
                    // the window it is omitted.
                    if (!groupIndentities.contains(groupIndentity)) {
                        RelevantCurrentResult relevantCurrentResult = new RelevantCurrentResult();
                        relevantCurrentResult.setScore(relevantConfidence.getConfidence());
                        if (messageGroup != null) {
                            long currentTimeMillis = System.currentTimeMillis();
                            if (
                                    currentTimeMillis > aAlertLastOpenTimestamp && currentTimeMillis <= aAlertDelayTime
                                    ) {
                                relevantCurrentResult.setCurrentResult(RelevantAlertStatusEnum.NOFAULT.name());
                                relevantCurrentResult.setName(getRelevantAlertDisplayName(accountId, messageGroup.getAppId(), messageGroup));
                                relevantCurrentResultList.add(relevantCurrentResult);
                            }
                        }
                    } else {
                        // A related alert with data in the window needs its cached group. It is
                        // labelled with the group's level, or with RESOLVED when that level is OK.
                        RelevantCurrentResult relevantCurrentResult = new RelevantCurrentResult();
                        relevantCurrentResult.setScore(relevantConfidence.getConfidence());

                        if (messageGroup == null) {
                            continue;
                        }
                        relevantCurrentResult.setCurrentResult(messageGroup.getLevel() != SeverityLevelEnum.OK ? messageGroup.getLevel().name() : RelevantAlertStatusEnum.RESOLVED.name());
                        relevantCurrentResult.setName(getRelevantAlertDisplayName(accountId, messageGroup.getAppId(), messageGroup));
                        relevantCurrentResultList.add(relevantCurrentResult);
                    }

                }
            }
        }
        // Orders by score descending, then name ascending. For example, (80,"b"), (90,"a"),
        // (80,"a") become 90 a, 80 a, 80 b.
        Collections.sort(relevantCurrentResultList, (o1, o2) -> {
            if (o1.getScore() > o2.getScore()) {
                return -1;
            }
            if (o1.getScore() < o2.getScore()) {
                return 1;
            }
            return o1.getName().compareTo(o2.getName());
        });
        RelevantAlertDetail relevantAlertDetail = RelevantAlertDetail.getRelevantAlertDetailByAlert(incidentId, aAlert);

        // The source id comes from the group's alertsourceid column. An empty value is rejected
        // with 400/130003, and an unknown source with 400/130002.
        String alertSourceId = aAlert.getGroup().get(AlertMsgDataColumnEnum.alertsourceid.name()).toString();
        if (alertSourceId == null || alertSourceId.isEmpty()) {
            throw new HttpException(400, 130003);
        }
        AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alertSourceId);
        if (alertSource == null) {
            throw new HttpException(400, 130002);
        }
        // The detail shows the source's case-ignoring name variant.
        relevantAlertDetail.setAlertSourceName(alertSource.getIgnoreCaseName());
        List<String> groupIdenties = new ArrayList<>();
        groupIdenties.add(aAlertGroupIdentity);
        // The alert's own last message is searched between its creation time and its last data
        // timestamp.
        Map<String, LastMsgAndMsgCount> lastMsgInAlerts = alertMsgDataDAO.getLastMsgInAlerts(groupIdenties, aAlert.getCreatedTime(), aAlert.getLastDataTimeStamp());

        Map<String, Object> mergeFieldsMap = new HashMap<>();
        Map<String, Object> compressedFieldsMap = new HashMap<>();
        Map<String, Object> rawEventData = new HashMap<>();
        // When the DAO has no entry for the alert, an empty map is used, so all three field maps
        // stay empty.
        Map<String, Object> lastMessage = lastMsgInAlerts.containsKey(aAlertGroupIdentity) ? lastMsgInAlerts.get(aAlertGroupIdentity).getLastMsg() : new HashMap<>();
        for (Map.Entry<String, Object> entry : lastMessage.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A merge field can also appear in one of the other maps. A compressed field goes only
            // into compressedFieldsMap, and every other field goes into rawEventData.
            if (CollectionUtils.isNotEmpty(alertSource.getMergeField()) && alertSource.getMergeField().contains(key)) {
                mergeFieldsMap.put(key, value);
            }
            if (CollectionUtils.isNotEmpty(alertSource.getCompressedFields()) && alertSource.getCompressedFields().contains(key)) {
                compressedFieldsMap.put(key, value);
            } else {
                rawEventData.put(key, value);
            }
        }
        relevantAlertDetail.setRawEventData(rawEventData);
        relevantAlertDetail.setMergeFields(mergeFieldsMap);
        relevantAlertDetail.setCompressedFields(compressedFieldsMap);
        relevantAlertDetail.setRelevantCurrentResults(relevantCurrentResultList);
        relevantAlertDetail.setCreatedTime(aAlert.getCreatedTime());
        return relevantAlertDetail;
    }
    
    /**
     * Lists the non-OK alerts of an unresolved incident that have at least one related alert
     * passing the same window and confidence rule as hasRelevantAlertMatch. Each row carries the
     * count of qualifying related alerts, and the result is paged in memory.
     */
    @Override
    public Page<AlertWithRelevantAlert> getAlertWithRelevantAlertList(String accountId, String incidentId, int currentPage, int pageSize) throws Exception {
        int interval = CommonConfigUtils.getConf().getInt("relevantAlert.data.persist", 60)
                * 1000
                * 60;
        int confidence = CommonConfigUtils.getConf().getInt("relevantAlert.confidence", 60);
        Page<AlertWithRelevantAlert> page = new Page<>(currentPage, pageSize);
        Incident incident = incidentService.getIncident(accountId, incidentId);
        // A non-unresolved incident gets an empty page with no list or total set.
        if (incident.getStatus() != IncidentStatusEnum.UNRESOLVED) {
            return page;
        }
        List<AlertWithRelevantAlert> alertWithRelevantAlertList = Lists.newArrayList();
        Map<String, RelevantAlert> relevantAlertMap = relevantAlertCaffeineCache.get("RelevantResult");
        // Uses the non-cache lookup of the incident's alerts.
        List<MessageGroup> alertList = incidentService.getAlertByIncidentId(accountId, incidentId);
        for (MessageGroup alert : alertList) {
            // Alerts currently at OK level are never listed.
            if (alert.getLevel() == SeverityLevelEnum.OK) {
                continue;
            }
            RelevantAlert relevantAlert = relevantAlertMap.get(alert.getGroupIdentity());
            if (relevantAlert != null) {
                // 判断和该告警相关的告警置信度是否达到阈值标准
                Boolean relevantMatch = relevantAlert.getConfidences().stream().anyMatch((relevantConfidence) -> relevantConfidence.getConfidence() >= confidence);

                if (relevantMatch) {
                    long aAlertLastOpenTimestamp = alert.getLastOpenTimestamp();

                    long aAlertDelayTime = aAlertLastOpenTimestamp + interval;
                    Set<String> groupIndentities = alertMsgDataDAO.getAlertMsgGroupIdentities(accountId, aAlertLastOpenTimestamp, aAlertDelayTime);

                    //获取相关置信度满足要求的相关告警
                    long currentTimeMillis = System.currentTimeMillis();
                    // Same window test as elsewhere: strictly after the last open time, up to and
                    // including open time plus interval.
                    boolean isInterval = currentTimeMillis > aAlertLastOpenTimestamp && currentTimeMillis <= aAlertDelayTime;
                    List<RelevantConfidence> relevantAlertList = relevantAlert.getConfidences().stream().filter((relevantAlertConfidence) -> {
                        if (isInterval) {
                            return relevantAlertConfidence.getConfidence() >= confidence;
                        } else {
                            return relevantAlertConfidence.getConfidence() >= confidence
                                    && groupIndentities.contains(relevantAlertConfidence.getName());
                        }
                    }).collect(Collectors.toList());

                    // The count of qualifying related alerts becomes the row's times value; rows
                    // with none are not added.
                    int size = relevantAlertList.size();
                    if (size > 0) {
                        AlertWithRelevantAlert alertWithRelevantAlert = AlertWithRelevantAlert.getRelevantAlertByAlert(incidentId, alert);
                        alertWithRelevantAlert.setName(getRelevantAlertDisplayName(accountId, alert.getAppId(), alert));
                        alertWithRelevantAlert.setTimes(size);
                        alertWithRelevantAlertList.add(alertWithRelevantAlert);
                    }
                }
            }
        }
        // Example: 23 rows, page 3, size 10 gives from 20 and to 30, which is clamped to 23. Page
        // 5 gives from 40 and to 23, and from is clamped to 23, producing an empty list.
        int fromIndex = (currentPage - 1) * pageSize;
        int toIndex = currentPage * pageSize;
        if (toIndex >= alertWithRelevantAlertList.size()) {
            toIndex = alertWithRelevantAlertList.size();
        }
        // 页码超出范围时返回空列表
        if (fromIndex > toIndex) {
            fromIndex = toIndex;
        }
        // The total passed is the full list size, independent of the requested page.
        page.setList(alertWithRelevantAlertList.subList(fromIndex, toIndex), alertWithRelevantAlertList.size());
        return page;
    }
    
    /**
     * Builds a label from the group's values for the source's merge fields, then for compressed
     * fields not already among the merge fields. Both lists are iterated directly, so the source
     * must supply non-null lists. Each part is formatted by Internationalization.internationHandle
     * with ":" and ",", and a space separates the two parts. An unknown source throws 400/130002.
     */
    public String getRelevantAlertDisplayName(String accountId, String alertSourceId, MessageGroup messageGroup) throws Exception {
        AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alertSourceId);
        if (alertSource == null) {
            throw new HttpException(400, 130002);
        }
        List<String> compressedFields = alertSource.getCompressedFields();
        List<String> mergeField = alertSource.getMergeField();
        Map<String, String> compressedFieldsMap = new HashMap<>();
        Map<String, String> mergeFieldMap = new HashMap<>();
        for (String field : mergeField) {
            Object value = messageGroup.getGroup().getOrDefault(field, null);
            if (value != null) {
                mergeFieldMap.put(field, value.toString());
            }
        }
        for (String field : compressedFields) {
            // Skipping fields already used as merge fields keeps each field in the label once.
            if (mergeField.contains(field)) {
                continue;
            }
            Object value = messageGroup.getGroup().getOrDefault(field, null);
            if (value != null) {
                compressedFieldsMap.put(field, value.toString());
            }

        }
        // Fields whose group value is null are already dropped. Both maps are HashMaps, so the
        // order they hand over is not the field-list order.
        StringBuilder stringBuilder = new StringBuilder();
        if (mergeFieldMap.size() > 0) {
            stringBuilder.append(Internationalization.internationHandle(mergeFieldMap, ":", ","));
        }
        if (compressedFieldsMap.size() > 0) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(Internationalization.internationHandle(compressedFieldsMap, ":", ","));
        }
        return stringBuilder.toString();
    }
    
    /**
     * Builds Alert objects for the first page of up to 100 cached groups, keeping only those whose
     * level matches the incident's level. Any exception is logged and whatever was built so far is
     * returned.
     */
    @Override
    public List<Alert> getAlertList(String accountId, Incident incident) {
        String incidentId = incident.getId();
        List<Alert> alerts = Lists.newArrayList();
        try {
            // Only page 1 with size 100 is read, in ascending last-data-timestamp order, so groups
            // beyond the first 100 are not considered.
            Page<AlertVO> alsertVos = pageAlertsCacheByIncidentId(accountId, incidentId, 1, 100);
            for (AlertVO alertVo : alsertVos.getList()) {
                // Only alerts whose level name equals the incident level name, ignoring case, are
                // kept.
                if (!alertVo.getLevel().equalsIgnoreCase(incident.getLevel().toString())) {
                    log.info("#%&incident_workorder_info#%&alertVo:{} level is low than {}", JSON.toJSONString(alertVo), incident.getLevel().toString());
                    continue;
                }
                // The relation is looked up by incident id concatenated with the alert id and must
                // exist, since it is dereferenced directly.
                IncidentMessageGroupRelation incidentMessageGroupRelation = (IncidentMessageGroupRelation) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE, incidentId + alertVo.getId());
                String alertSourceId = incidentMessageGroupRelation.getMessageGroup().getAppId();
                AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alertSourceId);
                log.info("#%&incident_workorder_info#%&incidentMessageGroupRelation:{}, alertsourceid:{}, alertSource:{}", incidentMessageGroupRelation, alertSourceId, alertSource);
                Alert alert = new Alert();
                alert.setId(alertVo.getId());
                alert.setAccountId(accountId);
                alert.setUpdatedTime(alertVo.getUpdatedTime());
                alert.setIncidentId(incidentId);
                alert.setLevel(alertVo.getLevel());

                alert.setSourceName(alertSource.getName());
                alert.setPrimaryKeyData(alertVo.getPrimaryKeys());
                alert.setMergeKeyData(alertVo.getMergeKey());
                //name是告警主键的JSON字符串
                alert.setName(JSON.toJSONString(alertVo.getPrimaryKeys()));
                alert.setTimes((int) alertVo.getTimes());
                alerts.add(alert);
            }
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&Get alert by incidentId[{}] failed: {}", incidentId, ExceptionUtils.getStackTrace(e));
        }
        return alerts;
    }
    
    /**
     * Returns the last message for the alert between its created and updated times. It returns
     * null when the DAO gives no result or throws.
     */
    @Override
    public Map<String, Object> getLastMsgInAlerts(Alert alert) {
        Map<String, Object> lastMsg = null;
        try {
            Map<String, LastMsgAndMsgCount> result = alertMsgDataDAO.getLastMsgInAlerts(Arrays.asList(alert.getId()), alert.getCreatedTime(), alert.getUpdatedTime());
            if (result != null && result.size() > 0) {
                for (LastMsgAndMsgCount lastMsgAndMsgCount : result.values()) {
                    // Takes the first value the result map yields and stops.
                    if (lastMsg != null) {
                        break;
                    }
                    lastMsg = lastMsgAndMsgCount.getLastMsg();
                }
            } else {
                log.error("#%&incident_workorder_error#%&getLastMsgInAlerts is null , alert : {}", JSONObject.toJSONString(alert));
            }
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&getLastMsgInAlerts error , msg : {}", ExceptionUtils.getStackTrace(e));
        }
        return lastMsg;
    }
    
    /**
     * Delegates to the DAO.
     */
    @Override
    public Map<String, Long> getAlertTotalCount() throws Exception {
        return alertMsgDataDAO.getAlertTotalCount();
    }
    
    /**
     * Delegates to the DAO.
     */
    @Override
    public Map<String, Long> getCurrentAlertCount() throws Exception {
        return alertMsgDataDAO.getCurrentAlertCount();
    }
    
    @Override
    @SneakyThrows
    public Set listChecknamesOrDimensions(String accountId, String incidentId, Integer type, String checkName, String dimension) {
        // The incident is fetched by id alone and supplies the time range for the last-message
        // query.
        Incident incident = incidentService.getIncident(incidentId);
        List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incidentId);
        Set dataSet = new HashSet();
        if (CollectionUtils.isEmpty(messageGroupList)) {
            return dataSet;
        }

        // type is an Integer and is unboxed for each comparison.
        if (type == 0) {
            Set<String> checkNameSet = messageGroupList.stream().filter(f -> f.getCheckName() != null).map(MessageGroup::getCheckName).collect(Collectors.toSet());
            return checkNameSet;
        }

        // Check names are compared ignoring case; checkName must be non-null for any type other
        // than 0.
        List<MessageGroup> collect = messageGroupList.stream().filter(f -> checkName.equalsIgnoreCase(f.getCheckName())).collect(Collectors.toList());

        List<MessageGroup> filterDimension = new ArrayList<>();
        Set dimensionsKey = new HashSet();
        for (MessageGroup messageGroup : collect) {
            // dimensions is either a List or a JSON array string. For example,
            // "[\"Host\",\"Disk\"]" becomes [host, disk] after lowercasing.
            Object dimensionsJson = messageGroup.getGroup().get("dimensions");
            if (Objects.isNull(dimensionsJson)) {
                continue;
            }
            List<String> dimensionsList;
            if (dimensionsJson instanceof List) {
                dimensionsList = (List<String>) dimensionsJson;

            } else {
                dimensionsList = JSONArray.parseArray((String) dimensionsJson, String.class);
            }
            dimensionsList = dimensionsList.stream().map(f -> f.toLowerCase()).collect(Collectors.toList());
            // The names are already lowercased, so a dimension matches only when it is passed in
            // lowercase.
            if (dimensionsList.contains(dimension)) {
                filterDimension.add(messageGroup);
            }
            if (CollectionUtils.isNotEmpty(dimensionsList)) {
                dimensionsKey.addAll(dimensionsList.stream().map(f -> f.toLowerCase()).collect(Collectors.toSet()));
            }
        }
        // Type 1 returns the keys gathered from every group with the check name, whether or not it
        // contained the dimension.
        if (type == 1) {
            return dimensionsKey;
        }


        List<String> groupIdenties = filterDimension.stream().map(MessageGroup::getGroupIdentity).collect(Collectors.toList());
        // Last messages for the groups containing the dimension, within the incident's first and
        // last data timestamps.
        Map<String, LastMsgAndMsgCount> lastMsgInAlerts = alertMsgDataDAO.getLastMsgInAlerts(groupIdenties, incident.getFirstDataTimestamp(), incident.getLastDataTimestamp());
        if (type != 2) {
            return dataSet;
        }

        Set dimensionValue = new HashSet();
        for (MessageGroup messageGroup : filterDimension) {
            LastMsgAndMsgCount lastMsgAndMsgCount = lastMsgInAlerts.get(messageGroup.getGroupIdentity());
            // The dimension is lowercased to read the column from the last message. A last message
            // must exist for every filtered group.
            Object o = lastMsgAndMsgCount.getLastMsg().get(dimension.toLowerCase());
            if (Objects.nonNull(o)) {
                dimensionValue.add(o);
            }
        }
        return dimensionValue;
    }

    /**
     * Keys with a translation table in AlertValueInternationalization.map get their value replaced
     * by the table entry; all other entries are copied unchanged.
     */
    private Map internationalize(Map<String, Object> oldMap) {
        Map newMap = Maps.newHashMap();
        oldMap.keySet().forEach(key -> {
            Object oldValue = oldMap.get(key);
            Map m = AlertValueInternationalization.map.getOrDefault(key, null);
            if (m != null) {
                // A value missing from the key's table becomes null in the result rather than
                // keeping the original.
                newMap.put(key, m.get(oldValue));
            } else {
                newMap.put(key, oldValue);
            }
        });
        return newMap;
    }

    /**
     * Returns 0 for an unknown alert. If the DAO finds no OK message, the result is now minus the
     * created time. Otherwise it is the last data timestamp minus the latest OK message's
     * timestamp; for example, 10,000 and 4,000 give 6,000.
     */
    @Override
    public Long getDurationTime(String accountId, String alertId) {
        MessageGroup messageGroup = getAlert(accountId, alertId);
        if (messageGroup == null) {
            return 0L;
        }
        Map<String, Object> lastedOKMsg = alertMsgDataDAO.getLastedMsgAndIsOK(accountId, messageGroup.getGroupIdentity(), true);
        if (lastedOKMsg == null) {

            return System.currentTimeMillis() - messageGroup.getCreatedTime();
        }

        // The OK message's timestamp must be stored as a Long, because it is cast directly.
        Long timestamp = (Long) lastedOKMsg.get(AlertMsgDataColumnEnum.timestamp.name());
        return messageGroup.getLastDataTimeStamp() - timestamp;
    }

    /**
     * Assembles a map with the latest non-OK timestamp, description, duration, model and target
     * fields, check, and the values of each listed dimension. An unknown alert gets an empty map.
     */
    @Override
    @SneakyThrows
    public HashMap<String, Object> getDimensionAlertDetail(String accountId, String alertId) {
        HashMap<String, Object> result = new HashMap<>();
        MessageGroup messageGroup = getAlert(accountId, alertId);
        if (messageGroup == null) {
            return result;
        }
        //持续时长
        Long durationTime = getDurationTime(accountId, alertId);
        // This lookup passes the alert id where getDurationTime passes the group identity. A
        // message must be found, since its timestamp is read directly.
        Map<String, Object> lastedMsgAndIsNotOK = alertMsgDataDAO.getLastedMsgAndIsOK(accountId, alertId, false);
        result.put("lastDataTimeStamp", lastedMsgAndIsNotOK.get("timestamp"));
        result.put("description", messageGroup.getDescription());
        result.put("durationTime", durationTime);
        result.put("modelname", messageGroup.getGroup().get("modelname"));
        result.put("targetname", messageGroup.getGroup().get("targetname"));
        result.put("modelid", messageGroup.getGroup().get("modelid"));
        // A missing dimensions entry defaults to an empty list. Otherwise it is a List or a JSON
        // array string, as in listChecknamesOrDimensions.
        Object dimensionsJson = messageGroup.getGroup().getOrDefault("dimensions", new ArrayList<>());
        List<String> dimensionKeyList = dimensionsJson instanceof List ? (List<String>) dimensionsJson : JSONArray.parseArray((String) dimensionsJson, String.class);

        Map<String, Object> dimensionValueMap = new HashMap<String, Object>();
        // Dimension names keep their original case here and are used to read values from the group
        // map; absent keys map to null.
        dimensionKeyList.forEach(key -> dimensionValueMap.put(key, messageGroup.getGroup().get(key)));
        result.put("check", messageGroup.getGroup().get("check"));
        result.put("dimensions", dimensionValueMap);
        return result;
    }

    /**
     * Reads the message group straight from AlertDAO by id, with no account check in this method.
     */
    @Override
    @SneakyThrows
    public MessageGroup getAlert(String accountId, String alertId) {
        return alertDAO.get(alertId);
    }
}
