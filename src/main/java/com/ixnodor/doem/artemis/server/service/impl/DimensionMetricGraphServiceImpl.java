/*
 * Builds one incident's alert groups as a paged list, each with a dimension metric graph and an
 * alert timeline. The public method loads the incident's message groups and keeps only those
 * matching the check name. It also keeps only groups whose latest message matches the requested
 * dimension value. It then cuts one page and, for each group on it, asks the remote monitor
 * service for a graph and attaches the group's timeline. The latest-message map is fetched once
 * and shared by the dimension filter, the graph parameters and the condition builder.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.aops.monitor.enums.CompareEnum;
import com.ixnodor.aops.monitor.model.DimensionCondition;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricGraphModel;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.po.AlertTimelineDetail;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.LastMsgAndMsgCount;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Pagination;
import com.ixnodor.doem.artemis.server.service.DimensionMetricGraphService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.vo.AlertTimelineDetailVO;
import com.ixnodor.doem.artemis.server.vo.DimensionRequest;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Apart from the logger, the only fields are the three injected collaborators, so calls share no
 * request data through the instance.
 */
@Service
public class DimensionMetricGraphServiceImpl implements DimensionMetricGraphService {

    private static final Logger log = LoggerFactory.getLogger(DimensionMetricGraphServiceImpl.class);

    @Autowired
    private IncidentService incidentService;

    @Autowired
    private AlertMsgDataDAO alertMsgDataDAO;

    /**
     * check = false lets the application start without a reachable monitor provider. Version and
     * group come from the dubbo.consumer.monitor properties and must match what the provider
     * registers.
     */
    @DubboReference(
            id = "monitorDubboRpcService",
            interfaceClass = MonitorDubboRpcService.class,
            check = false,
            version = "${dubbo.consumer.monitor.version}",
            group = "${dubbo.consumer.monitor.groupName}"
    )
    private MonitorDubboRpcService monitorDubboRpcService;

    /**
     * The returned total counts the filtered groups before paging. Groups skipped later for
     * lacking a latest message or dimension keys still count there, so a page can hold fewer
     * entries than the page size.
     */
    @Override
    public Page<Map<String, Object>> getDimensionMetricGraph(DimensionRequest dimensionRequest) throws Exception {
        int currentPage = dimensionRequest.getCurrentPage();
        int pageSize = dimensionRequest.getPageSize();

        // 根据分页信息封装一个好的Page对象便于返回分页的对象信息
        Page<Map<String, Object>> page = new Page(currentPage, pageSize);
        List<Map<String, Object>> list = new ArrayList<>();
        String accountId = dimensionRequest.getAccountId();
        String incidentId = dimensionRequest.getIncidentId();

        Incident incident = incidentService.getIncident(accountId, incidentId);
        Long startTime = dimensionRequest.getStartTime();
        Long endTime = dimensionRequest.getEndTime();
        // A missing bound falls back to the incident's own first or last data timestamp, so a
        // request with no bounds covers the whole incident.
        startTime = Objects.isNull(startTime) ? incident.getFirstDataTimestamp() : startTime;
        endTime = Objects.isNull(endTime) ? incident.getLastDataTimestamp() : endTime;

        // 获取全部的消息组
        List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incidentId);
        // 如果指定了监控项,则进行过滤
        String checkName = dimensionRequest.getCheckName();
        if(StringUtils.isNotBlank(checkName)){
            messageGroupList = messageGroupList.stream()
                    .filter(group -> checkName.equalsIgnoreCase(group.getCheckName()))
                    .collect(Collectors.toList());
        }

        // 消息组对应的消息和数量
        List<String> groupIdenties = messageGroupList.stream().map(MessageGroup::getGroupIdentity).collect(Collectors.toList());
        // Latest messages and counts use the incident's full data range, not the requested window,
        // so filtering and graph parameters rest on the incident's last message even when the
        // window is narrower.
        Map<String, LastMsgAndMsgCount> lastMsgInAlerts = alertMsgDataDAO.getLastMsgInAlerts(groupIdenties, incident.getFirstDataTimestamp(), incident.getLastDataTimestamp());

