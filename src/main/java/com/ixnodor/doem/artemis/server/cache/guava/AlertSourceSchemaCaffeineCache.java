/*
 * Caches the set of schema field names per app id, loaded from AlertSourceSchemaDAO into a
 * Caffeine async cache whose entries expire one minute after they are written. get blocks on the
 * load and returns an empty set on failure. updateCache merges new fields into the cached set, and
 * invalidate drops an entry so the next get reloads it. The Cache interface's put and remove do
 * nothing here, so those two methods are the only ways to change entries other than expiry.
 */
package com.ixnodor.doem.artemis.server.cache.guava;

import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.dao.AlertSourceSchemaDAO;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 告警schema缓存
 */
@Component
public class AlertSourceSchemaCaffeineCache implements Cache<String, Set<String>> {

    private static final Logger log = LoggerFactory.getLogger(AlertSourceSchemaCaffeineCache.class);
    private volatile AsyncLoadingCache<String, Set<String>> alertSourceSchemaCache;
    @Autowired
    private AlertSourceSchemaDAO alertSourceSchemaDAO;

    @PostConstruct
    private void init() {
        // A failed load returns an empty set, which is cached for up to a minute, so get sees no
        // fields for that app id during that time unless invalidate is called.
        alertSourceSchemaCache = Caffeine.newBuilder()
                .expireAfterWrite(1L, TimeUnit.MINUTES)
                .maximumSize(10000L)
                .buildAsync((s, executor) -> CompletableFuture.supplyAsync(() -> {
                    try {
                        log.debug("get alertSourceSchema by appId from es..... appId : " + s);
                        return alertSourceSchemaDAO.doGetSchemaFieldsByappId(s);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&ERROR:get alertSourceSchema error from es....", e);
                        return Sets.newHashSet();
                    }
                }));

    }

    @Override
    public Set<String> get(String alertsourceId) {
        try {
            log.debug("get schemaField by alertsourceid from cache.... alertsourceid : " + alertsourceId);
            // The returned set is the instance held in the cache, so callers that modify it change
            // what later get calls see until the entry expires.
            return alertSourceSchemaCache.get(alertsourceId).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR: get assign rule from cache....", e);
            return Sets.newHashSet();
        }
    }

    @Override
    public void put(Set<String> value) {

    }

    @Override
    public void remove(Set<String> value) {

    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.ALERT_SOURCE_SCHEMA;
    }

    /**
     * Drops the entry for appId so that the next get or updateCache reads the fields from the DAO
     * again.
     */
    public void invalidate(String appId) {
        alertSourceSchemaCache.synchronous().invalidate(appId);
    }

    /**
     * Loads the current set (from the DAO on a miss), adds newFields to it in place, then puts it
     * back, which restarts the one-minute expiry. Example: a cached {a, b} merged with [b, c]
     * becomes {a, b, c}. A failure is only logged, and the cache keeps whatever it held.
     */
    public void updateCache(String appId, List<String> newFields) {
        try {
            log.info("update alert source schema!! : ");
            Set<String> curFields = alertSourceSchemaCache.get(appId).get();
            curFields.addAll(newFields);
            alertSourceSchemaCache.put(appId, CompletableFuture.completedFuture(curFields));
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR: update alert source schema fail....", e);
        }
    }
}
