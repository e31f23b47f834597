/*
 * Builds a SentLogCacheStoreAdapter over the inherited data source, index and type.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.SentLogCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.SentLog;

import org.apache.ignite.cache.store.CacheStore;

public class CacheSentLogStoreFactory extends EsCacheStoreFactory<CacheSentLogStoreFactory, SentLog> {

    /**
     * Factory extends Serializable, so this fixes the serialized form of the factory class.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, SentLog> create() {
        return new SentLogCacheStoreAdapter(esDataSource, indexName, type);
    }
}
