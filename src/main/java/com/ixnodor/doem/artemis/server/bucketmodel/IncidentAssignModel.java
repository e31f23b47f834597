/*
 * Serializable bucket model holding incident, account, app and CI identifiers, the from and
 * current severity levels, the process status, a group map, a merge rule id, the last open
 * timestamp and the latest message map. Lombok generates accessors, equals/hashCode and both
 * constructors.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

import com.ixnodor.doem.artemis.bucket.BaseModel;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncidentAssignModel implements BaseModel,Serializable {
    /**
     * The all-args constructor takes parameters in field declaration order, so reordering fields
     * changes its signature.
     */
    private static final long serialVersionUID = -6894435305104438313L;
    private String accountId;
    private String appId;
    private String incidentId;
    private String incidentNameIdentity;
    private String ciId;

    private SeverityLevelEnum fromLevel;
    private SeverityLevelEnum currentLevel;
    private IncidentProcessStatusEnum processStatus;

    private Map<String,Object> group;
    private String mergeRuleId;
    private long incidentLastOpenTimestamp;
    private Map<String,Object> lastestMsg;

    /**
     * Only incidentNameIdentity is returned, so models with equal identity yield equal hash
     * columns; if it is null, the array holds one null element.
     */
    @Override
    public String[] getHashColumns() {
        return new String[]{
                incidentNameIdentity
        };
    }
}
