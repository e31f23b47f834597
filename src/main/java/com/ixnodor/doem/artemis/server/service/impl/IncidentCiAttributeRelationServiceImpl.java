/*
 * Reads and adds incident–CI attribute relations through the DAO. A lookup derives the relation's
 * key from the incident id and the CI id.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import cn.hutool.core.util.StrUtil;

import com.ixnodor.doem.artemis.server.dao.IncidentCiAttributeRelationDao;
import com.ixnodor.doem.artemis.server.po.IncidentCiAttributeRelation;
import com.ixnodor.doem.artemis.server.service.IncidentCiAttributeRelationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IncidentCiAttributeRelationServiceImpl implements IncidentCiAttributeRelationService {
    @Autowired
    private IncidentCiAttributeRelationDao incidentCiAttributeRelationDao;

    @Override
    public IncidentCiAttributeRelation getIncidentCiAttributeRelation(String incidentId, String ciId) throws Exception {
        // The key is the two ids joined by a hyphen, so incident "i1" and CI "c9" give the key
        // "i1-c9".
        String id = StrUtil.join("-",incidentId,ciId);
        return  incidentCiAttributeRelationDao.getIncidentCiAttributeRelation(id);
    }

    @Override
    public boolean addIncidentCiAttributeRelation(IncidentCiAttributeRelation incidentCiAttributeRelation) throws Exception {
        return  incidentCiAttributeRelationDao.addIncidentCiAttributeRelation(incidentCiAttributeRelation);
    }
}
