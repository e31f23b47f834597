/*
 * Declares storage of relations between incidents and message groups: listing by send id, two
 * paged listings for an account, and adding one relation. The two paged methods take the same
 * arguments and declare no checked exception.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.Page;

import java.util.List;

public interface IncidentMessageGroupRelationDAO {

    List<IncidentMessageGroupRelation> getIncidentMessageGroupRelations(String sendId) throws Exception;

    Page<IncidentMessageGroupRelation> pageIncidentMessageGroupRelationsByIncidentId(String accountId, int pageNo, int pageSize);

    Page<IncidentMessageGroupRelation> pageIncidentMessageGroupRelation(String accountId, int pageNo, int pageSize);

    boolean addIncidentMessageGroupRelation(IncidentMessageGroupRelation incidentMessageGroupRelation) throws Exception;
}
