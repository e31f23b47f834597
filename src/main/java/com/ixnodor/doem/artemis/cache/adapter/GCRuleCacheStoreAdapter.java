package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.GcRule;

/**
 * GcRule documents under the cache key as document id.
 */
public class GCRuleCacheStoreAdapter extends EsCacheStoreAdapter<GcRule> {

    public GCRuleCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, GcRule.class);
    }
}
