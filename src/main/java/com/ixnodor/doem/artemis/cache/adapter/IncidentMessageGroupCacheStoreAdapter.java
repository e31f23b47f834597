package com.ixnodor.doem.artemis.cache.adapter;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;

import java.util.HashMap;
import java.util.Map;

import javax.cache.Cache;

/**
 * The level of each message group of an incident (key: incident id; value: group identity to
 * MessageGroupLevel). It is read from the incident's message-group child documents, which
 * INCIDENT_MESSAGEGROUP_RELATION_CACHE writes, so writing and removing store nothing.
 */
public class IncidentMessageGroupCacheStoreAdapter extends EsCacheStoreAdapter<Map<String, MessageGroupLevel>> {

    public IncidentMessageGroupCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, null);
    }

    @Override
    public Map<String, MessageGroupLevel> load(String incidentId) {
        String query = "{\"size\":10000,\"query\":{\"bool\":{\"must\":["
                + "{\"term\":{\"incidentId.keyword\":" + JSON.toJSONString(incidentId) + "}},"
                + "{\"exists\":{\"field\":\"messageGroup\"}}]}}}";
        Map<String, MessageGroupLevel> levels = new HashMap<>();
        for (IncidentMessageGroupRelation relation : client().search(indexName, type, query, IncidentMessageGroupRelation.class)) {
            MessageGroup group = relation.getMessageGroup();
            levels.put(group.getGroupIdentity(), new MessageGroupLevel(group.getGroupIdentity(), group.getLevel(), group.getLastDataTimeStamp()));
        }
        return levels;
    }

    @Override
    public void write(Cache.Entry<? extends String, ? extends Map<String, MessageGroupLevel>> entry) {
    }

    @Override
    public void delete(Object key) {
    }
}
