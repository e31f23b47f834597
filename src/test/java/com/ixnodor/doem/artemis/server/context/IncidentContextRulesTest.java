/*
 * Unit test of IncidentContext.fillCommitRecords, built without Spring: a context holding an open
 * incident writes it under "account@id" and its name under "account@nameIdentity", and counts it
 * as processing. Once the incident is added as a final-state incident and the active one is
 * cleared, the record key keeps the invalidated incident while the name key gets a NullIncident,
 * which frees the name for a new incident.
 */
package com.ixnodor.doem.artemis.server.context;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.NullIncident;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * What the incident bucket writes back to the caches after a batch: the open incident of a name,
 * or, once it is invalidated, the invalid incident and a free name.
 */
class IncidentContextRulesTest {

    private static IncidentContext contextOf(Incident active) {
        // The test fills only the account, the name identity and the active incident; the other
        // arguments are null or empty maps.
        return new IncidentContext(null, null, "110", "name-1", active, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    @Test
    void commitWritesTheOpenIncidentOrTheInvalidatedOneAndFreesItsName() {
        Incident open = new Incident();
        open.setId("i1");
        open.setAccountId("110");
        open.setNameIdentity("name-1");
        open.setProcessStatus(IncidentProcessStatusEnum.PROCESSING);
        // Opened one second ago, so its open time lies in the past.
        open.setLastOpenTimestamp(System.currentTimeMillis() - 1000);
        Map<String, Incident> records = new TreeMap<>();
        Map<String, Incident> names = new TreeMap<>();
        // The last two maps are filled but not checked here.
        contextOf(open).fillCommitRecords(records, names, new TreeMap<>(), new TreeMap<>());
        assertThat(records).containsOnlyKeys("110@i1");
        assertThat(names).containsEntry("110@name-1", open);
        // Committing an open PROCESSING incident counts it once.
        assertThat(open.getProcessingCount()).isEqualTo(1);

        // as IncidentInvalidAction leaves the context
        open.setProcessStatus(IncidentProcessStatusEnum.EXPIRED);
        IncidentContext invalidated = contextOf(open);
        invalidated.addFinalStateIncidents(open);
        // With no active incident, only the final-state incident is written.
        invalidated.setActiveIncident(null);
        records.clear();
        names.clear();
        invalidated.fillCommitRecords(records, names, new TreeMap<>(), new TreeMap<>());
        assertThat(records).containsEntry("110@i1", open);
        assertThat(names.get("110@name-1")).isInstanceOf(NullIncident.class);
    }
}
