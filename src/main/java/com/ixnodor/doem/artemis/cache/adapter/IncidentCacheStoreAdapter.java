package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.NullIncident;

import javax.cache.Cache;

/**
 * Incidents, the parent documents of the INCIDENT index. The key is "accountId@incidentId" and the
 * document id the incident id. A NullIncident is never written.
 */
public class IncidentCacheStoreAdapter extends EsCacheStoreAdapter<Incident> {

    public IncidentCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, Incident.class);
    }

    @Override
    protected String docId(String key) {
        return key.substring(key.indexOf('@') + 1);
    }

    /**
     * An incident is found only under its own account's key, as IncidentIdentityCacheStoreAdapter
     * finds it only by its account.
     */
    @Override
    public Incident load(String key) {
        Incident incident = super.load(key);
        return incident != null && key.startsWith(incident.getAccountId() + "@") ? incident : null;
    }

    @Override
    public void write(Cache.Entry<? extends String, ? extends Incident> entry) {
        if (!(entry.getValue() instanceof NullIncident)) {
            super.write(entry);
        }
    }
}
