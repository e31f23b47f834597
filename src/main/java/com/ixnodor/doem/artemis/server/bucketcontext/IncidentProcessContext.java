/*
 * Prepares and commits incident processing for one batch of bucket messages. The constructor scans
 * the IncidentProcessBaseModel messages in the batch and bulk-reads several things: the stored
 * incident per account-and-identity key; the message-group levels of the incidents it finds; the
 * incident-to-group relations for the group identities in the batch; the merge rules named by raw
 * messages; and the incidents of auto-invalid models, looked up by name identity through
 * IncidentService. getContext then lazily builds one IncidentContext per account and incident
 * identity from those maps. commit has every context fill shared record maps, writes each
 * non-empty map to its cache, optionally sends assigns, and finally logs each incident.
 */
package com.ixnodor.doem.artemis.server.bucketcontext;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAutoInvalidProcessModel;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentProcessBaseModel;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageModel;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.integration.ElasticsearchService;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.NullIncident;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.impl.EsSaveCacheServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 接收merge result、incident处理
 */
public class IncidentProcessContext extends Context {
	private static final Logger									log					= LoggerFactory
			.getLogger(IncidentProcessContext.class);
	/**
	 * Keyed by '<accountId>@<incidentIdentity>'. getContext fills it lazily, and commit and
	 * getIncidentContextMap read it.
	 */
	private Map<String, IncidentContext>				contextMap = new TreeMap<>();
	private EsSaveCacheService esSaveCacheService;
	private IncidentService incidentService;
	@Autowired
	private IncidentDAO incidentDAO;
	protected ElasticsearchService			elasticsearchService	= ElasticsearchService.getInstance();
	private IncidentLogService incidentLogService;
	//检索到的关联告警事件
	private Map<String, Incident> activeIncidents = new HashMap<>();
	/*之前已存储过的Incident下所关联的所有MessageGroup*/
	private Map<String, Map<String, MessageGroupLevel>> activeMessageGroupRelationMap = new HashMap<>();
	/**
	 * key:incidentId
	 */
	private Map<String, Map<String, MessageGroup>> activeMessageGroups = new HashMap<>();
	/**
	 * Merge rules by id, loaded once per batch. The same map is handed to every IncidentContext
	 * this batch creates.
	 */
	private Map<String, MergeRule>								mergeRuleInCache = new HashMap<>();

	/*自动失效的Incident，key:nameIdentity*/
	private Map<String, Map<String, Incident>> autoInvalidIncidents = new HashMap<>();

	public IncidentProcessContext(EsSaveCacheService esSaveCacheService, IncidentService incidentService,
								  IncidentLogService incidentLogService, List<BucketMessage<? extends Object>> messages) {
		this.esSaveCacheService = esSaveCacheService;
		this.incidentService = incidentService;
		this.incidentLogService = incidentLogService;
		load(messages);
	}
	
	private void load(List<BucketMessage<? extends Object>> messages) {
		if(messages != null && messages.size() > 0) {
			// Maps the generateKey form of account id and message identity to the group identities
			// seen for it. Every incident-process model gets a key here, even one that brings no
			// raw message.
			Map<String, Set<String>> identityMessageGroups = new HashMap<>();
			Set<String> mergeRuleIds = new HashSet<>();
			Set<String> autoInvalidNameIdentitys = new HashSet<>();
			for(BucketMessage<?> bm : messages) {
				if(bm.getModel() instanceof IncidentProcessBaseModel) {
					IncidentProcessBaseModel ipbm = (IncidentProcessBaseModel)bm.getModel();
					String key = EsSaveCacheServiceImpl.generateKey(ipbm.getAccountId(),bm.getIdentity());
					Set<String> groupIdentitys = identityMessageGroups.get(key);
					if(groupIdentitys == null) {
						groupIdentitys = new HashSet<>();
						identityMessageGroups.put(key, groupIdentitys);
					}
					
					if(bm.getModel() instanceof RawMessageModel) {
						RawMessageModel rmm = (RawMessageModel)bm.getModel();
						String groupIdentity = rmm.getGroupIdentity();
						groupIdentitys.add(groupIdentity);
						
					    // The merge rule result is looked up under this message's identity. Only a
					    // result present for that identity adds its merge rule id.
					    MergeRuleResult mrr = (MergeRuleResult) rmm.getMergeRuleResults().get(bm.getIdentity());
					    if(mrr != null) {
					    	mergeRuleIds.add(mrr.getMergeRule().getId());
					    }
					}
					// An auto-invalid model adds its identity for the name-identity lookup. That
					// identity has also been given an entry in identityMessageGroups above.
					if(bm.getModel() instanceof IncidentAutoInvalidProcessModel) {
						autoInvalidNameIdentitys.add(bm.getIdentity());
					}
				}
				
			}
			// The incident lookup uses every key, including keys that have no group identities.
			activeIncidents = getActiveIncident(identityMessageGroups.keySet());
			Set<String> activeIncidentIds = new HashSet<>();
			// The result may hold null or NullIncident values. Those are skipped, so the relation
			// lookup below uses only the ids of real incidents.
			if(activeIncidents != null && activeIncidents.size() > 0)
				for(Incident activeIncident : activeIncidents.values()) {
					//过滤NullIncident
					if(activeIncident != null && !((Object) activeIncident instanceof NullIncident)) {
						activeIncidentIds.add(activeIncident.getId());
					}
				}
			activeMessageGroupRelationMap = getActiveRelationMaps(activeIncidentIds);
			// This must run after activeIncidents is set, because the relation ids are derived
			// from the ids of the incidents found.
			activeMessageGroups = getActiveMessageGroups(activeIncidents,identityMessageGroups);
			mergeRuleInCache = getMergeRules(mergeRuleIds);
			autoInvalidIncidents = getAutoInvalidIncidents(autoInvalidNameIdentitys);
		}
	}
	
