/*
 * Builds an IncidentMessageGroupCacheStoreAdapter from the stored data source, index and type; its
 * values are read from relation child documents, and its write and delete store nothing.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.IncidentMessageGroupCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;

import java.util.Map;

import org.apache.ignite.cache.store.CacheStore;

public class IncidentMessageGroupCacheStoreFactory extends EsCacheStoreFactory<IncidentMessageGroupCacheStoreFactory, Map<String, MessageGroupLevel>> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, Map<String, MessageGroupLevel>> create() {
        return new IncidentMessageGroupCacheStoreAdapter(esDataSource, indexName, type);
    }
}
