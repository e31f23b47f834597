/*
 * Serializable data holder for an incident silence event, carrying incident, account, user and
 * silence-rule identifiers plus a silence time. Lombok generates the accessors and both
 * constructors.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 告警沉默消息模型
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentSilenceModel implements BaseModel, IncidentProcessBaseModel, Serializable {

    private String incidentId;

    private String incidentIdentity;

    private String accountId;

    private String userId;

    private String isSilencedOnTriggerAlert;

    private long silenceTime;

    private String silenceRuleId;

    /**
     * Returns one hash column, the incident identity, so records sharing that identity give the
     * same column value; a null identity is returned as a null element.
     */
    @Override
    public String[] getHashColumns() {
        return new String[]{this.incidentIdentity};
    }

}
