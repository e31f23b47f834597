/*
 * Service layer for assignment logs and plans. Logs and plans are written straight through DAOs,
 * or a log is handed to a shared in-memory queue that BatchDataSaveVerticle later saves in
 * batches. Logs are paged back with a success count and a failure count for each send. Each row on
 * a page of N logs costs two extra count queries, so one page takes 2N+1 DAO calls. Status lists
 * turn each row's timestamp into a Date before returning, and the bean holds no state beyond its
 * injected DAOs.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.server.dao.AssignPlanDao;
import com.ixnodor.doem.artemis.server.dao.IncidentAssignLogDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentAssignStatusDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentLogDAO;
import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AssignLogService;
import com.ixnodor.doem.artemis.server.verticle.BatchDataSaveVerticle;
import com.ixnodor.doem.artemis.server.vo.AssignStatus;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class AssignLogServiceImpl implements AssignLogService {

    private static final Logger log = LoggerFactory.getLogger(AssignLogServiceImpl.class);

    @Autowired
    private IncidentAssignLogDAO incidentAssignLogDAO;
    @Autowired
    private AssignPlanDao assignPlanDao;
    @Autowired
    private IncidentAssignStatusDAO incidentAssignStatusDAO;
    @Autowired
    private IncidentLogDAO incidentLogDAO;

    @Override
    public void add(AssignLog assignLog) throws Exception {
        // The write happens at once, and any DAO exception reaches the caller, unlike
        // addAssignLog.
        incidentAssignLogDAO.addIncidentAssignLog(assignLog);
    }

    @Override
    public void addAssignLog(AssignLog assignLog) {
        try {
            // The log is queued for BatchDataSaveVerticle instead of being written now; offer
            // returns false instead of blocking when the queue will not accept the item, and that
            // result is only logged at debug level, so the caller is not told.
            boolean suc = BatchDataSaveVerticle.ASSIGN_LOG_QUEUE.offer(assignLog);
            log.debug("Offer assign log to queue, result:{}", suc);
        } catch (Exception e) {
            log.error("#%&assignlog_error#%&Offer to assign log to queue occured exception.", e);
        }
    }

    @Override
    public void addPlan(AssignPlan assignPlan) throws Exception {
        assignPlanDao.saveAssignPlan(assignPlan);
    }

    @Override
    public Page<AssignLog> list(String accountId, String status, String queryStr, int currentPage, int pageSize) throws Exception {
        Page<AssignLog> assignLogList = incidentAssignLogDAO.getIncidentAssignLogsByQueryStr(accountId, status, currentPage, pageSize, queryStr);
        List<AssignLog> list = assignLogList.getList();
        if (CollectionUtils.isNotEmpty(list)) {
            for (AssignLog assignLog : list) {
                // Page 1 with size 1 is asked for only to read the pagination total; the single
                // row returned is not used.
                Page<IncidentLog> successPage = incidentLogDAO.pageIncidentLogByStatus(accountId, assignLog.getSendId(), 1, 1, "success", "");
                Page<IncidentLog> failedPage = incidentLogDAO.pageIncidentLogByStatus(accountId, assignLog.getSendId(), 1, 1, "failed", "");
                // displayStatus ends up as {success:{number:s}, failed:{number:f},
                // send:{number:0}}; for example, 3 successes and 1 failure give success.number 3
                // and failed.number 1.
                HashMap<String, Map> map = Maps.newHashMap();
                HashMap<String, Object> sendMap = Maps.newHashMap() ;
                // The send count is fixed at 0 here rather than queried.
                sendMap.put("number",0);
                HashMap<String, Object> succeMap = Maps.newHashMap() ;
                succeMap.put("number",successPage.getPagination().getTotalCount());
                HashMap<String, Object> failMap = Maps.newHashMap() ;
                failMap.put("number",failedPage.getPagination().getTotalCount());
                map.put("success",succeMap);
                map.put("failed",failMap);

                map.put("send",sendMap);
                assignLog.setDisplayStatus(map);
            }
        }
        return assignLogList;
    }

    @Override
    public Page<IncidentLog> listStatus(String accountId, String sendId, String status, int currentPage, int pageSize, String queryUser) throws Exception {
        Page<IncidentLog> incidentLogPage = incidentLogDAO.pageIncidentLogByStatus(accountId, sendId, currentPage, pageSize, status, queryUser);
        List<IncidentLog> list = incidentLogPage.getList();
        if (CollectionUtils.isNotEmpty(list)) {
            for (IncidentLog incidentLog : list) {
                // getTimestamp is read as epoch milliseconds, so 0 becomes 1970-01-01T00:00Z.
                incidentLog.setCreatetime( new Date(incidentLog.getTimestamp()));
            }
        }
        return incidentLogPage;
    }

    @Override
    public void updateAssignStatus(List<AssignStatus> assignStatusList) throws Exception {
        // The whole list is serialized to JSON for this log line before saving, so large batches
        // make large log entries.
        log.info("#%&assignlog_info#%&batchSaveAssignStatus, assignStatusList:{}", JSON.toJSONString(assignStatusList));
        incidentAssignStatusDAO.batchSaveAssignStatus(assignStatusList);
    }
}
