/*
 * Holds relevant-alert maps in one Caffeine async cache whose entries expire one minute after they
 * are written. On a miss the loader ignores the key and fetches the whole map from
 * RelevantAlertDAO, so each distinct key loads the full map separately. put stores a map under the
 * fixed key "RelevantResult". get blocks on the load and yields an empty map on failure, and
 * remove does nothing.
 */
package com.ixnodor.doem.artemis.server.cache.guava;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.dao.RelevantAlertDAO;
import com.ixnodor.doem.artemis.server.po.RelevantAlert;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelevantAlertCaffeineCache implements Cache<String, Map<String, RelevantAlert>> {

    private static final Logger log = LoggerFactory.getLogger(RelevantAlertCaffeineCache.class);
    private volatile AsyncLoadingCache<String, Map<String, RelevantAlert>> relevantAlertMapCache;
    @Autowired
    private RelevantAlertDAO relevantAlertDAO;

    /**
     * 构建写自动过期生成式缓存
     */
    @PostConstruct
    private void init() {
        // A failed load logs a warning and caches an empty map for that key until it expires one
        // minute later.
        relevantAlertMapCache = Caffeine.newBuilder()
                .expireAfterWrite(1L, TimeUnit.MINUTES)
                .maximumSize(10000L)
                .buildAsync((s, executor) -> CompletableFuture.supplyAsync(() -> {
                    try {
                        log.debug("load relevantAlertMap by jobName from ES.... : " + s);
                        return relevantAlertDAO.getRelevantAlertMap();
                    } catch (Exception e) {
                        log.warn("cannot get relevantAlertMap by jobName from ES....:" + s + " cause:" + e.getMessage());
                        return Maps.newHashMap();
                    }
                }));
    }

    @Override
    public Map<String, RelevantAlert> get(String key) {
        try {
            log.debug("get relevantAlertMap from cache......");
            // get(key) loads on a miss and get() blocks for the result. An interruption or an
            // execution failure returns a new empty map that is not cached.
            return relevantAlertMapCache.get(key).get();
        } catch (Exception e) {
            log.warn("WARN:get relevantAlertMap error from cache....");
            return Maps.newHashMap();
        }
    }

    @Override
    public void put(Map<String, RelevantAlert> relevantAlertMap) {
        log.debug("put relevantAlert into cache......" + JSON.toJSONString(relevantAlertMap));
        String dummyKey = "RelevantResult";  // just a dummy key, no practical meaning
        // The map is cached by reference, so later changes by the caller are visible through
        // get("RelevantResult") until the entry expires. A get with any other key still goes to
        // the DAO.
        relevantAlertMapCache.put(dummyKey, CompletableFuture.completedFuture(relevantAlertMap));
    }


    /**
     * This method does nothing, so entries leave only by expiry, by the 10000-entry size cap, or
     * when put overwrites the fixed key.
     */
    @Override
    public void remove(Map<String, RelevantAlert> value) {

    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.RELEVANT_ALERT;
    }
}
