/*
 * Before-sending hook that narrows a raw message's merge rule results to the single entry for the
 * given identity, changing the message's own map in place.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BeforeSendingProcesser;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;

public class RawMessageModelBeforeSendProcesser implements BeforeSendingProcesser<RawMessageModel> {

    /**
     * Keeps only the merge rule result belonging to the given identity.
     */
    @Override
    public void process(RawMessageModel message, String identity) {
        // Read the entry before clearing, since clear drops it; if the identity is absent, the
        // value read is null and that null is put back under the identity.
        MergeRuleResult mergeRuleResult = message.getMergeRuleResults().get(identity);
        message.getMergeRuleResults().clear();
        message.getMergeRuleResults().put(identity,
                                          mergeRuleResult);
    }

}
