/*
 * Handles notification delivery callbacks as a Dubbo service. It finds the stored assign log by
 * the callback's send id and event id, works out a new status from the per-channel results, and
 * merges those results into the log's stored JSON text. The log is then written back through the
 * DAO. A missing log yields a failed response with code 100001; otherwise the response is success
 * with code 100000.
 */
package com.ixnodor.doem.artemis.server.dubbo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixnodor.doem.artemis.server.dao.IncidentAssignLogDAO;
import com.ixnodor.doem.artemis.server.dubbo.service.AssignLogDubboService;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinCallBack;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinResponse;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinResult;
import com.ixnodor.doem.artemis.server.po.AssignLog;


import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@DubboService
public class AssignLogDubboServiceImpl implements AssignLogDubboService {
    @Autowired
    private IncidentAssignLogDAO incidentAssignLogDAO;

    @Override
    public LanXinResponse dealCallBackResult(LanXinCallBack lanXinCallBack) throws Exception {
        LanXinResponse response = null;
        String sendId = lanXinCallBack.getSendId();
        String eventId = lanXinCallBack.getEventId();
        AssignLog assignLog = incidentAssignLogDAO.getAssignLogById(sendId, eventId);
        if (assignLog != null) {
            // A log still in the "send" state is first marked failed, and it only becomes success
            // below if some channel reports success, so an empty result list leaves it failed.
            if ("send".equalsIgnoreCase(assignLog.getStatus())){
                assignLog.setStatus("failed");
            }
            ArrayList<LanXinResult> result = lanXinCallBack.getResult();
            if (CollectionUtils.isNotEmpty(result)){
                //若有一个通道推送是成功的，则set success
                Boolean status = result.stream().anyMatch(s -> {
                    // Blank statuses never count, and the comparison ignores case, so a single
                    // channel reporting "SUCCESS" is enough.
                    return Strings.isNotBlank(s.getStatus()) && "success".equalsIgnoreCase(String.valueOf(s.getStatus()));
                });
                if (status){
                    assignLog.setStatus("success");
                }
            }

            if(Strings.isBlank(assignLog.getNoticeResult())){
                assignLog.setNoticeResult(JSON.toJSONString(result));
            }else {
                // The stored text is parsed back into LanXinResult entries.
                List<LanXinResult> lanXinResults = JSONArray.parseArray(assignLog.getNoticeResult(), LanXinResult.class);
                if (lanXinResults == null) {
                    lanXinResults = new ArrayList<>();
                }
                // Results are appended only when the stored list lacks at least one of them,
                // judged by LanXinResult equality. A repeated identical callback therefore adds
                // nothing, but if only some results are new, the whole incoming list is appended.
                if (CollectionUtils.isNotEmpty(result) && !lanXinResults.containsAll(result)) {
                    lanXinResults.addAll(result);
                    assignLog.setNoticeResult(JSON.toJSONString(lanXinResults));
                }
            }
            assignLog.setAction(lanXinCallBack.getAction());
            // Every found log is saved, together with the callback's action, even when its status
            // and results did not change.
            incidentAssignLogDAO.addIncidentAssignLog(assignLog);
            response = new LanXinResponse("success", 100000, "");
        }else {
            response = new LanXinResponse("failed", 100001, "assignLog is null");
        }
        return response;
    }

}
