package com.ixnodor.doem.artemis.cache.adapter;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.server.po.Token;

/**
 * Token documents under the cache key as document id.
 */
public class TokenCacheStoreAdapter extends EsCacheStoreAdapter<Token> {

    public TokenCacheStoreAdapter(EsDataSource esDataSource, String indexName, String type) {
        super(esDataSource, indexName, type, Token.class);
    }
}