        // 如果维度值不为空,则按照维度过滤
        String dimensionsQuery = dimensionRequest.getDimensionsQuery();
        String dimensionsKey = dimensionRequest.getDimensionsKey();
        // A blank query leaves the list as is. Otherwise a group stays only if its dimensions
        // include dimensionsKey and its latest message holds the matching value.
        if (StringUtils.isNotBlank(dimensionsQuery)){
            messageGroupList = messageGroupList.stream()
                    .filter(group -> isDimensionsContains(lastMsgInAlerts,group,dimensionsKey,dimensionsQuery))
                    .collect(Collectors.toList());
        }


        // 获取所有数量
        Integer totalCount = CollectionUtils.isEmpty(messageGroupList) ? 0 : messageGroupList.size();
        // With 25 groups and page 3 of size 10, fromIndex is 20. Since 25 < 30, the second branch
        // takes items 20 to 24. Page 4 gives fromIndex 30 > 25 and an empty list.
        int fromIndex = (currentPage - 1) * pageSize;
        // A page size of zero means everything. fromIndex was already computed as 0, so the first
        // branch returns the whole list.
        pageSize = pageSize == 0 ? messageGroupList.size() : pageSize;
        if (messageGroupList.size() >= fromIndex + pageSize) {
            messageGroupList = messageGroupList.subList(fromIndex, fromIndex + pageSize);
        } else if (messageGroupList.size() >= fromIndex) {
            messageGroupList = messageGroupList.subList(fromIndex, messageGroupList.size());
        } else {
            messageGroupList = new ArrayList<>();
        }

        if (CollectionUtils.isNotEmpty(messageGroupList)) {
            // Timelines are fetched only for groups on the current page, and over the requested
            // window rather than the incident range.
            List<String> filterGroupIdenties = messageGroupList.stream().map(MessageGroup::getGroupIdentity).collect(Collectors.toList());
            // 消息组对应的时间线
            Map<String, List<AlertTimelineDetail>> timeLineMap = alertMsgDataDAO.mapAlertMsgDataByAlerts(filterGroupIdenties, startTime, endTime);
            for (MessageGroup messageGroup : messageGroupList) {
                LastMsgAndMsgCount lastMsgAndMsgCount = lastMsgInAlerts.get(messageGroup.getGroupIdentity());
                // A group with no latest message or a zero message count produces no entry.
                if (lastMsgAndMsgCount == null || lastMsgAndMsgCount.getNum() == 0) {
                    continue;
                }
                Map<String, Object> lastMessage = lastMsgAndMsgCount.getLastMsg();

                MetricGraphModel params = new MetricGraphModel();
                params.setStartTime(startTime);
                params.setEndTime(endTime);
                params.setModelId((String) lastMessage.get(AlertMsgDataColumnEnum.modelid.name()));
                // An empty rule id becomes 0. Any other text must parse as a long or
                // NumberFormatException ends the request.
                Long ruleId = StringUtils.isEmpty((String)lastMessage.get(AlertMsgDataColumnEnum.ruleid.name()))
                        ? 0 : Long.parseLong((String)lastMessage.get(AlertMsgDataColumnEnum.ruleid.name()));
                params.setRuleId(ruleId);
                params.setTargetName((String) lastMessage.get(AlertMsgDataColumnEnum.targetname.name()));

                Map<String, Object> dataMap = new HashMap<>();
                DimensionConfig dimensionConfig = new DimensionConfig();
                // Without dimension keys no graph can be requested, so the group is dropped from
                // the page.
                if(lastMessage.get("dimensionsKey") == null){
                    continue;
                }

                // Serializing and re-parsing turns the stored value into a list of strings. The
                // cast on the next line needs that list to be an ArrayList at runtime.
                List<String> dismensions = JSONObject.parseArray(JSONObject.toJSONString(lastMessage.get("dimensionsKey")), String.class);
                dimensionConfig.setDimensions((ArrayList<String>) dismensions);

                List<DimensionCondition> dimensionConditionsList = makeDimensionConditions(lastMessage);
                dimensionConfig.setDimensionConditions((ArrayList<DimensionCondition>) dimensionConditionsList);

                params.setDimensionConfig(dimensionConfig);

                // accountId must be numeric. There is one remote call per kept group, so a page of
                // n groups makes up to n calls.
                GraphResultInfo graphResultInfo = monitorDubboRpcService.getDimensionMetricGraph(Long.parseLong(accountId), params);

                dataMap.put("graphResultInfo", graphResultInfo);

                List<AlertTimelineDetailVO> alertTimelineDetails = makeTimelinesDetail(messageGroup, timeLineMap);
                dataMap.put("alertTimelineDetails", alertTimelineDetails);
                dataMap.put("alertId",messageGroup.getGroupIdentity());
                list.add(dataMap);
            }
        }


