package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.MergeRule;

/**
 * MergeRule documents under the cache key as document id.
 */
public class MergeRuleCacheStoreAdapter extends EsCacheStoreAdapter<MergeRule> {

    public MergeRuleCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, MergeRule.class);
    }
}
