/*
 * Builds a GroupIdentityCacheStoreAdapter from the stored data source, index and type; that
 * adapter drops a key up to its first '@', so "acc@g1" reads document g1.
 */
package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.adapter.GroupIdentityCacheStoreAdapter;
import com.ixnodor.doem.artemis.server.po.MessageGroup;

import org.apache.ignite.cache.store.CacheStore;

public class GroupIdentityCacheStoreFactory extends EsCacheStoreFactory<GroupIdentityCacheStoreFactory, MessageGroup> {

    private static final long serialVersionUID = 1L;

    @Override
    public CacheStore<String, MessageGroup> create() {
        return new GroupIdentityCacheStoreAdapter(esDataSource, indexName, type);
    }
}
