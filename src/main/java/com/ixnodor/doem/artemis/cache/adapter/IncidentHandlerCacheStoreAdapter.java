package com.ixnodor.doem.artemis.cache.adapter;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;

import java.util.Collections;
import java.util.List;

import javax.cache.Cache;

/**
 * The handlers of an incident: child documents (type "user") of the incident in the INCIDENT
 * index, each under its own id and routed to the incident. The key is
 * "accountId@incidentId@assignRuleId", where "all" stands for every handler of the incident and
 * "null" for the handlers without an assign rule (assignRuleId ""). A value is a list of
 * handlers, or a single handler. The callers delete handler documents through IncidentDAO, so
 * removing a key stores nothing: it only drops the cached list.
 */
public class IncidentHandlerCacheStoreAdapter extends EsCacheStoreAdapter<List<AlertGroupUserOfIncident>> {

    public IncidentHandlerCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, null);
    }

    @Override
    public List<AlertGroupUserOfIncident> load(String key) {
        String[] parts = key.split("@");
        if (parts.length != 3) {
            return null;
        }
        String query = "{\"size\":10000,\"query\":{\"bool\":{\"must\":["
                + "{\"term\":{\"type.keyword\":\"user\"}},"
                + "{\"term\":{\"accountId.keyword\":" + JSON.toJSONString(parts[0]) + "}},"
                + "{\"term\":{\"incidentId.keyword\":" + JSON.toJSONString(parts[1]) + "}}";
        if (!"all".equals(parts[2])) {
            String assignRuleId = "null".equals(parts[2]) ? "" : parts[2];
            query += ",{\"term\":{\"assignRuleId.keyword\":" + JSON.toJSONString(assignRuleId) + "}}";
        }
        return client().search(indexName, type, query + "]}}}", AlertGroupUserOfIncident.class);
    }

    @Override
    public void write(Cache.Entry<? extends String, ? extends List<AlertGroupUserOfIncident>> entry) {
        Object value = entry.getValue();
        List<?> handlers = value instanceof List ? (List<?>) value : Collections.singletonList(value);
        for (Object o : handlers) {
            AlertGroupUserOfIncident handler = (AlertGroupUserOfIncident) o;
            client().index(indexName, type, handler.getId(), handler.getIncidentId(), handler);
        }
    }

    @Override
    public void delete(Object key) {
    }
}
