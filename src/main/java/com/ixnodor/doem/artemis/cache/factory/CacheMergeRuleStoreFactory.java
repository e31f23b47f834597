/*
 * Builds a MergeRuleCacheStoreAdapter, which uses the cache key as the document id, from the data
 * source, index and type in the inherited fields.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.MergeRuleCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.MergeRule;

import org.apache.ignite.cache.store.CacheStore;

public class CacheMergeRuleStoreFactory extends EsCacheStoreFactory<CacheMergeRuleStoreFactory, MergeRule> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, MergeRule> create() {
        return new MergeRuleCacheStoreAdapter(esDataSource, indexName, type);
    }
}
