/*
 * Caches alert silences read through AlertSilenceDAO in two Caffeine async loading caches: one
 * keyed by silence id and one holding silence lists keyed by account and alert source. Each cache
 * holds up to 10000 entries, and each entry expires one minute after it is written. get and list
 * block on the loading future and turn a failure into an empty result. After a silence changes,
 * put or remove replaces or drops its id entry and invalidates every list key that could contain
 * it, so the next list call reloads from the DAO; without those calls readers can see stale data
 * for up to a minute.
 */
package com.ixnodor.doem.artemis.server.cache.guava;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.ListCache;
import com.ixnodor.doem.artemis.server.dao.AlertSilenceDAO;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AlertSilenceCaffeineCache implements ListCache<String, AlertSilence> {

    private static final Logger log = LoggerFactory.getLogger(AlertSilenceCaffeineCache.class);

    /**
     * Both cache fields are assigned only in init, after alertSilenceDAO is injected, and are
     * volatile so request threads see the built caches; the loaders call the DAO only on a miss.
     */
    private volatile AsyncLoadingCache<String, AlertSilence> singleCache;
    private volatile AsyncLoadingCache<String, List<AlertSilence>> listCache;

    @Autowired
    private AlertSilenceDAO alertSilenceDAO;


    /**
     * 构建写自动过期生成式缓存
     */
    @PostConstruct
    private void init() {
        // A load that throws becomes an empty AlertSilence, which is cached like a real result
        // until it expires, so get returns that empty object for up to a minute after a failed
        // read. supplyAsync is given no executor, so loads run on the common fork-join pool rather
        // than on the executor Caffeine passes in.
        singleCache = Caffeine.newBuilder()
                .maximumSize(10000L)
                .expireAfterWrite(1L, TimeUnit.MINUTES)
                .buildAsync((s, executor) -> CompletableFuture.supplyAsync(() -> {
                    try {
                        log.debug("load AlertSilence by id from ES...... id : " + s);
                        return alertSilenceDAO.get(s);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&cannot get AlertSilence by id from cache {}", ExceptionUtils.getStackTrace(e));
                        return new AlertSilence();
                    }
                }));

        // Unlike the id cache, a failed list load rethrows, so the future completes exceptionally,
        // Caffeine drops the entry, and the next list call retries the DAO instead of reusing an
        // empty list.
        listCache = Caffeine.newBuilder()
                .maximumSize(10000L)
                .expireAfterWrite(1L, TimeUnit.MINUTES)
                .buildAsync((s, executor) -> CompletableFuture.supplyAsync(() -> {
                    try {
                        // key format: accountId@alertSourceId, an empty alertSourceId means all sources
                        String accountId = s.substring(0, s.indexOf("@"));
                        // Key "a1@s9" yields accountId "a1" and alertSourceId "s9". Key "a1@"
                        // yields an empty id and loads every silence of the account. A key without
                        // "@" makes substring throw, and nothing is cached.
                        String alertSourceId = s.substring(s.indexOf("@") + "@".length());

                        log.debug("get merge-rule list from es. The key is : " + s);
                        return alertSourceId.isEmpty() ?
                                alertSilenceDAO.listAllAlertSilences(accountId) :
                                alertSilenceDAO.listAlertSilences(accountId, alertSourceId);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&cannot get alert silence list from es. The key is :" + s + "error: {}", ExceptionUtils.getStackTrace(e));
                        throw new IllegalStateException(e);
                    }
                }));
    }


    @Override
    public AlertSilence get(String s) {
        try {
            log.debug("get alert silence from cache......");
            // get(s) starts a load on a miss and shares any load already pending for the same id;
            // the outer get() blocks until it finishes.
            return singleCache.get(s).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR:get alert silence error from cache....", e);
            return new AlertSilence();
        }
    }


    @Override
    public List<AlertSilence> list(String key) {
        try {
            log.debug("get alert silence list from cache. The key is : " + key);
            // Load failures from the list loader arrive here wrapped in an ExecutionException and
            // become an empty list that is not cached.
            return listCache.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&get none alert silence list from cache error...the key is : " + key);
            return new ArrayList<>();
        }
    }

    @Override
    public void put(AlertSilence alertSilence) {
        if (alertSilence == null) {
            return;
        }

        log.debug("put alert silence into cache.......");
        // The given object itself becomes the id entry and replaces any cached or pending value,
        // so the id cache does not wait for the DAO to be reread.
        singleCache.put(alertSilence.getId(), CompletableFuture.completedFuture(alertSilence));

        // A null flag counts as false. For an all-sources silence, invalidateAll drops every
        // cached list, including other accounts' lists, instead of computing the affected keys.
        // When the flag is false and the source list is empty, only the id entry changes and
        // cached lists remain until they expire.
        if (alertSilence.getAllAlertSources() != null && alertSilence.getAllAlertSources()) {
            listCache.synchronous().invalidateAll();
            log.debug("clear all list cache.");
        } else if (CollectionUtils.isNotEmpty(alertSilence.getAlertSources())) {
            log.debug("delete alert silence list from cache. the key is : " + JSON.toJSONString(alertSilence.getAlertSources()));
            alertSilence.getAlertSources().forEach(appId -> {
                // Example: account a1 with sources [s1, s2] invalidates the keys built for (a1,
                // s1) and (a1, s2).
                listCache.synchronous().invalidate(Cache.createCacheKey(alertSilence.getAccountId(), appId));
            });

            // The account-wide list, stored under the empty source id and loaded by
            // listAllAlertSilences, also holds this silence, so its key is dropped too.
            listCache.synchronous().invalidate(Cache.createCacheKey(alertSilence.getAccountId(), ""));
        }
    }

    @Override
    public void remove(AlertSilence alertSilence) {
        // Precondition: alertSilence is non-null, and unless allAlertSources is true it carries a
        // non-null alertSources list. An empty list still invalidates the account-wide key.
        String accountId = alertSilence.getAccountId();
        String id = alertSilence.getId();
        Boolean allAlertSources = alertSilence.getAllAlertSources();
        List<String> alertSources = alertSilence.getAlertSources();

        // The id entry is invalidated rather than replaced, so the next get reloads the silence
        // from the DAO.
        singleCache.synchronous().invalidate(id);

        if (allAlertSources != null && allAlertSources) {
            listCache.synchronous().invalidateAll();
            log.debug("clear all list cache.");
        } else {
            alertSources.forEach(appId -> {
                String key = Cache.createCacheKey(accountId, appId);
                listCache.synchronous().invalidate(key);
                log.debug("delete alert silence list from cache. the key is : " + key);
            });
            listCache.synchronous().invalidate(Cache.createCacheKey(accountId, ""));
        }
    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.ALERT_SILENCE;
    }
}
