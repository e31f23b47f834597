/*
 * Manually invalidates one incident chosen by id and replies "success" or "fail". invalidIncident
 * looks the incident up in the IncidentContext and returns early if it is already INVALID.
 * Otherwise it marks the incident EXPIRED and INVALID, moves it to the final-state list, clears
 * the active slot when it was the active incident, and writes a log entry.
 */
package com.ixnodor.doem.artemis.server.action;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.MessageReplyHandler;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentInvalidModel;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.po.Incident;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IncidentInvalidAction implements Action<ActionMessage<IncidentInvalidModel>> {

    private static final Logger log = LoggerFactory.getLogger(IncidentInvalidAction.class);

    @Override
    public void execute(ActionMessage<IncidentInvalidModel> message, Context context) {
        log.info("IncidentInvalidAction  execute ... {}", JSON.toJSONString(message));
        IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
        try {
            IncidentInvalidModel incidentInvalidModel = message.getModel();
            IncidentContext incidentContext = incidentProcessContext.getContext(incidentInvalidModel.getAccountId(), message.getIdentity());
            invalidIncident(incidentInvalidModel, incidentContext);
            MessageReplyHandler.reply(message.getReplyAddress(), "success");
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // The caller only gets "fail"; the details are written to the error log.
            MessageReplyHandler.reply(message.getReplyAddress(), "fail");
        }
    }

    private void invalidIncident(IncidentInvalidModel incidentInvalidModel, IncidentContext context) throws Exception {
        Incident activeIncident = context.getActiveIncident();
        // A null or empty id changes nothing, and the caller still receives "success".
        if (!StringUtils.isEmpty(incidentInvalidModel.getIncidentId())) {
            // The result is used without a null check, so a lookup that yields null throws on the
            // status read below, and the caller gets "fail".
            Incident incident = context.getIncidentById(incidentInvalidModel.getIncidentId());
            // An incident that is already invalid is left as it is, so a repeated request writes
            // no second log entry.
            if (incident.getStatus() == IncidentStatusEnum.INVALID) {
                return;
            }
            log.info("invalidIncident =========>>>>>>>>>" + JSON.toJSONString(incident));
            incident.setUpdatedTime(System.currentTimeMillis());
            incident.setProcessStatus(IncidentProcessStatusEnum.EXPIRED);
            incident.setStatus(IncidentStatusEnum.INVALID);
            // Clearing the active slot means later handle requests for this identity find no
            // active incident and are rejected.
            if (activeIncident != null && incident.getId().equals(activeIncident.getId())) {
                context.addFinalStateIncidents(activeIncident);
                context.setActiveIncident(null);
            } else {
                context.addFinalStateIncidents(incident);
            }
            // Unlike the automatic path, expiredType is not set here, and the log entry is written
            // after the state has changed.
            context.addIncidentLog(incident, IncidentProcessStatusEnum.EXPIRED, IncidentLogProcessStatus.EXPIRED.name(), incidentInvalidModel.getUserId(), incidentInvalidModel.getUserName(), incidentInvalidModel.getSolution());
        }
    }
}
