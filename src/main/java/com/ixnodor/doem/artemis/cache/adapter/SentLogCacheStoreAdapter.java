package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.SentLog;

/**
 * SentLog documents under the cache key as document id.
 */
public class SentLogCacheStoreAdapter extends EsCacheStoreAdapter<SentLog> {

    public SentLogCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, SentLog.class);
    }
}
