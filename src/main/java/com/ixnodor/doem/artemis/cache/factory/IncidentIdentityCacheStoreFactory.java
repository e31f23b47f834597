/*
 * Builds an IncidentIdentityCacheStoreAdapter, which loads the account's incident with the latest
 * firstDataTimestamp for an accountId@nameIdentity key, from the stored data source, index and
 * type.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.IncidentIdentityCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.Incident;

import org.apache.ignite.cache.store.CacheStore;

public class IncidentIdentityCacheStoreFactory extends EsCacheStoreFactory<IncidentIdentityCacheStoreFactory, Incident> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, Incident> create() {
        return new IncidentIdentityCacheStoreAdapter(esDataSource, indexName, type);
    }
}
