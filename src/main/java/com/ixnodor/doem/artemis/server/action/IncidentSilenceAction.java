/*
 * Applies a silence message to the matching incident held in memory. execute resolves the
 * per-account IncidentContext from the message's account id and identity, and
 * processIncidentSilence copies the silence settings onto the context's active incident. No store
 * or service is called here, so the change lives only on that Incident object. A missing active
 * incident or an id mismatch raises HttpException, which execute catches and logs.
 */
package com.ixnodor.doem.artemis.server.action;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentSilenceModel;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Incident;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IncidentSilenceAction implements Action<ActionMessage<IncidentSilenceModel>> {

	private static final Logger log = LoggerFactory.getLogger(IncidentSilenceAction.class);

	@Override
	public void execute(ActionMessage<IncidentSilenceModel> message, Context context) {
		log.info("IncidentSilenceAction  execute ... {}", JSON.toJSONString(message));
		IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
		try {
			IncidentSilenceModel incidentSilenceModel = message.getModel();
			IncidentContext incidentContext = incidentProcessContext.getContext(incidentSilenceModel.getAccountId(),
					message.getIdentity());
			processIncidentSilence(message.getModel(), incidentContext);
		} catch (Exception e) {
			log.error("Incident[{}] slience process occured exception.", message.getModel().getIncidentId(), e);
		}
	}

	private void processIncidentSilence(IncidentSilenceModel incidentSilenceMode, IncidentContext context)
			throws Exception {
		Incident activeIncident = context.getActiveIncident();
		// Both checks run before any field is set, so a rejected message leaves the incident
		// unchanged.
		if (activeIncident == null || !activeIncident.getId().equals(incidentSilenceMode.getIncidentId())) {
			throw new HttpException("\u4e8b\u4ef6" + incidentSilenceMode.getIncidentId()
					+ "\u4e0d\u5b58\u5728\u6216\u72b6\u6001\u9519\u8bef.");
		}
		// Stamping the current time also moves the value IncidentRemoveAction compares with its gc
		// cutoff, so silencing a closed incident restarts its age for that check.
		activeIncident.setUpdatedTime(System.currentTimeMillis());
		activeIncident.setSilenceTime(incidentSilenceMode.getSilenceTime());
		activeIncident.setIsSilencedOnTriggerAlert(incidentSilenceMode.getIsSilencedOnTriggerAlert());
		activeIncident.setSilenceRuleId(incidentSilenceMode.getSilenceRuleId());
	}

}
