package com.ixnodor.doem.artemis.cache.adapter;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;

import java.util.List;

import javax.cache.Cache;

/**
 * The message groups of incidents: child documents of the incident in the INCIDENT index, id
 * incidentId + groupIdentity (the cache key), routed to the incident. The key does not tell the
 * incident id apart, so reads and deletes find the document by id across the shards.
 */
public class IncidentMsgGroupRelationCacheStoreAdapter extends EsCacheStoreAdapter<IncidentMessageGroupRelation> {

    public IncidentMsgGroupRelationCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, null);
    }

    private static String idsQuery(Object key) {
        return "{\"query\":{\"ids\":{\"values\":[" + JSON.toJSONString(key) + "]}}}";
    }

    @Override
    public IncidentMessageGroupRelation load(String key) {
        List<IncidentMessageGroupRelation> relations = client().search(indexName, type, idsQuery(key), IncidentMessageGroupRelation.class);
        return relations.isEmpty() ? null : relations.get(0);
    }

    @Override
    public void write(Cache.Entry<? extends String, ? extends IncidentMessageGroupRelation> entry) {
        client().index(indexName, type, entry.getKey(), entry.getValue().getIncidentId(), entry.getValue());
    }

    @Override
    public void delete(Object key) {
        client().deleteByQuery(indexName, type, idsQuery(key));
    }
}
