/*
 * Wraps the Ignite caches held by EsSaveCacheEnum with put, get, remove and SQL query calls. Keys
 * take two forms: a raw id, or a composite accountId@id built by generateKey. An entry must be
 * read and removed with the same key form it was saved with. saveTokenToCache assigns a random
 * UUID when the token has no id and stores the token under that raw id.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.po.Token;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.query.SqlQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class EsSaveCacheServiceImpl implements EsSaveCacheService{

    private static final Logger log = LoggerFactory.getLogger(EsSaveCacheServiceImpl.class);

    /**
     * Resolves the target cache from the enum constant; each operation here goes through this or
     * through getIgniteCache.
     */
    private IgniteCache getCache(EsSaveCacheEnum cacheName) {
        return cacheName.getIgniteCache();
    }

    /**
     * For example, account acc1 and id 42 give the key acc1@42.
     */
    public static String generateKey(String accountId, String id) {
        return accountId + "@" + id;
    }

    @Override
    public void save(EsSaveCacheEnum cacheName, String accountId, String id, Object o) {
        IgniteCache cache = getCache(cacheName);
        cache.put(generateKey(accountId, id), o);
    }


    @Override
    public void save(EsSaveCacheEnum cacheName, String id, Object o) {
        IgniteCache cache = getCache(cacheName);
        log.debug("cache is : " + JSON.toJSONString(cache));
        cache.put(id, o);
    }

    @Override
    public Object get(EsSaveCacheEnum cacheName, String accountId, String key) {
        IgniteCache cache = getCache(cacheName);
        String genKey =  generateKey(accountId, key);
        return cache.get(genKey);
    }

    /**
     * Maps the ids to composite keys first, and a null set becomes an empty one. The returned map
     * is keyed by the composite keys, such as acc1@42, not by the ids passed in.
     */
    @Override
    public Map getAll(EsSaveCacheEnum cacheName, String accountId, Set<String> keys) {
        IgniteCache cache = getCache(cacheName);
        Set<String> s = new HashSet<>();
        if (keys != null) {
            for (String key : keys) {
                s.add(generateKey(accountId, key));
            }
        }
        keys = s;
        return cache.getAll(keys);
    }

    @Override
    public Object get(EsSaveCacheEnum cacheName, String id) {
        IgniteCache cache = getCache(cacheName);
        return  cache.get(id);
    }

    @Override
    public Map getAll(EsSaveCacheEnum cacheName, Set<String> keys) {
        IgniteCache cache = getCache(cacheName);
        return cache.getAll(keys);
    }

    @Override
    public Object remove(EsSaveCacheEnum cacheName, String accountId, String key) {
        IgniteCache cache = getCache(cacheName);
        // Any exception is logged and null is returned, the same null the caller sees for an
        // absent key.
        try {
            return cache.remove(generateKey(accountId, key));
        } catch (Exception e) {
            log.error("Remove key:{} from cache:{} occured exception.", generateKey(accountId, key), cacheName, e);
            return null;
        }
    }

    /**
     * Same error handling as the account-scoped remove, but the key is used as given.
     */
    @Override
    public Object remove(EsSaveCacheEnum cacheName, String key) {
        IgniteCache cache = getCache(cacheName);
        try {
            return cache.remove(key);
        } catch (Exception ex) {
            log.error("Remove key:{} from cache:{} occured exception.", key, cacheName, ex);
            return null;
        }
    }

    private String getNextId() {
        return UUID.randomUUID().toString();
    }

    /**
     * SqlQuery returns whole cache entries of the enum's value class, and args bind in order to
     * the ? placeholders in dml. The timeout is 10000 seconds, because TimeUnit.SECONDS is passed.
     */
    @Override
    public List query(EsSaveCacheEnum cacheName, String dml, Object... args) {
        SqlQuery query = new SqlQuery(cacheName.getClazz(), dml);
        query.setTimeout(10000, TimeUnit.SECONDS);
        query.setArgs(args);
        return cacheName.getIgniteCache().query(query).getAll();
    }

    /**
     * SqlFieldsQuery returns each row as a list of the selected columns rather than as a cache
     * entry.
     */
    @Override
    public List fieldQuery(EsSaveCacheEnum cacheName, String dml, Object... args) {
        SqlFieldsQuery query = new SqlFieldsQuery(dml);
        query.setTimeout(10000, TimeUnit.SECONDS);
        query.setArgs(args);
        return cacheName.getIgniteCache().query(query).getAll();
    }

    /**
     * save token to cache, return the token id (generated if the token has none);
     */
    @Override
    public String saveTokenToCache(Token token) {

        // The id is written back onto the token before saving, so the stored object and the
        // returned id match. The token is stored under the raw id, so it is read with the
        // two-argument get.
        if (null == token.getId()) {
            token.setId(getNextId());
        }
        String id = token.getId();
        save(EsSaveCacheEnum.TOKEN_CACHE, id, token);
        return id;
    }

}
