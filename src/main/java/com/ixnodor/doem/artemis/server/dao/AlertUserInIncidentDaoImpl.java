/*
 * Implements the incident user store on top of the generic REST DAO, reading and writing
 * AlertGroupUserOfIncident records in the Elasticsearch index and type configured for incidents.
 * Each method builds a list of must conditions, so a record has to satisfy all of them, and passes
 * that list to the inherited deleteByConditions or search. Single values use term matching, while
 * id lists use terms, which matches a record whose field equals any listed value. Every condition
 * list is scoped by accountId, and only the delete by record id skips that scope.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.impl.RestBaseDAOImpl;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Primary
@Repository
public class AlertUserInIncidentDaoImpl extends RestBaseDAOImpl<AlertGroupUserOfIncident> implements AlertUserInIncidentDao {

	/**
	 * These public constants are taken from ESIndex.INCIDENT, and every call in this class uses
	 * this index and type pair.
	 */
	public static final String index = ESIndex.INCIDENT.getIndexName();
	public static final String type = ESIndex.INCIDENT.getType();

	@Autowired
	public AlertUserInIncidentDaoImpl(EsQueryCreator queryCreator) {
		// Stores the injected EsQueryCreator in the queryCreator field inherited from the base
		// class, since it is not declared here.
		this.queryCreator = queryCreator;
	}


	@Override
	public boolean deleteAlertUser(String id) throws Exception {
		// Deletes by document id only, with no account or incident check.
		return delete(index,type,id);
	}

	@Override
	public boolean deleteAlertUserByAssignRuleId(String accountId, String incidentId, String assignRuleId) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("incidentId",incidentId,"must","term",true);
		conditionList.add(condition2);
		QueryCondition condition3 = new QueryCondition("assignRuleId",assignRuleId,"must","term",true);
		conditionList.add(condition3);
		// All three conditions must match. With accountId a1, incidentId i1 and assignRuleId r1, a
		// record for a1, i1 and rule r2 is left in place.
		return deleteByConditions(index,type,conditionList);
	}

	@Override
	public boolean deleteAlertUserByAlertGroupIds(String accountId, String incidentId, List<String> alertGroupIds) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("incidentId",incidentId,"must","term",true);
		conditionList.add(condition2);
		// Using terms with the list means a record whose alertGroupId equals any one of
		// alertGroupIds is removed, as long as its account and incident also match.
		QueryCondition condition3 = new QueryCondition("alertGroupId",alertGroupIds,"must","terms",true);
		conditionList.add(condition3);
		return deleteByConditions(index,type,conditionList);
	}



	@Override
	public boolean deleteAlertUserByUserId(String accountId, String incidentId, String userId) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("incidentId",incidentId,"must","term",true);
		conditionList.add(condition2);
		QueryCondition condition3 = new QueryCondition("userId",userId,"must","term",true);
		conditionList.add(condition3);
		// Removes every record of that user in the incident, whatever assign rule or alert group
		// the record carries.
		return deleteByConditions(index,type,conditionList);
	}

	@Override
	public List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAssignRuleId(String accountId, String assignRuleId) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("assignRuleId",assignRuleId,"must","term",true);
		conditionList.add(condition2);
		// The search is not limited to one incident, so matches for the rule across all of the
		// account's incidents are returned. Every search in this class passes the empty
		// LinkedHashMap and the fixed values 0 and 1000 unchanged.
		return search(index,type,conditionList,Maps.newLinkedHashMap(),0,1000);
	}
	@Override
	public List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAlertGroupId(String accountId, String alertGroupId) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("alertGroupId",alertGroupId,"must","term",true);
		conditionList.add(condition2);
		return search(index,type,conditionList,Maps.newLinkedHashMap(),0,1000);
	}



	@Override
	public List<AlertGroupUserOfIncident> getAlertGropuUserOfIncidentByIncidentIds(String accountId, List<String> incidentIds) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("incidentId",incidentIds,"must","terms",true);
		conditionList.add(condition2);
		// Only this lookup adds a condition that type equals user, so records of other types under
		// the same incidents are excluded.
		QueryCondition condition3 = new QueryCondition("type","user","must","term",true);
		conditionList.add(condition3);
		return search(index,type,conditionList,Maps.newLinkedHashMap(),0,1000);
	}


	@Override
	public List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAlertGroupIds(String accountId, List<String> alertGroupIds) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("alertGroupId",alertGroupIds,"must","terms",true);
		conditionList.add(condition2);
		return search(index,type,conditionList,Maps.newLinkedHashMap(),0,1000);
	}

	@Override
	public List<AlertGroupUserOfIncident> getAlertUserInIncidentByAssignRuleId(String accountId, String incidentId, String assignRuleId) throws Exception {
		List<QueryCondition> conditionList = Lists.newArrayList();
		QueryCondition condition1 = new QueryCondition("accountId",accountId,"must","term",true);
		conditionList.add(condition1);
		QueryCondition condition2 = new QueryCondition("incidentId",incidentId,"must","term",true);
		conditionList.add(condition2);
		QueryCondition condition3 = new QueryCondition("assignRuleId",assignRuleId,"must","term",true);
		conditionList.add(condition3);
		// Uses the same three conditions as deleteAlertUserByAssignRuleId, so it matches the
		// records that delete targets.
		return search(index,type,conditionList,Maps.newLinkedHashMap(),0,1000);
	}

}
