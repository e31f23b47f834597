/*
 * Holds per-batch state for choosing incident handlers. Assign rules are fetched from
 * IAssignService once per account and merge rule and then memoised, and one
 * AssignedIncidentContext is kept per account and incident. Both lookups build their key by
 * joining the parts with '@' and lock on an interned string. commit gathers the handler map of
 * each incident context into one putAll on the incident-handler cache. It then removes the
 * '<account>@<incident>@all' entry for each incident whose handler map is not empty.
 */
package com.ixnodor.doem.artemis.server.bucketcontext;

import com.ixnodor.doem.artemis.assign.IAssignService;
import com.ixnodor.doem.artemis.bucket.BucketMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.context.AssignedIncidentContext;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收merge result、incident，按分派规则确定事件处理人
 */
public class IncidentAssignContext extends Context {
	private static final Logger log = LoggerFactory.getLogger(IncidentAssignContext.class);

	private IAssignService assignService;
	private Map<String, AssignedIncidentContext> incidentContextMap = Maps.newHashMap();
	/**
	 * Memoised assign rules keyed by '<accountId>@<mergeRuleId>'. A failed lookup stores nothing,
	 * so a later call tries again.
	 */
	private Map<String, List<AssignRule>> mergeRuleToAssignRuleMap = Maps.newHashMap();

	public IncidentAssignContext(IAssignService assignService, List<BucketMessage<? extends Object>> messages) {
		this.assignService = assignService;
	}

	public List<AssignRule> getAssignRuleList(String accountId, String mergeRuleId) {
		String key = buildKey(accountId, mergeRuleId);
		List<AssignRule> assignRuleList = mergeRuleToAssignRuleMap.get(key);
		if (assignRuleList == null) {
			// Locks on the interned merge rule id, so callers for the same merge rule share one
			// monitor even across different accounts.
			String lock = mergeRuleId.intern();
			synchronized (lock) {
				assignRuleList = mergeRuleToAssignRuleMap.get(key);
				if (assignRuleList == null) {
					try {
						assignRuleList = assignService.getAssignRuleList(accountId, mergeRuleId);
						mergeRuleToAssignRuleMap.put(key, assignRuleList);
					} catch (Exception e) {
						// After a failure the method returns null and the key stays absent from
						// the map.
						log.error("#%&assign_error#%&Get Assign rule List by merge rule id failed.", e);
					}
				}
			}
		}
		return assignRuleList;
	}

	/**
	 * Joins the items with '@'. Each item gets a trailing '@', and the last one is cut off, so
	 * ("a1", "r9") gives "a1@r9".
	 */
	private String buildKey(String... keyItems) {
		StringBuilder sBuilder = new StringBuilder("");
		for (String item : keyItems) {
			sBuilder.append(item).append("@");
		}
		String key = sBuilder.substring(0, sBuilder.length() - "@".length());
		return key;
	}

	public AssignedIncidentContext getAssignedIncidentContext(String accountId, String incidentId) {
		String key = buildKey(accountId, incidentId);
		if (!incidentContextMap.containsKey(key)) {
			// The interned key gives one monitor for each account and incident pair.
			String lock = key.intern();
			synchronized (lock) {
				if (!incidentContextMap.containsKey(key)) {
					AssignedIncidentContext assignedIncidentContext = new AssignedIncidentContext(accountId, incidentId);
					incidentContextMap.put(key, assignedIncidentContext);
				}
			}
		}
		return incidentContextMap.get(key);
	}

	@Override
	public void commit() {
		log.debug("Commit incident assign context!");
		// Nothing is written when no incident context was requested in this batch.
		if (incidentContextMap == null || incidentContextMap.size() == 0) {
			return;
		}
		Map<String, List<AlertGroupUserOfIncident>> allIncidentHandlers = Maps.newHashMap();
		Set<String> removedKeyOfhandlerCache = Sets.newHashSet();
		for (AssignedIncidentContext context : incidentContextMap.values()) {
			String accountId = context.getAccountId();
			String incidentId = context.getIncidentId();
			Map<String, List<AlertGroupUserOfIncident>> incidentHandlers = context
					.getIncidentHandlers();
			// Handler maps from all incidents are merged into one map. On an equal key, a context
			// visited later replaces the earlier value.
			allIncidentHandlers.putAll(incidentHandlers);
			if (incidentHandlers.size() > 0) {
				// Only incidents that produced handlers in this batch get their '@all' entry
				// removed. This removal runs after the new entries are put.
				String removeKey = accountId + "@" + incidentId + "@all";
				removedKeyOfhandlerCache.add(removeKey);
			}
		}
		EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().putAll(allIncidentHandlers);
		EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().removeAll(removedKeyOfhandlerCache);
	}

}
