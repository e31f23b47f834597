package com.ixnodor.doem.artemis.cache.factory;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;

import javax.cache.configuration.Factory;

import org.apache.ignite.cache.store.CacheStore;

/**
 * Store factory of a cache configuration: it carries the data source, index and type to every
 * node, where create() makes the store. The setters chain and return the concrete factory F.
 */
public abstract class EsCacheStoreFactory<F extends EsCacheStoreFactory<F, V>, V> implements Factory<CacheStore<String, V>> {

    private static final long serialVersionUID = 1L;

    protected EsDataSource esDataSource;
    protected String indexName;
    protected String type;

    @SuppressWarnings("unchecked")
    public F setEsDataSource(EsDataSource esDataSource) {
        this.esDataSource = esDataSource;
        return (F) this;
    }

    @SuppressWarnings("unchecked")
    public F setIndexName(String indexName) {
        this.indexName = indexName;
        return (F) this;
    }

    @SuppressWarnings("unchecked")
    public F setType(String type) {
        this.type = type;
        return (F) this;
    }
}
