/*
 * Builds the timeline view of one incident. getTimeline loads the incident and fills its header
 * fields and alert-source recovery info. getAlertDetails then pages through the incident's
 * message-group relations and fetches alert data points for the page's group identities, limited
 * to the incident's first-to-last data window. Each group that has data becomes an AlertTimeline,
 * and initPrimaryKeyAndCheck splits that group's fields into a primary map and a check map using
 * the group's merge rule and alert source. The helpers write into the IncidentTimeline they are
 * given instead of returning values.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentMessageGroupRelationDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AlertTimeline;
import com.ixnodor.doem.artemis.server.po.AlertTimelineDetail;
import com.ixnodor.doem.artemis.server.po.AlgorithmParam;
import com.ixnodor.doem.artemis.server.po.FieldSimilarity;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentTimeline;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.IncidentTimelineService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;
import com.ixnodor.doem.artemis.server.vo.AlertTimelineDetailVO;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class IncidentTimelineServiceImpl implements IncidentTimelineService {

	private static final Logger log = LoggerFactory.getLogger(IncidentTimelineServiceImpl.class);

	@Autowired
	private IncidentService incidentService;

	@Autowired
	private IncidentMessageGroupRelationDAO incidentMessageGroupRelationDAO;

	@Autowired
	private MergeRuleService mergeRuleService;

	@Autowired
	private AlertMsgDataDAO alertMsgDataDAO;

	@Autowired
	private AlertSourceService alertSourceService;

	@Autowired
	@Qualifier("IncidentLogCacheServiceImpl")
	private IncidentLogService incidentLogService;

	@Autowired
	private IncidentDAO incidentDAO;

	@Override
	public IncidentTimeline getTimeline(String accountId, String incidentId, Integer currentPage, Integer pageSize) throws Exception {
		// The lookup is scoped to the account, so an incident id that belongs to another account
		// is reported the same way as one that does not exist: an HttpException with status 400.
		Incident incident = incidentDAO.getIncidentById(accountId, incidentId);
		if (incident == null) {
			throw new HttpException(400, "事件不存在");
		}
		IncidentTimeline incidentTimeline = new IncidentTimeline();
		// isOK is true only when the incident level's enum name equals OK, ignoring case; every
		// other level gives false.
		if (SeverityLevelEnum.OK.name().equalsIgnoreCase(incident.getLevel().name())) {
			incidentTimeline.setIsOK(Boolean.TRUE);
		} else {
			incidentTimeline.setIsOK(Boolean.FALSE);
		}
		incidentTimeline.setName(incident.getIncidentDisplayName());
		incidentTimeline.setAccountId(accountId);
		incidentTimeline.setIncidentId(incidentId);
		log.info("#%&incident_timeline_info#%&getAlertSourceNameByIds begin..., incidentId:{}", incidentId);
		List<AlertSourceRecovery> alertSourceRecoveries = alertSourceService.getAlertSourceRecoveryByIds(accountId, incident.getAlertSources());
		log.info("#%&incident_timeline_info#%&getAlertSourceNameByIds end, , incidentId:{} , alertSourceNames:{}", incidentId, JSON.toJSONString(alertSourceRecoveries));
		incidentTimeline.setAlertSourcesRecoveres(alertSourceRecoveries);
		// The time window is the span between the incident's last and first data timestamps; for
		// example, 1000 and 4000 give 3000.
		incidentTimeline.setTimeWindow(incident.getLastDataTimestamp() - incident.getFirstDataTimestamp());
		log.info("#%&incident_timeline_info#%&getAlertDetails begin...,incidentId:{}, currentPage:{},pageSize:{}", incidentId, currentPage, pageSize);
		getAlertDetails(incident, incidentTimeline, currentPage, pageSize);
		log.info("#%&incident_timeline_info#%&getAlertDetails end. incidentId:{}, size:{}", incidentId, incidentTimeline.getAlertTimelines().size());
		return incidentTimeline;
	}

	/**
	 * Only the relations on the requested page are processed; currengPage and pageSize go
	 * unchanged to the DAO, and the DAO's total page count is copied into the timeline.
	 */
	private void getAlertDetails(Incident incident, IncidentTimeline incidentTimeline,Integer currengPage, Integer pageSize) throws Exception {
		long startTime = incident.getFirstDataTimestamp();
		long endTime = incident.getLastDataTimestamp();
		String incidentId = incident.getId();
		String accountId = incident.getAccountId();

		log.info("#%&incident_timeline_info#%&pageIncidentMessageGroupRelationsByIncidentId begin..., incidentId:{}", incidentId);
		Page<IncidentMessageGroupRelation> page=incidentMessageGroupRelationDAO.pageIncidentMessageGroupRelationsByIncidentId(incidentId,currengPage,pageSize);
		List<IncidentMessageGroupRelation> incidentMessageGroupRelationList=page.getList();
		long totalPages=page.getTotalPages();
		incidentTimeline.setAlertTimelineTotalPages(totalPages);
		log.info("#%&incident_timeline_info#%&pageIncidentMessageGroupRelationsByIncidentId end. incidentId:{}, size:{}", incidentId, incidentMessageGroupRelationList.size());

		// The group identities serve as the query keys, and the returned map is keyed by the same
		// identities.
		List<String> groupIdentities = incidentMessageGroupRelationList.parallelStream().map(IncidentMessageGroupRelation::getMessageGroup).map(MessageGroup::getGroupIdentity).collect(Collectors.toList());

		log.info("#%&incident_timeline_info#%&listAlertMsgDataByAlerts begin..., incidentId:{}", incidentId);
		Map<String, List<AlertTimelineDetail>> map = alertMsgDataDAO.timeLineAlertMsgDataByAlerts(groupIdentities, startTime, endTime);
		log.info("#%&incident_timeline_info#%&listAlertMsgDataByAlerts end. incidentId:{}, size:{}", incidentId, map.size());

		List<AlertTimeline> alertTimelines = Lists.newArrayList();
		// Both values are running maxima over the groups processed so far. timeLineUpperBound can
		// also be raised by a manual-resolve timestamp, while outLastDataTimestamp cannot.
		long outLastDataTimestamp = 0L;
		long timeLineUpperBound = 0L;
		log.info("#%&incident_timeline_info#%&Scan incidentMessageGroupRelationList begin..., incidentId:{}", incidentId);
		for (IncidentMessageGroupRelation incidentMessageGroupRelation : incidentMessageGroupRelationList) {
			MessageGroup messageGroup = incidentMessageGroupRelation.getMessageGroup();
			List<AlertTimelineDetail> alertTimelineDetailList = map.get(messageGroup.getGroupIdentity());
			// A group with no data in the window produces no AlertTimeline, so the list can be
			// shorter than the page.
			if (CollectionUtils.isEmpty(alertTimelineDetailList)) continue;
			// lastDataTimeStamp starts at 0 and ends as the largest timestamp in this group's
			// data; the details are copied into VOs in the DAO's order.
			long lastDataTimeStamp = 0L;
			List<AlertTimelineDetailVO> alertTimelineDetailVos = Lists.newArrayList();
			for (AlertTimelineDetail alertTimelineDetail : alertTimelineDetailList) {
				if (alertTimelineDetail.getTimestamp() > lastDataTimeStamp) {
					lastDataTimeStamp = alertTimelineDetail.getTimestamp();
				}
				alertTimelineDetailVos.add(new AlertTimelineDetailVO(alertTimelineDetail.getId(), alertTimelineDetail.getTimestamp(), alertTimelineDetail.getLevel()));
			}
			if (outLastDataTimestamp < lastDataTimeStamp) {
				outLastDataTimestamp = lastDataTimeStamp;
			}
			if (timeLineUpperBound < lastDataTimeStamp) {
				timeLineUpperBound = lastDataTimeStamp; // 时间轴上限
			}

			log.info("#%&incident_timeline_info#%&getManualResolvedIncidentLogTimestamp begin...,incidentId:{}", incidentId);
			// These timestamps are fetched by incident id alone, so every group gets the same
			// source list, filtered against its own first data point.
			List<Long> manualResolvedIncidentLogTimestamps = incidentLogService.getManualResolvedIncidentLogTimestamp(incidentId);
			log.info("#%&incident_timeline_info#%&getManualResolvedIncidentLogTimestamp end. incidentId:{}, size: {}", incidentId, manualResolvedIncidentLogTimestamps.size());

			// The cutoff is the timestamp of the first element as the DAO ordered it. After
			// filtering, only the element at index 0 can raise the upper bound. Example: upper
			// bound 500, first timestamp 100, manual list [50, 700, 900] keeps [700, 900] and
			// raises the bound to 700.
			Long firstDataTimestamp = alertTimelineDetailList.get(0).getTimestamp();
			if (CollectionUtils.isNotEmpty(manualResolvedIncidentLogTimestamps)) {
				manualResolvedIncidentLogTimestamps = manualResolvedIncidentLogTimestamps.stream().filter(s -> s >= firstDataTimestamp).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(manualResolvedIncidentLogTimestamps) && timeLineUpperBound < manualResolvedIncidentLogTimestamps.get(0)) {
					timeLineUpperBound = manualResolvedIncidentLogTimestamps.get(0); // 时间轴上限
				}
			}

			AlertTimeline alertTimeline = new AlertTimeline();
			alertTimeline.setIncidentId(incidentId);
			alertTimeline.setAccountId(accountId);
			alertTimeline.setLevel(messageGroup.getLevel().name().toUpperCase());
			// This is the running maximum up to and including this group, not this group's own
			// maximum. Example: groups with maxima 300 then 200 both get 300; in the reverse order
			// the first gets 200.
			alertTimeline.setLastUpdatedTime(outLastDataTimestamp);
			log.info("#%&incident_timeline_info#%&initPrimaryKeyAndCheck begin..., incidentId:{}", incidentId);
			// A missing merge rule or alert source throws here and aborts the whole timeline, not
			// just this group.
			initPrimaryKeyAndCheck(accountId, incidentMessageGroupRelation, alertTimeline);
			log.info("#%&incident_timeline_info#%&initPrimaryKeyAndCheck end. incidentId:{}", incidentId);
			alertTimeline.setAlertId(incidentMessageGroupRelation.getId());
			alertTimeline.setAlertTimelineDetails(alertTimelineDetailVos);

			alertTimeline.setManualResolvedTimestamps(manualResolvedIncidentLogTimestamps);
			alertTimelines.add(alertTimeline);
		}
		log.info("#%&incident_timeline_info#%&Scan incidentMessageGroupRelationList end.incidentId:{}", incidentId);
		// The incident-level last-updated time comes from the incident record, not from the
		// scanned data.
		incidentTimeline.setLastUpdatedTime(incident.getLastDataTimestamp());
		incidentTimeline.setAlertTimelines(alertTimelines);
		incidentTimeline.setTimeLineUpperBound(timeLineUpperBound);
	}

	/**
	 * Reads the alert source and merge rule for the group, then fills the timeline's primary and
	 * check maps in place. It throws HttpException 400 with the merge-rule code first if the rule
	 * is missing, then with the source code if the source is missing.
	 */
	private void initPrimaryKeyAndCheck(String accountId, IncidentMessageGroupRelation alert, AlertTimeline alertTimeline) throws Exception {
		AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, alert.getMessageGroup().getAppId());
		MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, alert.getMergeRuleId());
		if(mergeRule==null){
			throw new HttpException(400, 120019);
		}
		if(alertSource==null){
			throw new HttpException(400, 130002);
		}
		List<String> tags;
		// An algorithmic rule (isAlgorithm equal to "1") builds its tags from the similarity
		// fields of its parameters instead of the rule's tag list.
		if ("1".equals(mergeRule.getIsAlgorithm())) {
			tags = new ArrayList<>();
			AlgorithmParam param = mergeRule.getParam();
			List<FieldSimilarity> similaritys = param.getSimilarity();
			if (CollectionUtils.isNotEmpty(similaritys)) {
				similaritys.forEach(f -> tags.add(f.getField()));
			}
			// "check" is kept out of the primary tags, because it is the only key placed in the
			// check map at the end; "targetname" is always added.
			tags.remove("check");
			if (!tags.contains("targetname")) {
				tags.add("targetname");
			}
		} else {
			tags = mergeRule.getTags();
		}

		log.info("#%&incident_timeline_info#%&tags:{}", tags);
		Map<String, Object> group = alert.getMessageGroup().getGroup();
		Map<String, Object> primaryMap = alertTimeline.getPrimaryMap();
		Map<String, Object> checkMap = alertTimeline.getCheckMap();
		// A group key goes into primaryMap if it is a tag. Otherwise, for non-algorithmic rules
		// only, it goes into checkMap if it is one of the source's compressed fields. Example:
		// tags [host], group {host:a, level:x, alertsourceid:1}, compressed fields [level,
		// alertsourceid] gives primary {host:a} and check {level:x}.
		for (String key : group.keySet()) {
			if (CollectionUtils.isNotEmpty(tags) && tags.contains(key)) {
				primaryMap.put(key, group.get(key));
			} else if (!"1".equals(mergeRule.getIsAlgorithm())) {
				if (CollectionUtils.isNotEmpty(alertSource.getCompressedFields()) && alertSource.getCompressedFields().contains(key)) {
					checkMap.put(key, group.get(key));
				}
			}
			// Removing after each key keeps alertsourceid out of checkMap even when it is a
			// compressed field.
			checkMap.remove(AlertMsgDataColumnEnum.alertsourceid.name());
		}

		// The "dimensions" value is round-tripped through JSON into a list of key names. Each
		// named key that has a non-null value in the group is copied into checkMap, even if it is
		// also in primaryMap.
		if (group.containsKey("dimensions")) {
			Object damension = group.get("dimensions");
			List<String> dimensionKeys = JSONArray.parseArray(JSONObject.toJSONString(damension), String.class);
			dimensionKeys.forEach(f -> {
				Object f1 = group.get(f);
				if (Objects.nonNull(f1)) {
					checkMap.put(f, f1);
				}
			});
		}

		// For algorithmic rules, checkMap ends up holding only the group's "check" value, which
		// may be null. Any entries added by the dimension step above are discarded.
		if ("1".equals(mergeRule.getIsAlgorithm())) {
			checkMap.clear();
			checkMap.put("check", group.get("check"));
		}

	}
}
