/*
 * Fetches the single incident CI attribute relation for an account and adds new relations.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.IncidentCiAttributeRelation;

public interface IncidentCiAttributeRelationDao {

    IncidentCiAttributeRelation getIncidentCiAttributeRelation(String accountId) throws Exception;

    boolean addIncidentCiAttributeRelation(IncidentCiAttributeRelation incidentCiAttributeRelation) throws Exception;
}
