package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user invalidates one incident (IncidentInvalidAction).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentInvalidModel implements BaseModel, IncidentProcessBaseModel, Serializable {

    private static final long serialVersionUID = 1L;
    private String incidentId;
    private String incidentIdentity;
    private String accountId;
    private String userId;
    private String userName;
    private String solution;

    /**
     * Same hash column as IncidentHandleModel, so the incident's own context handles it.
     */
    @Override
    public String[] getHashColumns() {
        return new String[]{incidentIdentity};
    }
}