        // This uses the possibly replaced pageSize, so a request with size zero reports the
        // filtered group count as its page size.
        Pagination p = new Pagination(currentPage, pageSize);
        page.setPagination(p);
        page.setList(list, totalCount);
        return page;
    }

    /**
     * Converts a group's stored timeline entries to view objects carrying id, timestamp and level,
     * in map order. A group with no entry or an empty list gets a new empty list.
     */
    private List<AlertTimelineDetailVO> makeTimelinesDetail(MessageGroup messageGroup, Map<String, List<AlertTimelineDetail>> timeLineMap) {
        List<AlertTimelineDetailVO> alertTimelineDetailVos;
        List<AlertTimelineDetail> alertTimelineDetailList = timeLineMap.get(messageGroup.getGroupIdentity());
        if (CollectionUtils.isEmpty(alertTimelineDetailList)) {
            return new ArrayList<>();
        } else {
            alertTimelineDetailVos = Lists.newArrayList();
            for (AlertTimelineDetail alertTimelineDetail : alertTimelineDetailList) {
                alertTimelineDetailVos.add(new AlertTimelineDetailVO(alertTimelineDetail.getId(), alertTimelineDetail.getTimestamp(), alertTimelineDetail.getLevel()));
            }
        }
        return alertTimelineDetailVos;
    }

    /**
     * The group's "dimensions" may be a List or JSON array text. The key must appear in it, and
     * the latest message's value under the lower-cased key must equal the query, ignoring case.
     * Example: dimensions ["Host"], key "Host", last message {"host":"A1"}, query "a1" gives true.
     */
    private boolean isDimensionsContains(Map<String, LastMsgAndMsgCount> lastMsgInAlerts,
                                         MessageGroup messageGroup, String dimensionsKey, String dimensionsQuery) {
        Map<String, Object> group = messageGroup.getGroup();
        Object dimensionsJson = group.get("dimensions");
        if(dimensionsJson == null){
            return false;
        }

        List<String> dimensionsList;
        if(dimensionsJson instanceof List){
            dimensionsList = (List<String>)dimensionsJson;
        }else{
            dimensionsList = JSONArray.parseArray((String)dimensionsJson,String.class);
        }

        if (!CollectionUtils.isEmpty(dimensionsList) && dimensionsList.contains(dimensionsKey)) {
            LastMsgAndMsgCount lastMsgAndMsgCount = lastMsgInAlerts.get(messageGroup.getGroupIdentity());
            if (Objects.isNull(lastMsgAndMsgCount)) {
                return false;
            }
            // Latest-message columns are read by lower-case name, while the key in the group's
            // dimensions list keeps its original case.
            Object o = lastMsgAndMsgCount.getLastMsg().get(dimensionsKey.toLowerCase());
            if (Objects.isNull(o) || !o.toString().equalsIgnoreCase(dimensionsQuery)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns each dimension key of the latest message into an EQUALS condition on that dimension's
     * value. It returns an empty list when the keys are absent or empty. Unlike the caller, it
     * casts the stored value directly, so it must already be a List.
     */
    private List<DimensionCondition> makeDimensionConditions(Map<String, Object> lastMessage) {
        List<DimensionCondition> ret = new ArrayList<>();
        if(lastMessage.get("dimensionsKey") == null ||
                CollectionUtils.isEmpty((List<String>) lastMessage.get("dimensionsKey"))){
            return new ArrayList<>();
        }


        List<String> dimensions =  (List<String>) lastMessage.get("dimensionsKey") ;
        for(String key : dimensions){
            // A key whose value is missing from the message yields a condition with a null value.
            // A non-string value fails the cast.
            String value = (String) lastMessage.get(key.toLowerCase());
            DimensionCondition dimensionCondition = new DimensionCondition(key, CompareEnum.EQUALS, value);
            // The compare value is set explicitly from the enum, in addition to the enum passed to
            // the constructor.
            dimensionCondition.setCompareValue(CompareEnum.EQUALS.getCompareValue());
            ret.add(dimensionCondition);
        }
        return ret;
    }
}
