/*
 * Keeps three Caffeine async caches of alert sources in front of the DAO: one keyed by id, one by
 * app key, and one of lists keyed by a string that begins with an account id. Each cache loads a
 * missing key through a CompletableFuture that calls the DAO and, on any exception, completes with
 * an empty AlertSource or an empty list instead of failing. Entries expire one minute after being
 * written, and each cache holds at most 10000 entries. The public getters block on these futures
 * and also turn failures into empty results. All caches stay null until init runs after injection,
 * so no other method works before then.
 */
package com.ixnodor.doem.artemis.server.cache.guava.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class AlertSourceCaffeineCacheImpl implements AlertSourceCaffeineCache {
    private static final Logger log = LoggerFactory.getLogger(AlertSourceCaffeineCacheImpl.class);

    /**
     * Volatile so that the caches assigned once in init are visible to every thread that reads
     * them later.
     */
    private volatile AsyncLoadingCache<String, AlertSource> alertSourceCacheByAppKey;
    private volatile AsyncLoadingCache<String, AlertSource> alertSourceCacheById;
    private volatile AsyncLoadingCache<String, List<AlertSource>> listCache;

    @Autowired
    private AlertSourceDAO alertSourceDAO;

    @PostConstruct
    private void init() {
        // The executor Caffeine passes in is ignored; the returned future runs on
        // CompletableFuture's default pool.
        alertSourceCacheByAppKey = Caffeine.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .maximumSize(10000)
                .buildAsync((key, executor) -> getAlertSourceByAppKey(key));


        alertSourceCacheById = Caffeine.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .maximumSize(10000)
                .buildAsync((key, executor) -> getAlertSourceById(key));

        listCache = Caffeine.newBuilder()
                .maximumSize(10000)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .buildAsync((key, executor) -> {
                    return CompletableFuture.supplyAsync(() -> {
                        try {
                            // the account id is the part of the key before "@"
                            String accountId = key.contains("@") ? key.substring(0, key.indexOf("@")) : key;
                            log.debug("get alert-source list from es. The key is : " + key);
                            return alertSourceDAO.listAllAlertSources(accountId);
                        } catch (Exception e) {
                            log.error("cannot get alert-source list from es. The key is :" + key + "error: {}", ExceptionUtils.getStackTrace(e));
                            // The empty list is cached like a real result, so the DAO is not asked
                            // again for this key until the entry expires.
                            return Lists.newArrayList();
                        }
                    });
                });
    }

    @Override
    public AlertSource get(String key) {
        try {
            log.debug("get alertSource by id from cache..... id :  " + key);
            // Blocks until the load finishes. A failed wait and a failed load (whose loader
            // already returned an empty object) both give the caller a fresh empty AlertSource.
            return alertSourceCacheById.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR:get alertSource by id error from cache....", e);
            return new AlertSource();
        }
    }

    @Override
    public AlertSource getByAppKey(String appKey) {
        try {
            log.debug("get alertSource by appKey from cache..... appKey :  " + appKey);
            return alertSourceCacheByAppKey.get(appKey).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR:get alertSource by appKey error from cache....", e);
            return new AlertSource();
        }
    }

    @Override
    public void put(AlertSource alertSource) {
        log.debug("put alertSource into cache......" + JSON.toJSONString(alertSource));
        // Both caches hold the same instance, so later reads by either id or app key skip the DAO.
        // The list cache is not updated and can return older lists until its entries expire.
        alertSourceCacheById.put(alertSource.getId(), CompletableFuture.completedFuture(alertSource));
        alertSourceCacheByAppKey.put(alertSource.getAppKey(), CompletableFuture.completedFuture(alertSource));
    }

    @Override
    public void remove(AlertSource alertSource) {

    }


    @Override
    public Cache.CACHE_TYPE type() {
        return Cache.CACHE_TYPE.ALERT_SOURCE;
    }

    @Override
    public CompletableFuture<AlertSource> getAlertSourceByAppKey(String appKey) {
        // The DAO call runs inside the future. Any exception it throws is logged and replaced by
        // an empty AlertSource, so the cache stores that result as if it were a real entry.
        return CompletableFuture.supplyAsync(() -> {
            try {
                log.debug("get alertSource by appKey form es.... appKey : " + appKey);
                return alertSourceDAO.doGetAlertSourceByAppkey(appKey);
            } catch (Exception e) {
                log.error("#%&cache_error#%&" + "ERROR:get alertSource by appkey error from es.... appkey" + appKey, e);
                return new AlertSource();
            }
        });
    }

    @Override
    public CompletableFuture<AlertSource> getAlertSourceById(String id) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                log.debug("get alertSource by id from es..... id :  " + id);
                return alertSourceDAO.doGetAlertSourceById(id);
            } catch (Exception e) {
                log.error("#%&cache_error#%&" + "ERROR:get alertSource by id error from es.... id:" + id, e);
                return new AlertSource();
            }
        });
    }

    @Override
    public List<AlertSource> listAlertSource(String key) {
        try {
            log.debug("get alertSource list from cache. The key is : " + key);
            // On failure only the key is logged, not the exception, and the method falls through
            // to return an empty list.
            return listCache.get(key).get();
        } catch (Exception e) {
            log.error("get none alertSource list from cache error...the key is : " + key);
        }
        return new ArrayList<>();
    }
}
