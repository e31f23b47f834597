/*
 * Extends the raw message group record with a map of merge rule results keyed by string, and
 * hashes only by the inherited group identity.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.RawMessageGroupModel;
import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class RawMessageGroupAndRuleModel extends RawMessageGroupModel implements BaseModel, Serializable {

    private static final long serialVersionUID = 1438005490987027845L;
    private Map<String, MergeRuleResult> mergeRuleResults;

    /**
     * The merge rule map plays no part in hashing, so two records in the same group give the same
     * column whatever their rules.
     */
    @Override
    public String[] getHashColumns() {
        return new String[]{this.getGroupIdentity()};
    }

}
