/*
 * Builds an IncidentCacheStoreAdapter, which maps accountId@incidentId keys to incident documents
 * and skips NullIncident writes, from the stored data source, index and type.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.IncidentCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.Incident;

import org.apache.ignite.cache.store.CacheStore;

public class CacheIncidentStoreFactory extends EsCacheStoreFactory<CacheIncidentStoreFactory, Incident> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, Incident> create() {
        return new IncidentCacheStoreAdapter(esDataSource, indexName, type);
    }
}
