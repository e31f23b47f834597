/*
 * Invalidates incidents whose merge rule version, taken from the text after the last underscore of
 * their version identity, is lower than the version in the incoming message. execute reads the
 * account, user and version from the model, gets the per-identity IncidentContext from the shared
 * IncidentProcessContext, and passes it to invalidIncident. invalidIncident changes the matching
 * incidents in place and records them in that context. Failures are only logged, and no reply is
 * sent.
 */
package com.ixnodor.doem.artemis.server.action;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAutoInvalidProcessModel;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.po.Incident;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 将合并规则版本低于当前版本的事件自动失效
 */
@Component
public class IncidentAutoInvalidProcessAction implements Action<ActionMessage<IncidentAutoInvalidProcessModel>> {

    private static final Logger log = LoggerFactory.getLogger(IncidentAutoInvalidProcessAction.class);
    public static AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * Static, so it is shared by every instance and thread; it is only read in the log line below,
     * which prints the value from before each increment.
     */
    public static AtomicInteger autoInvalidCount = new AtomicInteger(0);

    @Override
    public void execute(ActionMessage<IncidentAutoInvalidProcessModel> message, Context context) {
        // The cast happens outside the try block, so a context of another type throws to the
        // caller instead of being logged.
        IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
        try {
            IncidentAutoInvalidProcessModel incidentAutoInvalidProcessModel = message.getModel();
            String accountId = incidentAutoInvalidProcessModel.getAccountId();
            String userId = incidentAutoInvalidProcessModel.getUserId();
            String userName = incidentAutoInvalidProcessModel.getUserName();
            Integer mergeRuleVersion = incidentAutoInvalidProcessModel.getVersion();
            String nameIdentity = message.getIdentity();
            IncidentContext incidentContext = incidentProcessContext.getContext(accountId, nameIdentity);
            invalidIncident(nameIdentity, incidentContext, mergeRuleVersion,userId,userName);
        } catch (Exception e) {
            // A failure part-way through the loop stops it, but incidents already changed earlier
            // in the same run keep their changes.
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    private void invalidIncident(String nameIdentity, IncidentContext context, Integer mergeRuleVersion, String userId, String userName) throws Exception {
        Incident activeIncident = context.getActiveIncident();
        List<Incident> autoInvalidIncidents = context.listAutoInvalidIncidents();
        // A null or empty list leaves the context and its merge rule version untouched.
        if (autoInvalidIncidents != null && autoInvalidIncidents.size() > 0) {
            for (Incident incident : autoInvalidIncidents) {
                // For example, an identity of "rule_3" gives index 4, and the text "3" is parsed.
                // Without an underscore, index is -1 and the incident is skipped.
                int index = incident.getMergeRuleVersionIdentity().lastIndexOf("_");
                if (index >= 0 && incident.getMergeRuleVersionIdentity().length() > index) {
                    // A trailing underscore leaves an empty suffix, which Integer.parseInt rejects
                    // with NumberFormatException; the catch in execute then ends the run.
                    Integer incidentMergeRuleVersion = Integer.parseInt(incident.getMergeRuleVersionIdentity().substring(index + 1));
                    // The incident must be on an older version and not already auto-expired,
                    // either directly or as EXPIRED with expiredType AUTO_EXPIRED. This makes a
                    // repeated run with the same version skip incidents it has already handled.
                    if (incidentMergeRuleVersion < mergeRuleVersion
                            && !IncidentProcessStatusEnum.AUTO_EXPIRED.equals(incident.getProcessStatus())
                            && !(IncidentProcessStatusEnum.EXPIRED.equals(incident.getProcessStatus())
                            && IncidentProcessStatusEnum.AUTO_EXPIRED.equals(incident.getExpiredType()))
                    ) {
                        // The status is captured before the setters below, so the branch is chosen
                        // by the incident's original state.
                        IncidentProcessStatusEnum incidentProcessStatus = incident.getProcessStatus();
                        log.info("autoInvalidIncident =========>>>>>>>>> incidentId:"+incident.getId()+"   "+autoInvalidCount.getAndIncrement());
                        // A non-expired incident becomes AUTO_EXPIRED, gets a new updated time and
                        // gets a log entry. An incident a user already expired keeps EXPIRED, is
                        // only tagged with expiredType AUTO_EXPIRED, and gets no log entry or time
                        // change.
                        if (!IncidentProcessStatusEnum.EXPIRED.equals(incidentProcessStatus)) {
                            incident.setUpdatedTime(System.currentTimeMillis());
                            incident.setProcessStatus(IncidentProcessStatusEnum.AUTO_EXPIRED);
                            incident.setExpiredType(IncidentProcessStatusEnum.AUTO_EXPIRED);
                            incident.setStatus(IncidentStatusEnum.INVALID);
                            context.addIncidentLog(incident, IncidentProcessStatusEnum.AUTO_EXPIRED, IncidentLogProcessStatus.AUTO_EXPIRED.name(), userId, userName, null);
                        } else {
                            incident.setProcessStatus(IncidentProcessStatusEnum.EXPIRED);
                            incident.setExpiredType(IncidentProcessStatusEnum.AUTO_EXPIRED);
                            incident.setStatus(IncidentStatusEnum.INVALID);
                        }
                        // The active incident is changed in place but is not added to the
                        // final-state list, so it stays in the context's active slot.
                        if (activeIncident != null && incident.getId().equals(activeIncident.getId())) {
                            log.info("incident.Id = activeIncident.Id do nothing");
                        } else {
                            context.addFinalStateIncidents(incident);
                        }
                        // The context version is set only when at least one incident matched; it
                        // is set again with the same value for each further match.
                        context.setMergeRuleVersion(mergeRuleVersion);
                    }
                }
            }
        }
    }
}
