/*
 * Builds an IncidentHandlerCacheStoreAdapter over the stored data source, index and type. Its keys
 * are accountId@incidentId@assignRuleId, and removing a key writes nothing to the index.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.IncidentHandlerCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;

import java.util.List;

import org.apache.ignite.cache.store.CacheStore;

public class IncidentHandlerCacheStoreFactory extends EsCacheStoreFactory<IncidentHandlerCacheStoreFactory, List<AlertGroupUserOfIncident>> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, List<AlertGroupUserOfIncident>> create() {
        return new IncidentHandlerCacheStoreAdapter(esDataSource, indexName, type);
    }
}
