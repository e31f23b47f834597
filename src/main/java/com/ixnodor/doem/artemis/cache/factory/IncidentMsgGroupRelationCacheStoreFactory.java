/*
 * Builds an IncidentMsgGroupRelationCacheStoreAdapter from the stored data source, index and type;
 * it finds documents through an ids query, since the key alone gives no routing to the incident.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.IncidentMsgGroupRelationCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;

import org.apache.ignite.cache.store.CacheStore;

public class IncidentMsgGroupRelationCacheStoreFactory extends EsCacheStoreFactory<IncidentMsgGroupRelationCacheStoreFactory, IncidentMessageGroupRelation> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, IncidentMessageGroupRelation> create() {
        return new IncidentMsgGroupRelationCacheStoreAdapter(esDataSource, indexName, type);
    }
}