	/**
	 * key:incidentId
	 */
	private Map<String, Map<String, MessageGroup>> getActiveMessageGroups(Map<String, Incident> activeIncidents,
			Map<String, Set<String>> identityMessageGroups) {
		Map<String, Map<String, MessageGroup>> result = new HashMap<>();
		if(identityMessageGroups != null && identityMessageGroups.size() > 0) {
			Set<String> relationIds = new HashSet<>();
			for(String key : identityMessageGroups.keySet()) {
				Incident incident = activeIncidents.get(key);
				if(incident != null) {
					Set<String> groupIdentitys = identityMessageGroups.get(key);
					// A relation id is the incident id directly followed by a group identity, with
					// no separator. For example, incident 'i7' and group 'g2' give 'i7g2'. Keys
					// without a stored incident add no ids.
					relationIds.addAll(groupIdentitys.stream().map(s->incident.getId() + s).collect(Collectors.toSet()));
				}
			}
			
			Map<String, IncidentMessageGroupRelation> incidentMessageGroupRelationMap = 
					esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE, relationIds);
			// The result is regrouped by each relation's own incidentId and then by the identity
			// of its message group, so a later relation for the same pair replaces an earlier one.
			if(incidentMessageGroupRelationMap != null && incidentMessageGroupRelationMap.size() > 0) {
				for(IncidentMessageGroupRelation relation : incidentMessageGroupRelationMap.values()) {
					String incidentId = relation.getIncidentId();
					MessageGroup messageGroup = relation.getMessageGroup();
					String groupIdentity = messageGroup.getGroupIdentity();
					Map<String, MessageGroup> messageGroupMap = result.get(incidentId);
					if(messageGroupMap == null) {
						messageGroupMap = new HashMap<>();
						result.put(incidentId, messageGroupMap);
					}
					messageGroupMap.put(groupIdentity, messageGroup);
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取Incident
	 * @param keys
	 */
	private Map<String, Incident> getActiveIncident(Set<String> keys) {
		// A null or empty key set skips the cache read and yields an empty map.
		if (keys != null && keys.size() > 0) {
			Map<String, Incident> incidentMap = esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE,
					keys);
			return incidentMap;
		}
		return new HashMap<>();
	}
	
	/**
	 * 获取Incident下的所有messageGroup
	 * @param activeIncidentIds
	 */
	private Map<String, Map<String, MessageGroupLevel>> getActiveRelationMaps(Set<String> activeIncidentIds) {
		if(activeIncidentIds != null && activeIncidentIds.size() > 0) {
			Map<String, Map<String, MessageGroupLevel>> messageGroups = 
					esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE, activeIncidentIds);
			// A null or empty cache result is replaced by a new empty map, so this method never
			// returns null.
			if(MapUtils.isNotEmpty(messageGroups)) {
				return messageGroups;
			}
		}
		return new HashMap<>();
	}
	
	/**
	 * 获取自动失效的Incident
	 * @param nameIdentitys
	 * @return key:nameIdentity
	 */
	private Map<String, Map<String, Incident>> getAutoInvalidIncidents(Set<String> nameIdentitys) {
		Map<String, Map<String, Incident>> result = new HashMap<>();
		if(nameIdentitys != null && nameIdentitys.size() > 0) {
			// The returned incidents are regrouped by their own name identity and then by id, so
			// one name identity can hold several incidents.
			Map<String, Incident> map = incidentService.listIncidentByIdentity(new ArrayList(nameIdentitys));
			if(map != null && map.size() > 0) {
				for(Incident incident: map.values()) {
					String nameIdentity = incident.getNameIdentity();
					Map<String, Incident> identityIncidents = result.get(nameIdentity);
					if(identityIncidents == null) {
						identityIncidents = new HashMap<>();
						result.put(nameIdentity, identityIncidents);
					}
					identityIncidents.put(incident.getId(), incident);
				}
			}
		}
		return result;
	}
	/**
	 * 获取合并规则
	 * @param mergeRuleIds
	 */
	private Map<String, MergeRule> getMergeRules(Set<String> mergeRuleIds) {
		// A null or empty id set skips the cache read and yields an empty map.
		if(mergeRuleIds != null && mergeRuleIds.size() > 0) {
			Map<String, MergeRule> mergeRules = esSaveCacheService.getAll(EsSaveCacheEnum.MERGE_RULE_CACHE, mergeRuleIds);
			return mergeRules;
		}
		return new HashMap<>();
	}

	/**
	 * Returns the live map, so changes made through it affect what commit writes.
	 */
	public Map<String, IncidentContext> getIncidentContextMap() {
		return contextMap;
	}
	
	public IncidentContext getContext(String accountId, String incidentIdentity) {
		// contextMap uses '<accountId>@<incidentIdentity>', while the lookup in activeIncidents
		// below uses the generateKey form built from the same two values.
		if (contextMap.get(accountId + "@" + incidentIdentity) == null) {
			// Double-checked creation under the context's own monitor stops two threads from
			// building two contexts for the same key.
			synchronized (this) {
				IncidentContext incidentContext = contextMap.get(accountId + "@" + incidentIdentity);
				if (incidentContext == null) {
					String key = EsSaveCacheServiceImpl.generateKey(accountId,incidentIdentity);
					Incident activeIncident = activeIncidents.get(key);
					// Empty defaults, used when nothing was loaded for this incident or identity.
					Map<String, MessageGroup> activeMessageGroup = new HashMap<>();
					Map<String, MessageGroupLevel> activeMessageGroupRelationMap = new HashMap<>();
					Map<String, Incident> autoInvalidIncidents = new HashMap<>();
					// A NullIncident is treated as no incident, so the context starts without an
					// active incident and without its stored groups.
					if(activeIncident != null && (Object) activeIncident instanceof NullIncident) {
						activeIncident = null;
					}
					if(activeIncident != null) {
						if(this.activeMessageGroupRelationMap.containsKey(activeIncident.getId()) ) {
							activeMessageGroupRelationMap = this.activeMessageGroupRelationMap.get(activeIncident.getId());
						}
						if(activeMessageGroups.containsKey(activeIncident.getId()) ) {
							activeMessageGroup = activeMessageGroups.get(activeIncident.getId());
						}
					}
					// Auto-invalid incidents are matched by incident identity alone, without the
					// account id, because load collected them by message identity only.
					if(this.autoInvalidIncidents.containsKey(incidentIdentity)) {
						autoInvalidIncidents = this.autoInvalidIncidents.get(incidentIdentity);
					}
					IncidentContext context = new IncidentContext(incidentService, incidentLogService,
							accountId, incidentIdentity,activeIncident, activeMessageGroupRelationMap, activeMessageGroup, mergeRuleInCache, autoInvalidIncidents);
					contextMap.put(accountId + "@" + incidentIdentity, context);
				}
			}
		}
		return contextMap.get(accountId + "@" + incidentIdentity);
	}

	@Override
	public void commit() {
		// With no contexts there is nothing to write, send or log.
		if (contextMap == null || contextMap.size() == 0) {
			return;
		}
		// Four shared maps that every context fills. Each map is written with one putAll and
		// skipped when empty.
		Map<String, Incident> incidentRecords = new TreeMap<>();
		Map<String, Incident> incidentIdentityRecords = new TreeMap<>();
		Map<String, Map<String, MessageGroupLevel>> incidentMessageGroupRelationMap = new TreeMap<>();
		Map<String, IncidentMessageGroupRelation> messageGroupRelations = new TreeMap<>();
		for (IncidentContext context : contextMap.values()) {
			// Each context adds its own records to the shared maps, visiting contexts in the
			// sorted order of their keys.
			context.fillCommitRecords(incidentRecords,incidentIdentityRecords,incidentMessageGroupRelationMap,messageGroupRelations);
		}
		if (incidentRecords != null && incidentRecords.size() >0) {
			EsSaveCacheEnum.INCIDENT_CACHE.getIgniteCache().putAll(incidentRecords);
		}
		if(incidentIdentityRecords !=null && incidentIdentityRecords.size()>0) {
			EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE.getIgniteCache().putAll(incidentIdentityRecords);
		}
		if(messageGroupRelations !=null && messageGroupRelations.size()>0) {
			EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE.getIgniteCache().putAll(messageGroupRelations);
		}
		if(incidentMessageGroupRelationMap !=null && incidentMessageGroupRelationMap.size()>0) {
			EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().putAll(incidentMessageGroupRelationMap);
		}
		// Assign sending is on unless the incidentAssigns setting is false, and it runs only after
		// all the cache writes above.
		if (CommonConfigUtils.getConf().getBoolean("incidentAssigns", true)) {
			for (IncidentContext context : contextMap.values()) {
				context.sendIncidentAssigns();
			}
		}
		for (IncidentContext context : contextMap.values()) {
			// Each log call is wrapped separately, so a failure is logged and the remaining
			// contexts still log.
			try {
				context.logIncident();
			} catch(Exception e){
				log.error("log incident error : {}", ExceptionUtils.getStackTrace(e));
			}
		}
	}

}
