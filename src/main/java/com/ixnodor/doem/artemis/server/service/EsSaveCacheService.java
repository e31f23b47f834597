/*
 * Declares a cache API split by EsSaveCacheEnum, where each entry is addressed by a key and
 * optionally a field. It offers single and bulk reads, removals that return an Object, variadic
 * queries, and storing a Token in exchange for a String.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.po.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EsSaveCacheService {

    /**
     * The overloads with a field address one value inside a key, while the forms without one
     * address the key as a whole.
     */
    void save(EsSaveCacheEnum saveCacheEnum, String key, String field, Object value);

    void save(EsSaveCacheEnum saveCacheEnum, String key, Object value);

    Object get(EsSaveCacheEnum saveCacheEnum, String key, String field);

    Map getAll(EsSaveCacheEnum saveCacheEnum, String key, Set<String> fields);

    Object get(EsSaveCacheEnum saveCacheEnum, String key);

    /**
     * Reads in bulk across a set of keys, whereas the getAll above reads a set of fields under one
     * key.
     */
    Map getAll(EsSaveCacheEnum saveCacheEnum, Set<String> keys);

    Object remove(EsSaveCacheEnum saveCacheEnum, String key, String field);

    Object remove(EsSaveCacheEnum saveCacheEnum, String key);

    /**
     * @param saveCacheEnum
     * @param key
     * @param params        : if query one, just remain one param is key
     * @return
     */
    public List query(EsSaveCacheEnum saveCacheEnum, String key, Object... params);

    public List fieldQuery(EsSaveCacheEnum saveCacheEnum, String key, Object... params);

    String saveTokenToCache(Token token);
}
