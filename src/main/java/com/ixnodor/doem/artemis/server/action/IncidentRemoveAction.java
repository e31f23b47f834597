/*
 * Handles a remove message for one incident. execute casts the shared context to
 * IncidentProcessContext, looks up the per-account IncidentContext by the message's account id and
 * identity, and deletes that context's active incident if it is closed and old enough. The gc
 * cutoff comes from GcRuleService, given the message's gc time and unit. Deletion goes through
 * IncidentService: first the stored incident, then its cached alerts. Any exception is logged with
 * the incident id and not rethrown.
 */
package com.ixnodor.doem.artemis.server.action;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentRemoveModel;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.service.GcRuleService;
import com.ixnodor.doem.artemis.server.service.IncidentService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IncidentRemoveAction implements Action<ActionMessage<IncidentRemoveModel>> {

	private static final Logger log = LoggerFactory.getLogger(IncidentRemoveAction.class);

	@Autowired
	private IncidentService incidentService;

	@Autowired
	private GcRuleService gcRuleService;

	@Override
	public void execute(ActionMessage<IncidentRemoveModel> message, Context context) {

		log.info("IncidentRemoveAction  execute ... {}", JSON.toJSONString(message));
		IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
		try {
			IncidentRemoveModel incidentRemoveModel = message.getModel();
			IncidentContext incidentContext = incidentProcessContext.getContext(incidentRemoveModel.getAccountId(),
					message.getIdentity());
			processIncidentRemove(message.getModel(), incidentContext);

			// clear the active incident from the context after processing
			incidentContext.setActiveIncident(null);
			incidentContext.setIncidentIdentity(null);
		} catch (Exception e) {
			log.error("Incident[{}] remove process occured exception.", message.getModel().getIncidentId(), e);
		}
	}

	private void processIncidentRemove(IncidentRemoveModel incidentRemoveModel, IncidentContext context)
			throws Exception {
		Incident activeIncident = context.getActiveIncident();
		Long gcTime = incidentRemoveModel.getGcTime();
		String gcTimeUnit = incidentRemoveModel.getGcTimeUnit();
		Date date = gcRuleService.getGcTime(gcTime, gcTimeUnit);
		log.debug("exceute with gctime ... incidentId: {}, time: {}, UpdatedTime: {}", activeIncident.getId(),
				date.getTime(), activeIncident.getUpdatedTime());
		// delete closed incident whose last update is not later than the gc time
		if (activeIncident.getProcessStatus().equals(IncidentProcessStatusEnum.CLOSED)
				&& date.getTime() >= activeIncident.getUpdatedTime()) {
			// Example: with a cutoff of 1000 ms since epoch, a CLOSED incident last updated at
			// 1000 is removed and one updated at 1001 is kept. An incident with any other status
			// is kept regardless of its age.
			incidentService.removeIncidentById(activeIncident.getAccountId(), activeIncident.getId());
			incidentService.removeAlertByIncidentIdFromCache(activeIncident.getId());
		}
	}

}
