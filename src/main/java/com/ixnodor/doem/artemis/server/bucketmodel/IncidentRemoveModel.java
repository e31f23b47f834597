/*
 * Serializable bucket model naming an incident, its account and user, plus a gcTime value and its
 * unit string.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentRemoveModel implements BaseModel,IncidentProcessBaseModel,Serializable {

    private static final long serialVersionUID = 2274658343400705774L;
    private String incidentId;
    private String incidentIdentity;
    private String accountId;
    private String userId;
    /**
     * Boxed Long, so it can be null, for example with the no-args constructor.
     */
    private Long gcTime;
    private String gcTimeUnit;

    /**
     * Hashes on incidentIdentity alone, the same key the handle model uses.
     */
    @Override
    public String[] getHashColumns() {
        return new String[]{
                incidentIdentity
        };
    }

}
