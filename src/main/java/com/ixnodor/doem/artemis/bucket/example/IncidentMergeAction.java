/*
 * Example action that casts the context to RawMessageProcessContext and adds one to the alert
 * count of the message's incident. It then records the message's id and text in the context and
 * replies to the message's reply address with a string built from both.
 */
package com.ixnodor.doem.artemis.bucket.example;

import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.MessageReplyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncidentMergeAction implements Action<ActionMessage<RawMessageModel>> {
    private static final Logger log = LoggerFactory.getLogger(IncidentMergeAction.class);

    @Override
    public void execute(ActionMessage<RawMessageModel> message, Context context) {
        // If the bucket's factory makes another context type, this throws, and TaskProcessor
        // counts the message as failed.
        RawMessageProcessContext rawMessageProcessContext = (RawMessageProcessContext) context;
        RawMessageModel model = message.getModel();
        log.info("IncidentMergeAction execute ...");

        String id = model.getId();
        String modelMsg = model.getMessage();
        Incident incident = model.getIncident();
        // The incident object is changed in place. Where many messages share one incident, as in
        // TestInitBucket, each executed message adds one to the count.
        int count = incident.getAlertCount() + 1;
        incident.setAlertCount(count);

        rawMessageProcessContext.add(id, modelMsg);
        log.info("IncidentMergeAction =========>>>>>>>>>" + incident.getId() + "======>>>>>>" + count);
        MessageReplyHandler.reply(message.getReplyAddress(),
                        "reply =========>>>>>>>>>" + id + modelMsg);
    }

}
