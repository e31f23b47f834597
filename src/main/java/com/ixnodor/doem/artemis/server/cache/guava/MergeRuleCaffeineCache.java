/*
 * Caches merge rules from MergeRuleDAO in two Caffeine async loading caches, one per rule id and
 * one holding rule lists per account and app id, each limited to 10000 entries that expire one
 * minute after they are written. Readers call get or list, which block on the load and return an
 * empty rule or an empty list on failure. After changing a rule, writers call put or remove so
 * that its id entry is replaced or dropped and every list that could contain it is invalidated;
 * otherwise readers see stale data for up to a minute.
 */
package com.ixnodor.doem.artemis.server.cache.guava;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.ListCache;
import com.ixnodor.doem.artemis.server.dao.MergeRuleDAO;
import com.ixnodor.doem.artemis.server.po.MergeRule;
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
public class MergeRuleCaffeineCache implements ListCache<String, MergeRule> {

    private static final Logger log = LoggerFactory.getLogger(MergeRuleCaffeineCache.class);


    /**
     * Both caches are assigned in init, which Spring runs after mergeRuleDAO is injected. The
     * loaders call the DAO lazily on a miss, so init itself does no I/O.
     */
    private volatile AsyncLoadingCache<String, MergeRule> singleCache;
    private volatile AsyncLoadingCache<String, List<MergeRule>> listCache;

    @Autowired
    private MergeRuleDAO mergeRuleDAO;


    /**
     * 构建写自动过期生成式缓存
     */
    @PostConstruct
    private void init() {
        //单个记录缓存
        singleCache = Caffeine.newBuilder()
                .maximumSize(10000L)
                .expireAfterWrite(1L, TimeUnit.MINUTES)
                .buildAsync((s, executor) -> CompletableFuture.supplyAsync(() -> {
                    // Load errors are turned into an empty MergeRule, which Caffeine then caches
                    // as this id's value until it expires. supplyAsync is given no executor, so
                    // loading runs on the common fork-join pool.
                    try {
                        log.debug("load mergeRule by id from ES...... id : "+s);
                        return mergeRuleDAO.get(s);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&cannot get mergeRule by id from cache {}", ExceptionUtils.getStackTrace(e));
                        return new MergeRule();
                    }
                }));

        //list记录缓存
        listCache = Caffeine.newBuilder()
                .maximumSize(10000L)
                .expireAfterWrite(1L, TimeUnit.MINUTES)
                .buildAsync((s, executor) -> CompletableFuture.supplyAsync(() -> {
                    try {
                        // key format: accountId@appId, an empty appId means all sources
                        String accountId = s.substring(0, s.indexOf("@"));
                        // Key "7@app1" yields accountId "7" and appId "app1". Key "7@" yields an
                        // empty appId and loads all rules of the account. Without "@", substring
                        // throws and nothing is cached.
                        String appId = s.substring(s.indexOf("@") + "@".length(), s.length());

                        log.debug("get merge-rule list from es. The key is : " + s);
                        return appId.isEmpty() ?
                                mergeRuleDAO.listAllMergeRules(accountId) :
                                mergeRuleDAO.listMergeRules(accountId, appId);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&cannot get merge-rule list from es. The key is :" + s + "error: {}", ExceptionUtils.getStackTrace(e));
                        // Rethrowing makes the future fail, so Caffeine removes the entry, list
                        // returns an uncached empty list, and the next call retries the DAO.
                        throw new IllegalStateException(e);
                    }
                }));
    }


    @Override
    public MergeRule get(String s) {
        try {
            log.debug("get merge-rule from cache......");
            // Concurrent get calls for the same missing id share one pending load, and the
            // blocking get() waits for it.
            return singleCache.get(s).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR:get merge-rule error from cache....", e);
            return new MergeRule();
        }
    }


    @Override
    public List<MergeRule> list(String key) {
        try {
            log.debug("get merge-rule list from cache. The key is : " + key);
            return listCache.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&get none merge-rule list from cache error...the key is : " + key);
            return new ArrayList<>();
        }
    }

    @Override
    public void put(MergeRule mergeRule) {
        if (mergeRule == null) {
            return;
        }

        log.debug("put merge-rule into cache.......");
        // The caller's object is cached by reference as the id entry, replacing any cached or
        // pending value.
        singleCache.put(mergeRule.getId(), CompletableFuture.completedFuture(mergeRule));
        // For a rule covering all alert sources, the whole list cache, across all accounts, is
        // cleared instead of computing the affected keys. A rule with no flag and no sources
        // leaves the lists untouched until they expire.
        if (mergeRule.getAllAlertSources()) {
            listCache.synchronous().invalidateAll();
            log.debug("clear all list cache.");
        } else if (CollectionUtils.isNotEmpty(mergeRule.getAlertSources())) {
            log.debug("delete merge-rule list from cache. the key is : " + JSON.toJSONString(mergeRule.getAlertSources()));
            mergeRule.getAlertSources().forEach(appId -> {
                // Example: account 7 with sources [app1, app2] invalidates the keys for (7, app1)
                // and (7, app2), plus the account-wide key below.
                listCache.synchronous().invalidate(Cache.createCacheKey(mergeRule.getAccountId(), appId));
            });

            // The account-wide list, loaded by listAllMergeRules under the empty app id, also
            // holds this rule, so its key is dropped.
            listCache.synchronous().invalidate(Cache.createCacheKey(mergeRule.getAccountId(), ""));
        }
    }

    @Override
    public void remove(MergeRule mergeRule) {
        String accountId = mergeRule.getAccountId();
        String id = mergeRule.getId();
        Boolean allAlertSources = mergeRule.getAllAlertSources();
        List<String> alertSources = mergeRule.getAlertSources();

        // The id entry is dropped rather than replaced, so the next get reloads the rule from the
        // DAO.
        singleCache.synchronous().invalidate(id);

        // Precondition: mergeRule is non-null, its allAlertSources flag is set, and alertSources
        // is non-null when the flag is false.
        if (allAlertSources) {
            listCache.synchronous().invalidateAll();
            log.debug("clear all list cache.");
        } else {
            alertSources.forEach(appId -> {
                String key = Cache.createCacheKey(accountId, appId);
                listCache.synchronous().invalidate(key);
                log.debug("delete merge-rule list from cache. the key is : " + key);
            });
            // The account-wide key is dropped even when alertSources is empty, because that list
            // is built from every rule of the account.
            listCache.synchronous().invalidate(Cache.createCacheKey(accountId, ""));
        }
    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.MERGE_RULE;
    }

}
