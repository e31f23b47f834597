/*
 * Reads every stored result from the RELEVANT_ALERT index and re-keys it into a map of
 * RelevantAlert objects. For each result, only its confidences are copied into a new RelevantAlert
 * stored under the result's id; no other field is carried over. This class only reads.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.RelevantAlertDAO;
import com.ixnodor.doem.artemis.server.po.RelevantAlert;
import com.ixnodor.doem.artemis.server.po.RelevantResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
        this.queryCreator = queryCreator;
    }

    /**
     * The results the related-alert job (RelevantJob) stored in ES RELEVANT_ALERT, keyed by the
     * alert's group identity (up to the index's result window).
     */
    @Override
    public Map<String, RelevantAlert> getRelevantAlertMap() throws Exception {
        Map<String, RelevantAlert> map = new HashMap<>();
        // The empty condition list and empty sort map apply no filter and no ordering. If two
        // results share an id, HashMap.put keeps the later one.
        for (RelevantResult result : search(ESIndex.RELEVANT_ALERT.getIndexName(), ESIndex.RELEVANT_ALERT.getType(),
                new ArrayList<>(), new LinkedHashMap<>(), 0, 0)) {
            RelevantAlert relevantAlert = new RelevantAlert();
            relevantAlert.setConfidences(result.getConfidences());
            map.put(result.getId(), relevantAlert);
        }
        return map;
    }
}
