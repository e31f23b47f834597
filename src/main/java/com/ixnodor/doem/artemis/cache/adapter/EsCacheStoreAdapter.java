package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.cache.esclient.EsRestClient;

import javax.cache.Cache;

import org.apache.ignite.cache.store.CacheStoreAdapter;

/**
 * Read-through and write-through of one Ignite cache to one Elasticsearch index: by default the
 * entry is the document whose id is docId(key). loadAll, writeAll and deleteAll (write-behind
 * batches) go entry by entry through the CacheStoreAdapter defaults.
 */
public class EsCacheStoreAdapter<V> extends CacheStoreAdapter<String, V> {

    protected final EsDataSource esDataSource;
    protected final String indexName;
    protected final String type;
    /** the document class of the default load; null where load is overridden */
    private final Class<V> valueClass;

    public EsCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type, Class<V> valueClass) {
        this.esDataSource = esDataSource;
        this.indexName = indexName;
        this.type = type;
        this.valueClass = valueClass;
    }

    protected EsRestClient client() {
        return EsRestClient.getInstance(esDataSource);
    }

    /**
     * The document id of a cache key: the key itself unless a subclass says otherwise.
     */
    protected String docId(String key) {
        return key;
    }

    @Override
    public V load(String key) {
        return client().get(indexName, type, docId(key), valueClass);
    }

    @Override
    public void write(Cache.Entry<? extends String, ? extends V> entry) {
        client().index(indexName, type, docId(entry.getKey()), null, entry.getValue());
    }

    @Override
    public void delete(Object key) {
        client().delete(indexName, type, docId((String) key));
    }
}
