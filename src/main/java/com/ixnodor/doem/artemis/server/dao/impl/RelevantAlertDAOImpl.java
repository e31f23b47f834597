package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.RelevantAlertDAO;
import com.ixnodor.doem.artemis.server.po.RelevantAlert;
import com.ixnodor.doem.artemis.server.po.RelevantResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * @see RelevantAlertDAO
 */
@Repository
@Primary
public class RelevantAlertDAOImpl extends RestBaseDAOImpl<RelevantResult> implements RelevantAlertDAO {

    @Autowired
    public RelevantAlertDAOImpl(EsQueryCreator queryCreator) {
        // Constructor injection assigns the inherited queryCreator field.
        this.queryCreator = queryCreator;
    }

    /**
     * Always returns null, so callers must handle a null map.
     */
    @Override
    public Map<String, RelevantAlert> getRelevantAlertMap() throws Exception {
        return null;
    }
}
