/*
 * Builds a GCRuleCacheStoreAdapter, which uses the cache key as the GcRule document id, from the
 * data source, index and type held here.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.GCRuleCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.GcRule;

import org.apache.ignite.cache.store.CacheStore;

public class CacheGCRuleStoreFactory extends EsCacheStoreFactory<CacheGCRuleStoreFactory, GcRule> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, GcRule> create() {
        return new GCRuleCacheStoreAdapter(esDataSource, indexName, type);
    }
}
