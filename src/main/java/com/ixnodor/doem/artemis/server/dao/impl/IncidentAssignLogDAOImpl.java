package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.IncidentAssignLogDAO;
import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * Assign logs (one per send, id = sendId) in the ASSIGN_LOG index. The per-receiver
 * assign_status children of the same index carry no accountId, so account-scoped reads skip them.
 */
@Repository
@Primary
public class IncidentAssignLogDAOImpl extends RestBaseDAOImpl<AssignLog> implements IncidentAssignLogDAO {

    private static final String INDEX = ESIndex.ASSIGN_LOG.getIndexName();
    private static final String TYPE = ESIndex.ASSIGN_LOG.getType();

    @Autowired
    public IncidentAssignLogDAOImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    /**
     * Called as (accountId, status, currentPage, pageSize, queryStr): status must be equal and
     * queryStr matches the incident name anywhere, each skipped when blank. Newest first.
     */
    @Override
    public Page<AssignLog> getIncidentAssignLogsByQueryStr(String accountId, String status, int currentPage, int pageSize, String queryStr) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        if (StringUtils.isNotBlank(status)) {
            match.add(new QueryCondition("status", status, "must", "term", true));
        }
        if (StringUtils.isNotBlank(queryStr)) {
            match.add(new QueryCondition("incidentName", QueryParser.escape(queryStr), "must", "wildcard", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put("createdTime", false);
        Page<AssignLog> page = new Page<>(currentPage, pageSize);
        page.setList(search(INDEX, TYPE, match, sort, (currentPage - 1) * pageSize, pageSize), count(INDEX, TYPE, match));
        return page;
    }

    @Override
    public void addIncidentAssignLog(AssignLog assignLog) throws Exception {
        save(INDEX, TYPE, assignLog);
    }

    @Override
    public void saveIncidentAssignLog(List<AssignLog> assignLogs) throws Exception {
        batchSaveAsync(INDEX, TYPE, assignLogs);
    }

    /**
     * Called as (sendId, eventId) by the delivery callbacks: the log of that send for that
     * incident, or null.
     */
    @Override
    public AssignLog getAssignLogById(String sendId, String incidentId) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("sendId", sendId, "must", "term", true));
        match.add(new QueryCondition("incidentId", incidentId, "must", "term", true));
        return getByConditions(INDEX, TYPE, match, AssignLog.class);
    }

    @Override
    public void updateAssignStatus(String id, String status) throws Exception {
        JSONObject update = new JSONObject();
        update.put("doc", Collections.singletonMap("status", status));
        update(INDEX, TYPE, id, update.toJSONString());
    }
}
