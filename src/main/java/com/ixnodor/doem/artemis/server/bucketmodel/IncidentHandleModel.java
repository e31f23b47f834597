/*
 * Serializable bucket model carrying an incident's identifiers, the acting user, a status, a
 * process status and a solution text. It exposes its account id through IncidentProcessBaseModel,
 * and Lombok supplies its getters and constructors.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentHandleModel implements BaseModel,IncidentProcessBaseModel,Serializable {

    private static final long serialVersionUID = 6079586980506516060L;
    private String incidentId;
    private String incidentIdentity;
    private String accountId;
    private String userId;
    private IncidentStatusEnum status;
    private IncidentProcessStatusEnum processStatus;
    private String userName;
    private String solution;


    /**
     * Hashes on incidentIdentity, not incidentId; a null identity yields a one-element array
     * holding null.
     */
    @Override
    public String[] getHashColumns() {
        return new String[]{
            incidentIdentity
        };
    }

}
