package com.ixnodor.doem.artemis.cache.adapter;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.NullIncident;

import java.util.List;

import javax.cache.Cache;

/**
 * The active incident of an incident name identity, keyed "accountId@nameIdentity". It is read as
 * the account's incident of that identity with the latest firstDataTimestamp, and written as the
 * incident's own document. A NullIncident (no active incident) is never written, and removing a
 * key leaves the incident in place.
 */
public class IncidentIdentityCacheStoreAdapter extends EsCacheStoreAdapter<Incident> {

    public IncidentIdentityCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, null);
    }

    @Override
    public Incident load(String key) {
        int at = key.indexOf('@');
        String query = "{\"size\":1,\"query\":{\"bool\":{\"must\":["
                + "{\"term\":{\"accountId.keyword\":" + JSON.toJSONString(key.substring(0, at)) + "}},"
                + "{\"term\":{\"nameIdentity.keyword\":" + JSON.toJSONString(key.substring(at + 1)) + "}}]}},"
                + "\"sort\":[{\"firstDataTimestamp\":{\"order\":\"desc\",\"unmapped_type\":\"long\"}}]}";
        List<Incident> incidents = client().search(indexName, type, query, Incident.class);
        return incidents.isEmpty() ? null : incidents.get(0);
    }

    @Override
    public void write(Cache.Entry<? extends String, ? extends Incident> entry) {
        Incident incident = entry.getValue();
        if (!(incident instanceof NullIncident)) {
            client().index(indexName, type, incident.getId(), null, incident);
        }
    }

    @Override
    public void delete(Object key) {
    }
}
