/*
 * Folds one raw alert message into the incident state kept per account and merge-rule identity.
 * execute copies the message model into a RawMessage and hands it to processIncidentMerge, which
 * first drops messages from an older merge-rule version. It then updates the message group and its
 * level relation, and only then creates a new incident or merges into the active one. All of these
 * steps share the IncidentContext: its message-group maps, group-to-incident relations, active
 * incident, assignment list and incident log. Because the group is updated first, the incident
 * level recomputed during a merge already reflects this message.
 */
package com.ixnodor.doem.artemis.server.action;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAssignModel;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageModel;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.caffeine.UserCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.RawMessage;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentMergeService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as an Action; execute is the only entry point and every other method is a
 * private step it reaches.
 */
@Component
public class IncidentMergeAction
        implements Action<ActionMessage<RawMessageModel>> {

    private static final Logger log = LoggerFactory.getLogger(IncidentMergeAction.class);
	
	@Autowired
    private IncidentMergeService incidentMergeService;
	
	@Autowired
    private AssignRuleService assignRuleService;
	
	@Autowired
	private EsSaveCacheService esSaveCacheService;
	
	@Autowired
	private IncidentDAO incidentDAO;
	@Autowired
	private UserCaffeineCache userCaffeineCache;
	
	@Override
	public void execute(ActionMessage<RawMessageModel> message, Context context) {
        log.warn("run in incident merge action");
		
		IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
		String identity =  message.getIdentity();
		RawMessageModel rawMessageModel = message.getModel();
		// The message identity picks both this merge rule's result and, below, the matching
		// IncidentContext, so one raw model can feed several rule contexts.
		MergeRuleResult mergeRuleResult = rawMessageModel.getMergeRuleResults().get(identity);
		IncidentContext incidentContext = incidentProcessContext.getContext(rawMessageModel.getAccountId(), identity);
		try {
			// Copies the model field by field, attaching only the merge result for this identity
			// rather than the whole result map.
			RawMessage rm = new RawMessage();
	        rm.setAccountId(rawMessageModel.getAccountId());
	        rm.setAppId(rawMessageModel.getAppId());
	        rm.setGroup(rawMessageModel.getGroup());
	        rm.setGroupIdentity(rawMessageModel.getGroupIdentity());
	        rm.setLevel(rawMessageModel.getLevel());
	        rm.setRawEventdata(rawMessageModel.getRawEventdata());
	        rm.setSourceName(rawMessageModel.getSourceName());
	        rm.setTimeStamp(rawMessageModel.getTimeStamp());
	        rm.setMergeRuleResult(mergeRuleResult);
	        rm.setGroupLastDataTimestamp(rawMessageModel.getGroupLastDataTimestamp());
	        rm.setGroupLevel(rawMessageModel.getGroupLevel());
	        rm.setCiIdList(rawMessageModel.getCiIdList());
	        
	        long processIncident = System.currentTimeMillis();
	        this.processIncidentMerge(rm,incidentContext);
	        log.info("#%&incident_merge_info#%&Process incident use time:{}",System.currentTimeMillis() - processIncident);
		} catch (Exception e) {
			log.error("#%&incident_merge_error#%&事件合并过程中出现异常：{}", ExceptionUtils.getStackTrace(e));
		}
	}
	
	private void processIncidentMerge(RawMessage rm, IncidentContext context) {
        
        long time1 = System.currentTimeMillis();
        
        MergeRule mergeRule = rm.getMergeRuleResult().getMergeRule();
        //判断是否需要更新incidentContext中的合并规则
        if(context.getMergeRuleId() == null || context.getMergeRuleVersion() == null) {
        	context.setMergeRuleId(mergeRule.getId());
        	MergeRule latestMergeRule = context.getMergeRuleInCache().get(mergeRule.getId());
        	if(latestMergeRule != null) {
        		context.setMergeRuleVersion(latestMergeRule.getVersion());
        	}
        }
        
        // Version gate: with a context version of 3, a message carrying rule version 2 is dropped
        // before any group update, while version 4 lifts the context to 4 and processing
        // continues.
        if(mergeRule != null && mergeRule.getVersion() != null && context.getMergeRuleVersion() != null) {
        	if(mergeRule.getVersion() < context.getMergeRuleVersion()) {
        		return;
        	}else if(mergeRule.getVersion() > context.getMergeRuleVersion()) {
        		context.setMergeRuleVersion(mergeRule.getVersion());
        	}
        }
        
        log.info("#%&incident_merge_info#%&time1 use time:{}",System.currentTimeMillis() - time1);
        
        long time2 = System.currentTimeMillis();
        
        // Read before updateMessageGroup, which does not touch the active incident.
        Incident activeIncident = context.getActiveIncident();

        // Must run before creating or merging, because both read this group and its relation back
        // from the context maps, and the merge recomputes the incident level from the relation
        // levels.
        updateMessageGroup(rm,context);
        
        log.info("#%&incident_merge_info#%&time2 use time:{}",System.currentTimeMillis() - time2);
        
        long time3 = System.currentTimeMillis();
        
        if (activeIncident == null) {
        	activeIncident = this.createIncident(rm, context);
        	context.setActiveIncident(activeIncident);
        	log.info("#%&incident_merge_info#%&time3 use time:{}",System.currentTimeMillis() - time3);
        } else {
        	//如果activeIncident的状态是已经关闭或过期，则判断是否在事件时间窗口内,如果不在：新建事件；否则：合并到该事件
        	if( activeIncident.getProcessStatus() != null && IncidentProcessStatusEnum.CLOSED.name().equals(activeIncident.getProcessStatus().name())
        			|| activeIncident.getExpiredType() != null && IncidentProcessStatusEnum.EXPIRED.name().equals(activeIncident.getExpiredType().name()) 
        			|| activeIncident.getExpiredType() != null && IncidentProcessStatusEnum.AUTO_EXPIRED.name().equals(activeIncident.getExpiredType().name())) {
        		
        		// The incident counts as finished when its process status is CLOSED or its expired
        		// type is EXPIRED or AUTO_EXPIRED, compared by enum name and skipped when null.
        		// Outside the incident time window the finished incident goes to the context's
        		// final-state list and a fresh one becomes active; inside it, the message reopens
        		// the incident by merging.
        		if(!incidentMergeService.isInIncidentTimeWin(activeIncident,rm)) {
        			//超出事件时间窗口,新建
        			context.addFinalStateIncidents(activeIncident);
        			activeIncident = this.createIncident(rm, context);
        			context.setActiveIncident(activeIncident);
        			
        		}else {
        			//合并
        			this.mergeIncident(rm, activeIncident, context);
        			// Stamped with wall-clock time, not with the message timestamp.
        			activeIncident.setReopenTime(System.currentTimeMillis());
        			context.setActiveIncident(activeIncident);
        		}
        	}else {
    			// For an open incident, a message outside the tolerance window changes no
    			// incident; its effect stays in the group update done above.
    			if(incidentMergeService.isInToleranceTimeWin(activeIncident,rm)) {
    				//合并
    				this.mergeIncident(rm, activeIncident, context);
        			context.setActiveIncident(activeIncident);
    			}
    		}       	
        }
	}

    /**
     * Builds one handler record per user, each with a random UUID, the incident's account and id,
     * and empty alert-group and assign-rule ids. It saves the list to the ES save cache under
     * account@incident@null, for example "a1@i9@null". It then removes the entry keyed
     * account@incident@all. An empty user list still saves an empty list and still removes that
     * entry.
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
		//删缓存数据
		String removeKey = incident.getAccountId() + "@" + incident.getId() + "@all";
		EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().remove(removeKey);
    }
	private Incident createIncident(RawMessage rm,IncidentContext context) {
        
        long createIncidentTime1 = System.currentTimeMillis();
        
        Map<String, MessageGroup> messageGroups = context.getMessageGroups();
        Map<String, MessageGroupLevel> messageGroupRelationMap = context.getMessageGroupRelationMap();
        List<IncidentAssignModel> incidentAssigns = context.getIncidentAssigns();
        
        // The service builds the incident from the message. Everything below decorates it and
        // registers it in the context.
        Incident incident = incidentMergeService.createIncident(rm);
        
        log.info("#%&incident_merge_info#%&Create incident out time1, use time:{}",System.currentTimeMillis() - createIncidentTime1);
        
        long createIncidentTime2 = System.currentTimeMillis();
        
        // The incident's ciId is taken from the event data's "ciid" only when the rule's tags
        // contain both "modelname" and "targetname". Otherwise it keeps whatever value the service
        // gave it.
        if (rm.getMergeRuleResult() != null) {
            List list = rm.getMergeRuleResult().getMergeRule().getTags();
            if (list != null && list.contains("modelname") && list.contains("targetname")) {
                incident.setCiId((String) rm.getRawEventdata().get("ciid"));
            }
        }
        
        log.info("#%&incident_merge_info#%&Create incident out time2, use time:{}",System.currentTimeMillis() - createIncidentTime2);
        
        long createIncidentTime3 = System.currentTimeMillis();
        
        // Reads the group and relation that updateMessageGroup just stored under this group
        // identity and links them to the new incident.
        MessageGroup messageGroupInIncident = messageGroups.get(rm.getGroupIdentity());
        MessageGroupLevel relation = messageGroupRelationMap.get(rm.getGroupIdentity());
        context.addIncidentMessageGroupRelation(incident.getId(), messageGroupInIncident, relation);
        
        // A null fromLevel marks the assignment as having no level from before the merge.
        incidentAssigns.add(this.getIncidentAssign(rm,incident, null));

        log.info("#%&incident_merge_info#%&Create incident out time3, use time:{}",System.currentTimeMillis() - createIncidentTime3);
        
        long createIncidentTime4 = System.currentTimeMillis();
        
        String accountId = incident.getAccountId();

		String ciId = incident.getCiId();
		List<User> ciOperators = null;
		// CMDB operators for the ci are read from the user cache under account@CMDB@ciId. When the
		// account, the ciId or the cache is missing, the lookup is skipped with a warning and
		// ciOperators stays null.
		if (StringUtils.isNotBlank(accountId) && StringUtils.isNotBlank(ciId) && userCaffeineCache != null) {
			String key = accountId.concat("@").concat(ReceiverTypeEnum.CMDB.name()).concat("@").concat(ciId);
			ciOperators = userCaffeineCache.get(key);
		} else {
			log.warn("accountId or ciId  or userCaffeineCache is none. accontId:{}, ciId:{}, userCaffeineCache is null? {}", accountId, ciId, userCaffeineCache == null);
		}
		
        log.info("#%&incident_merge_info#%&Create incident out time4, use time:{}",System.currentTimeMillis() - createIncidentTime4);
        
        long createIncidentTime5 = System.currentTimeMillis();
        
		// Operators found in the event data are collected into the returned set, and the ci-based
		// users are added into that same set before it becomes the handler list.
		Set<User> eventDataOperators = assignRuleService.getCMDBOperator(accountId, rm.getRawEventdata());

		if (ciOperators != null && ciOperators.size() > 0) {
			eventDataOperators.addAll(ciOperators);
		}
		this.addCmdbIncidentHandlerWithoutNotice(incident, Lists.newArrayList(eventDataOperators));
        
        log.info("#%&incident_merge_info#%&Create incident out time5, use time:{}",System.currentTimeMillis() - createIncidentTime5);
        
        long createIncidentTime6 = System.currentTimeMillis();
        
        // The CREATED log entry has no previous process status.
        context.addIncidentLog(incident, null, IncidentLogProcessStatus.CREATED.name(), "-1", null, null);
        
        log.info("#%&incident_merge_info#%&Create incident out time6, use time:{}",System.currentTimeMillis() - createIncidentTime6);
        
        // ciId is re-read from the raw event data whatever the rule tags say, so the attribute
        // call gets the message's ciid even when the incident's ciId was not set from it. The
        // final true marks creation; mergeIncident passes false.
        ciId = (String)rm.getRawEventdata().get("ciid");

		incidentMergeService.addCiAttribute(accountId, incident.getId(), ciId, null, true);
       
        return incident;
	}
	
	/**
	 * Both callers pass the context's active incident as incident, so activeIncident and incident
	 * refer to the same object here.
	 */
	private void mergeIncident(RawMessage rm,Incident incident,IncidentContext context) {
        
        Incident activeIncident = context.getActiveIncident();
        Map<String, MessageGroup> messageGroups = context.getMessageGroups();
        Map<String, MessageGroupLevel> messageGroupRelationMap = context.getMessageGroupRelationMap();
        List<IncidentAssignModel> incidentAssigns = context.getIncidentAssigns();
        //合并incident
        incidentMergeService.mergeIncident(rm, incident);
        
        MessageGroup messageGroupInIncident = messageGroups.get(rm.getGroupIdentity());
        MessageGroupLevel relation = messageGroupRelationMap.get(rm.getGroupIdentity());
        
        // A group not yet linked to this incident is linked before the level is recomputed, so its
        // level counts toward the new aggregate and may trigger a reopen.
        boolean isNewGroup = !context.isGroupExists(incident.getId(), messageGroupInIncident);
        
        if(isNewGroup) {
        	context.addIncidentMessageGroupRelation(incident.getId(), messageGroupInIncident, relation);
        }
        
        // Captured before updateActiveIncidentLevel mutates the incident. The old level feeds the
        // assignment's fromLevel and the old status feeds the log entry.
        IncidentProcessStatusEnum oldProcessStatus = activeIncident.getProcessStatus();
        SeverityLevelEnum oldLevel = activeIncident.getLevel();
        IncidentLogProcessStatus incidentLogProcessStatus = updateActiveIncidentLevel(
        		rm.getTimeStamp(), rm.getLevel(),isNewGroup, context);
        
        incidentAssigns.add(this.getIncidentAssign(rm, activeIncident,oldLevel));
        
        // A non-null result means a CLOSED or REOPENED transition took place. A level change on an
        // already open incident returns null and writes no log.
        if (incidentLogProcessStatus != null) {
        	
        	// On reopen, all handlers are removed. The event-data users are then re-added, along
        	// with any users from the ci-based lookup. Note that the two
        	// getCMDBOperator overloads take accountId in different positions.
        	if(IncidentLogProcessStatus.REOPENED.name().equalsIgnoreCase(incidentLogProcessStatus.name())) {
        		//删除所有Incident处理人
                incidentDAO.removeAllIncidentHandler(incident.getAccountId(), incident.getId());
        		Set<User> ciOperators = assignRuleService.getCMDBOperator(incident.getCiId(),
        				incident.getAccountId());
        		Set<User> eventDataOperators = assignRuleService.getCMDBOperator(incident.getAccountId(), rm.getRawEventdata());
        		if (ciOperators != null && ciOperators.size() > 0) {
        			eventDataOperators.addAll(ciOperators);
        		}
        		this.addCmdbIncidentHandlerWithoutNotice(incident, Lists.newArrayList(eventDataOperators));
        	}
        	
        	// Logged after any handler reset, with the status the incident had before this merge.
        	context.addIncidentLog(activeIncident, oldProcessStatus, incidentLogProcessStatus.name(), "-1", null, null);
        }
        
        // As in createIncident, the ciid comes straight from the event data, and false marks a
        // merge.
        String ciId = (String) rm.getRawEventdata().get("ciid");

		incidentMergeService.addCiAttribute(activeIncident.getAccountId(), activeIncident.getId(), ciId, null, false);
	}
	
	/**
     * 设置需要发送的分派事件消息
     * 
     * @param rm       原始消息
     * @param incident 刚刚处理完消息获取到的incident
     * @param oldLevel 合并前的事件等级
     * @return
     */
    private IncidentAssignModel getIncidentAssign(RawMessage rm,Incident incident,SeverityLevelEnum oldLevel) {
    	
    	IncidentAssignModel incidentAssign = new IncidentAssignModel();
    	incidentAssign.setAccountId(incident.getAccountId());
    	incidentAssign.setAppId(rm.getAppId());
    	incidentAssign.setIncidentId(incident.getId());
    	incidentAssign.setIncidentNameIdentity(incident.getNameIdentity());
    	incidentAssign.setFromLevel(oldLevel);
    	incidentAssign.setCurrentLevel(incident.getLevel());
    	incidentAssign.setProcessStatus(incident.getProcessStatus());
    	incidentAssign.setGroup(rm.getGroup());
    	incidentAssign.setIncidentLastOpenTimestamp(incident.getLastOpenTimestamp());
    	incidentAssign.setCiId(incident.getCiId());
    	// Expects the merge result and its rule to be present, since it reads the rule id without
    	// a null check.
    	incidentAssign.setMergeRuleId(rm.getMergeRuleResult().getMergeRule().getId());
    	incidentAssign.setLastestMsg(rm.getRawEventdata());
    	
        return incidentAssign;
    }

    /**
     * 设置激活事件等级
     * 
     * @param timestamp  消息时间戳
     * @param rmLevel    消息等级
     * @param isNewGroup 是否是新消息组
     * @param context    事件上下文
     * @return IncidentLogProcessStatus 返回更新后的事件状态,如果状态更新没有变化，返回null
     */
    private IncidentLogProcessStatus updateActiveIncidentLevel(long timestamp,SeverityLevelEnum rmLevel,boolean isNewGroup,IncidentContext context) {
        
    	// Recomputes the incident from every group relation linked to it. The level is the highest
    	// relation level, alertCount is the number of relations, and unresolvedAlertCount counts
    	// the non-OK ones. For example, relations at OK, OK and one non-OK level X give level X,
    	// alertCount 3 and unresolvedAlertCount 1.
    	Incident activeIncident = context.getActiveIncident();
    	
        Set<MessageGroupLevel> relations = context.getIncidentMessageGroupRelationMap(activeIncident.getId());
        // With no linked relations nothing changes, not even the counts, and null is returned.
        if(relations != null && relations.size()>0) {
        	SeverityLevelEnum level = SeverityLevelEnum.OK;
        	int alertCount = 0;
        	int unresolvedAlertCount = 0;
        	for (MessageGroupLevel relation : relations) {
        		SeverityLevelEnum messageGroupLevel = relation.getLevel();
        		if(messageGroupLevel.isHigherThan(level)) {
        			level = messageGroupLevel;
        		}
                if (!messageGroupLevel.equals(SeverityLevelEnum.OK)) {
                	unresolvedAlertCount++;
                }
                alertCount++;
			}
        	activeIncident.setUnresolvedAlertCount(unresolvedAlertCount);
			activeIncident.setAlertCount(alertCount);
        	//调整incident等级
        	if (SeverityLevelEnum.OK.equals(level)) {
        		//OK消息的变化需要更新resolvedTimestamp
        		//如果合并前Incident等级不为OK才需要改变，否则不变
        		if (!activeIncident.getLevel().equals(SeverityLevelEnum.OK)) {
        			// Closes only when the incident was not already OK. An incident that was
        			// already OK stays as it is and null is returned.
        			activeIncident.setLevel(level);
        			activeIncident.setStatus(IncidentStatusEnum.OK);
        			activeIncident.setProcessStatus(IncidentProcessStatusEnum.CLOSED);
        			activeIncident.setResolvedTimestamp(timestamp);
        			return IncidentLogProcessStatus.CLOSED;
        		}
        	} else {
        		// Reopening needs the incident to be OK, the aggregate to be non-OK, this
        		// message's own level to be non-OK, and either a newly linked group or a timestamp
        		// at or after resolvedTimestamp. With resolvedTimestamp 1000, a non-OK message at
        		// 900 from an already linked group leaves the incident OK and returns null.
        		if (activeIncident.getLevel().equals(SeverityLevelEnum.OK)) {
        			//判断是否是新消息组，如果是则reopen事件
        			//判断是否是最后消息之前的消息，但不在老消息组，则不更新lastOpenTimestamp，不更新等级
        			if ( (isNewGroup || timestamp >= activeIncident.getResolvedTimestamp()) && !rmLevel.equals(SeverityLevelEnum.OK)) {
        				activeIncident.setLevel(level);
        				activeIncident.setStatus(IncidentStatusEnum.UNRESOLVED);
        				activeIncident.setProcessStatus(IncidentProcessStatusEnum.PENDING);
        				// The reopen time is wall-clock time, and the work order id is cleared so
        				// the reopened incident starts without one.
        				activeIncident.setLastOpenTimestamp(System.currentTimeMillis());
        				activeIncident.setWorkOrderId("");
        				return IncidentLogProcessStatus.REOPENED;
        			}
        		} else {
    				// An open incident follows the aggregate level up or down without a log entry.
    				activeIncident.setLevel(level);
    			}
        	}
        }
        return null;
    }

    /**
     * Keeps the per-identity group and its level relation up to date. A group counts as known only
     * when both maps hold its identity.
     */
    private void updateMessageGroup(RawMessage rm,IncidentContext context) {
    	
    	Map<String, MessageGroup> messageGroups = context.getMessageGroups();
        Map<String, MessageGroupLevel> messageGroupRelationMap = context.getMessageGroupRelationMap();
    	
    	if(messageGroupRelationMap.containsKey(rm.getGroupIdentity())
    			&& messageGroups.containsKey(rm.getGroupIdentity())) {
    		MessageGroupLevel relation = messageGroupRelationMap.get(rm.getGroupIdentity());
    		 // 更新消息组信息
            MessageGroup messageGroup = messageGroups.get(rm.getGroupIdentity());
    		// The relation level changes only when the message's group timestamp is not older than
    		// the stored one. With 500 stored and 480 arriving, the level and timestamp stay, but
    		// the description, check name, ciIds, updated time and count below are still updated.
    		if(relation != null && (messageGroup == null
    				|| rm.getGroupLastDataTimestamp() >= messageGroup.getLastDataTimeStamp())) {
    			relation.setLevel(rm.getGroupLevel());
    		}
            if (messageGroup != null) {
                // 更新消息组最后一条数据时间
                if (rm.getGroupLastDataTimestamp() >= messageGroup.getLastDataTimeStamp()) {
                    messageGroup.setLastDataTimeStamp(rm.getGroupLastDataTimestamp());
                    // 消息组等级由OK变为非OK时需要更新最后打开时间
                    if (messageGroup.getLevel() == SeverityLevelEnum.OK && rm.getGroupLevel() != SeverityLevelEnum.OK) {
                        messageGroup.setLastOpenTimestamp(rm.getGroupLastDataTimestamp());
                    }
                    // 更新消息组等级
                    messageGroup.setLevel(rm.getGroupLevel());
                }
                // The description is replaced only when the event data carries one. Updated time
                // and check name are set whatever the timestamp order.
                if(rm.getRawEventdata().get("description")!=null) {
                	messageGroup.setDescription((String)rm.getRawEventdata().get("description"));
                }
                
                messageGroup.setUpdatedTime(rm.getTimeStamp());
                // 更新消息组名字
                messageGroup.setCheckName((String) rm.getRawEventdata().get("checkname"));
                // 更新消息组关联的ciIdList
                Set<String> ciIdList = messageGroup.getCiIdList();
                if (ciIdList == null) {
                    ciIdList = new HashSet<String>();
                }
                // Merges rather than replaces, so ciIds seen in earlier messages stay on the
                // group.
                ciIdList.addAll(rm.getCiIdList());
                messageGroup.setCiIdList(ciIdList);
                // 更新消息组消息数量
                long msgCount = messageGroup.getMsgCount();
                // Counts every message of the group, including out-of-order ones.
                msgCount++;
                messageGroup.setMsgCount(msgCount);
            }
    	}else {
    		//创建新消息组
    		MessageGroupLevel relation = new MessageGroupLevel(rm.getGroupIdentity(),rm.getGroupLevel(),rm.getGroupLastDataTimestamp());
    		
    		// Reached when either map lacks the identity; the new relation and group overwrite
    		// whatever the other map held. Both the last-data and last-open timestamps start at
    		// the message's group timestamp, and the count starts at 1.
    		messageGroupRelationMap.put(rm.getGroupIdentity(), relation);
    		
    		MessageGroup messageGroup = new MessageGroup();
            messageGroup.setId(rm.getGroupIdentity());
            messageGroup.setGroupIdentity(rm.getGroupIdentity());
            messageGroup.setGroup(rm.getGroup());
            messageGroup.setAppId(rm.getAppId());
            messageGroup.setLevel(rm.getGroupLevel());
            messageGroup.setLastDataTimeStamp(rm.getGroupLastDataTimestamp());
            messageGroup.setLastOpenTimestamp(rm.getGroupLastDataTimestamp());
            messageGroup.setCreatedTime(rm.getTimeStamp());
            messageGroup.setMsgCount(1L);
            messageGroup.setUpdatedTime(rm.getTimeStamp());
            // 设置消息组名字
            messageGroup.setCheckName((String) rm.getRawEventdata().get("checkname"));
            // 设置消息组关联的ciIdList
            Set<String> ciIdList = messageGroup.getCiIdList();
            if (ciIdList == null) {
                ciIdList = new HashSet<String>();
            }
            ciIdList.addAll(rm.getCiIdList());
            messageGroup.setCiIdList(ciIdList);
            
            if(rm.getRawEventdata().get("description")!=null) {
            	messageGroup.setDescription((String)rm.getRawEventdata().get("description"));
            }
            
            messageGroups.put(rm.getGroupIdentity(), messageGroup);
            
    	}
    	
    }
    
}
