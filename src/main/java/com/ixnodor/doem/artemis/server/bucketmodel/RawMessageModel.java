/*
 * Raw message record that adds the group's last data timestamp, group severity and CI ids to the
 * group-and-rule model. It overrides hashing to give one column per merge rule key instead of the
 * group identity.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import lombok.Data;

import java.io.Serializable;
import java.util.Set;

@Data
public class RawMessageModel extends RawMessageGroupAndRuleModel implements BaseModel,
                                                                            IncidentProcessBaseModel,
                                                                            Serializable {

    private static final long         serialVersionUID          = 211847670552344433L;
    private long                      groupLastDataTimestamp;
    private SeverityLevelEnum         groupLevel;
    private Set<String>               ciIdList;

    /**
     * One hash column per merge rule identity.
     */
    @Override
    public String[] getHashColumns() {
        // Needs mergeRuleResults to be non-null; with keys "a" and "b" two columns come back in
        // the set's iteration order, and an empty map gives an empty array.
        Set<String> identitys = this.getMergeRuleResults().keySet();
        return identitys.toArray(new String[identitys.size()]);
    }
}
