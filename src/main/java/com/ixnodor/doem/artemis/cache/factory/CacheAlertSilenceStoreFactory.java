/*
 * Builds an AlertSilenceCacheStoreAdapter from the data source, index and type set through the
 * inherited chained setters; any of them left unset reaches the adapter as null.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.AlertSilenceCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.AlertSilence;

import org.apache.ignite.cache.store.CacheStore;

public class CacheAlertSilenceStoreFactory extends EsCacheStoreFactory<CacheAlertSilenceStoreFactory, AlertSilence> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, AlertSilence> create() {
        return new AlertSilenceCacheStoreAdapter(esDataSource, indexName, type);
    }
}
