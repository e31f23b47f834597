/*
 * Declares removal and lookup of the user records attached to incidents. Deletions are scoped to
 * an incident within an account and narrowed by assign rule, alert group ids or user id, or they
 * target a single record id. Lookups return AlertGroupUserOfIncident lists by assign rule, by one
 * or more alert groups, by incident ids, or by an incident plus an assign rule, each within one
 * account.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;

import java.util.List;

public interface AlertUserInIncidentDao {

    boolean deleteAlertUser(String id) throws Exception;

    boolean deleteAlertUserByAssignRuleId(String accountId, String incidentId, String assignRuleId) throws Exception;

    boolean deleteAlertUserByAlertGroupIds(String accountId, String incidentId, List<String> alertGroupId) throws Exception;

    boolean deleteAlertUserByUserId(String accountId, String incidentId, String userId) throws Exception;

    List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAssignRuleId(String accountId, String assignRuleId) throws Exception;

    List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAlertGroupId(String accountId, String alertGroupId) throws Exception;

    List<AlertGroupUserOfIncident> getAlertGropuUserOfIncidentByIncidentIds(String accountId,List<String> incidentIds) throws Exception;

    List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAlertGroupIds(String accountId,List<String> alertGroupIds) throws Exception;

    List<AlertGroupUserOfIncident> getAlertUserInIncidentByAssignRuleId(String accountId, String incidentId, String assignRuleId) throws Exception;

}
