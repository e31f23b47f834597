package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Invalidate the incidents of these name identities that were made under a merge rule version
 * below version (IncidentAutoInvalidProcessAction).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentAutoInvalidProcessModel implements BaseModel, IncidentProcessBaseModel, Serializable {

    private static final long serialVersionUID = 1L;
    private String accountId;
    private String userId;
    private String userName;
    private String mergeRuleId;
    private Integer version;
    private List<String> incidentIdentitys;

    /**
     * One message per name identity, each handled in that identity's context.
     */
    @Override
    public String[] getHashColumns() {
        return incidentIdentitys.toArray(new String[0]);
    }
}
