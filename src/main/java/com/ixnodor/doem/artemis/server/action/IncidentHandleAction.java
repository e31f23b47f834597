/*
 * Applies a user's take-over or resolve request to the active incident of an identity and replies
 * to the sender. execute gets the IncidentContext, then processIncident checks the requested
 * status pair against the active incident's current process status. If the check passes, it writes
 * a log entry and copies the requested statuses onto the incident. Resolving also sets the level
 * to OK and queues an IncidentAssignModel, built by getIncidentAssign with the level from before
 * the change.
 */
package com.ixnodor.doem.artemis.server.action;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.MessageReplyHandler;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAssignModel;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentHandleModel;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IncidentHandleAction implements Action<ActionMessage<IncidentHandleModel>> {

    private static final Logger log = LoggerFactory.getLogger(IncidentHandleAction.class);

    @Override
    public void execute(ActionMessage<IncidentHandleModel> message, Context context) {
        log.info("IncidentHandleAction  execute ... {}", JSON.toJSONString(message));
        // The cast is outside the try block, so a context of the wrong type throws to the caller
        // and no reply is sent.
        IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
        try {
            IncidentHandleModel incidentHandleModel = message.getModel();
            IncidentContext incidentContext = incidentProcessContext.getContext(incidentHandleModel.getAccountId(), message.getIdentity());
            processIncident(message.getModel(), incidentContext);
            MessageReplyHandler.reply(message.getReplyAddress(), "success");
        } catch (Exception e) {
            // Every failure, including the validation HttpExceptions below, is sent back as the
            // full stack trace text instead of "success".
            MessageReplyHandler.reply(message.getReplyAddress(), ExceptionUtils.getStackTrace(e));
        }
    }

    private void processIncident(IncidentHandleModel incidentHandleModel, IncidentContext context) throws Exception {
        Incident activeIncident = context.getActiveIncident();
        // Only the identity's active incident can be handled. A missing active incident and an id
        // mismatch give the same message.
        if (activeIncident == null) {
            throw new HttpException("事件" + incidentHandleModel.getIncidentId() + "不存在或状态错误.");
        }
        // The level is captured here because the resolve path below overwrites it with OK; the old
        // value becomes fromLevel in the assign model.
        SeverityLevelEnum level = activeIncident.getLevel();
        // The resolve path appends to the list returned here.
        List<IncidentAssignModel> incidentAssigns = context.getIncidentAssigns();
        if (!activeIncident.getId().equals(incidentHandleModel.getIncidentId())) {
            throw new HttpException("事件" + incidentHandleModel.getIncidentId() + "不存在或状态错误.");
        }
        // Only two pairs are accepted: PROCESSING with UNRESOLVED, meaning take over, and CLOSED
        // with RESOLVED, meaning resolve. Any other pair is rejected at the final else.
        if (IncidentProcessStatusEnum.PROCESSING.equals(incidentHandleModel.getProcessStatus()) && IncidentStatusEnum.UNRESOLVED.equals(incidentHandleModel.getStatus())) {
            // A take-over is accepted only from PENDING. A current status outside the ones tested
            // below raises no exception and gets no log entry, but the fields are still updated.
            if (!IncidentProcessStatusEnum.PENDING.equals(activeIncident.getProcessStatus())) {
                if (IncidentProcessStatusEnum.PROCESSING.equals(activeIncident.getProcessStatus())) {
                    throw new HttpException("事件已被接手");
                } else if (IncidentProcessStatusEnum.CLOSED.equals(activeIncident.getProcessStatus())) {
                    throw new HttpException("事件已被解决");
                } else if (IncidentProcessStatusEnum.EXPIRED.equals(activeIncident.getProcessStatus()) || IncidentProcessStatusEnum.AUTO_EXPIRED.equals(activeIncident.getProcessStatus())) {
                    throw new HttpException("事件已失效");
                }
            } else {
                // The log is written before the status fields change, so it receives the
                // incident's prior process status.
                context.addIncidentLog(activeIncident, activeIncident.getProcessStatus(), IncidentLogProcessStatus.PROCESSING.name(), incidentHandleModel.getUserId(), incidentHandleModel.getUserName(), incidentHandleModel.getSolution());
            }
        } else if (IncidentStatusEnum.RESOLVED.equals(incidentHandleModel.getStatus()) && IncidentProcessStatusEnum.CLOSED.equals(incidentHandleModel.getProcessStatus())) {
            // Resolving is refused only when the incident is already CLOSED, so PENDING,
            // PROCESSING and expired incidents can all be resolved.
            if (IncidentProcessStatusEnum.CLOSED.equals(activeIncident.getProcessStatus())) {
                throw new HttpException("事件已被解决");
            }
            context.addIncidentLog(activeIncident, activeIncident.getProcessStatus(), IncidentLogProcessStatus.CLOSED.name(), incidentHandleModel.getUserId(), incidentHandleModel.getUserName(), incidentHandleModel.getSolution());
        } else {
            throw new HttpException("事件状态和接手状态不匹配");
        }
        // This is reached only after one of the accepted pairs has passed its checks.
        activeIncident.setUpdatedTime(System.currentTimeMillis());
        activeIncident.setProcessStatus(incidentHandleModel.getProcessStatus());
        activeIncident.setStatus(incidentHandleModel.getStatus());
        if (IncidentStatusEnum.RESOLVED.equals(incidentHandleModel.getStatus())) {
            activeIncident.setLevel(SeverityLevelEnum.OK);
            // The resolved time is copied from the last data timestamp, not taken from the clock.
            activeIncident.setResolvedTimestamp(activeIncident.getLastDataTimestamp());
            incidentAssigns.add(getIncidentAssign(activeIncident, level));
        }
        if (IncidentProcessStatusEnum.EXPIRED.equals(activeIncident.getProcessStatus())) {
            context.addFinalStateIncidents(activeIncident);
            context.setActiveIncident(null);
        }

    }

    /**
     * Builds a snapshot of the incident after the update, so currentLevel is OK on the resolve
     * path. The group map holds that level under the key "level", and appId is taken from the
     * incident's sourceId.
     */
    private IncidentAssignModel getIncidentAssign(Incident incident, SeverityLevelEnum oldLevel) {
        IncidentAssignModel incidentAssign = new IncidentAssignModel();
        incidentAssign.setAccountId(incident.getAccountId());
        incidentAssign.setAppId(incident.getSourceId());
        incidentAssign.setIncidentId(incident.getId());
        incidentAssign.setIncidentNameIdentity(incident.getNameIdentity());
        incidentAssign.setFromLevel(oldLevel);
        incidentAssign.setCurrentLevel(incident.getLevel());
        incidentAssign.setProcessStatus(incident.getProcessStatus());
        Map<String, Object> map = Maps.newHashMap();
        map.put("level", incident.getLevel());
        incidentAssign.setGroup(map);
        incidentAssign.setIncidentLastOpenTimestamp(incident.getLastOpenTimestamp());
        incidentAssign.setMergeRuleId(incident.getMergeRuleId());
        return incidentAssign;
    }

}
