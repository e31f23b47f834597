package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.AlertSilence;

/**
 * AlertSilence documents under the cache key as document id.
 */
public class AlertSilenceCacheStoreAdapter extends EsCacheStoreAdapter<AlertSilence> {

    public AlertSilenceCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, AlertSilence.class);
    }
}
