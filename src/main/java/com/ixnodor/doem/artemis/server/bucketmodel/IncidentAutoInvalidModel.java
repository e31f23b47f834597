package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A merge rule reached a new version: incidents made under older versions of it become invalid.
 * Published to every queue of the bucket; IncidentAutoInvalidAction picks that queue's incidents.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentAutoInvalidModel implements BaseModel, Serializable {

    private static final long serialVersionUID = 1L;
    private String accountId;
    private String userId;
    private String userName;
    private String mergeRuleId;
    /** The merge rule's current version. */
    private Integer version;

    @Override
    public String[] getHashColumns() {
        return new String[]{mergeRuleId};
    }
}
