package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.MessageGroup;

/**
 * Message groups of the ALERT index. The key is the group identity, or "accountId@alertId" for
 * the groups of the merge algorithm; the document id is the part after the account, which is the
 * id of the MessageGroup in both cases.
 */
public class GroupIdentityCacheStoreAdapter extends EsCacheStoreAdapter<MessageGroup> {

    public GroupIdentityCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, MessageGroup.class);
    }

    @Override
    protected String docId(String key) {
        return key.substring(key.indexOf('@') + 1);
    }
}
