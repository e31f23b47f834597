/*
 * Holds, for one account and incident, the alert-group users handling it, grouped under string
 * keys. Both add methods write into one map that starts empty, so a key that is already present
 * has its list replaced.
 */
package com.ixnodor.doem.artemis.server.context;

import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.google.common.collect.Maps;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class AssignedIncidentContext {

    private String incidentId;

    private String accountId;

    private Map<String, List<AlertGroupUserOfIncident>> incidentHandlers = Maps.newHashMap();


    public AssignedIncidentContext(String accountId, String incidentId) {
        this.accountId = accountId;
        this.incidentId = incidentId;
    }

    public void addIncidentHandlers(Map<String, List<AlertGroupUserOfIncident>> incidentHandlers) {
        this.incidentHandlers.putAll(incidentHandlers);
    }

    public void addIncidentHandlers(String key, List<AlertGroupUserOfIncident> incidentHandlers) {
        this.incidentHandlers.put(key, incidentHandlers);
    }


}
