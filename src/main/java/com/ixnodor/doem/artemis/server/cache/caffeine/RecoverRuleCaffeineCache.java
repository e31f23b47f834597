/*
 * Caches recover rules in two asynchronous Caffeine caches whose entries expire one minute after
 * writing: one holds a single rule under account id "@" rule id, the other holds the rules of a
 * source under account id "@" source id. Misses in both are loaded from RecoverRuleDAO. put and
 * remove first update or drop the single entry and then drop the list entries of every source the
 * rule names. The next list call for those sources then reloads from the DAO instead of returning
 * a list without the change.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.ListCache;
import com.ixnodor.doem.artemis.server.dao.RecoverRuleDAO;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.po.Source;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecoverRuleCaffeineCache implements ListCache<String, RecoverRule> {
    private static final Logger log = LoggerFactory.getLogger(RecoverRuleCaffeineCache.class);

    /**
     * Both caches are built in the constructor, so they exist before the bean can be used.
     */
    private volatile AsyncLoadingCache<String, RecoverRule> singleCache;
    private volatile AsyncLoadingCache<String, List<RecoverRule>> listCache;

    @Autowired
    public RecoverRuleCaffeineCache(final RecoverRuleDAO recoverRuleDAO) {
        this.singleCache = Caffeine.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .maximumSize(10000)
                .buildAsync((key, executor) -> CompletableFuture.supplyAsync(() -> {
                    final String[] keys = key.split("@");
                    // A key with fewer than two parts completes with null, so no entry is stored
                    // and get returns null.
                    if (keys.length < 2) {
                        return null;
                    }
                    final String accountId = keys[0];
                    final String id = keys[1];
                    log.debug("load RecoverRule by id from ES.... id : " + id);
                    try {
                        // A DAO failure also yields null, so the same id is read again on the next
                        // get.
                        return recoverRuleDAO.get(accountId, id);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&ERROR:get RecoverRule error from es....", e);
                        return null;
                    }
                }));
        this.listCache = Caffeine.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .maximumSize(10000)
                .buildAsync((key, executor) -> CompletableFuture.supplyAsync(() -> {
                    final String[] keys = key.split("@");
                    if (keys.length < 2) {
                        return null;
                    }
                    final String accountId = keys[0];
                    final String sourceId = keys[1];
                    log.debug("load RecoverRule by appId from ES.... mergeRuleId : " + sourceId);
                    try {
                        return recoverRuleDAO.listAllRecoverRule(accountId, sourceId);
                    } catch (Exception e) {
                        log.error("#%&cache_error#%&ERROR:get RecoverRule error from es....", e);
                        // Unlike the single cache, a failed list load stores an empty list. list
                        // returns it for up to a minute, so a DAO failure hides every rule of that
                        // source until the entry expires.
                        return Lists.newArrayList();
                    }
                }));
    }

    @Override
    public RecoverRule get(final String key) {
        try {
            log.debug("get assignRule by id from cache.... id : " + key);
            return this.singleCache.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR: get assign rule from cache....", e);
            return null;
        }
    }

    @Override
    public List<RecoverRule> list(final String key) {
        try {
            log.debug("get list assignRule by appId from cache.... appId : " + key);
            // Gives null for a key with fewer than two parts or when waiting on the future fails,
            // but an empty list after a DAO failure.
            return this.listCache.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR: get assign rule list from cache.....", e);
            return null;
        }
    }

    @Override
    public void put(final RecoverRule recoverRule) {
        log.debug("put recoverRule into cache.... " + JSON.toJSONString(recoverRule));
        this.singleCache.put(Cache.createCacheKey(recoverRule.getAccountId(), recoverRule.getId()), CompletableFuture.completedFuture(recoverRule));
        // Only the sources on the rule as passed in are cleared; if an update dropped a source,
        // that source's list keeps the old rule until it expires.
        this.invalidateFromListCache(recoverRule);
    }

    @Override
    public void remove(final RecoverRule recoverRule) {
        log.debug("remove recoverRule from cache.... " + JSON.toJSONString(recoverRule));
        // Drops the entry through the synchronous view; the next get loads the rule from the DAO
        // again.
        this.singleCache.synchronous().invalidate(Cache.createCacheKey(recoverRule.getAccountId(), recoverRule.getId()));
        this.invalidateFromListCache(recoverRule);
    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.RECOVER_RULE;
    }

    private void invalidateFromListCache(final RecoverRule recoverRule) {
        // A rule with no sources clears no list entries. Source ids go into a set first so that
        // each list key is invalidated once; sources s1, s1, s2 give two invalidations.
        if (CollectionUtils.isNotEmpty(recoverRule.getSources())) {
            final Set<String> sourceIdSet = new HashSet<>();
            for (final Source source : recoverRule.getSources()) {
                sourceIdSet.add(source.getSourceId());
            }
            log.debug("clear listAssignRule cache... IdSet : " + JSON.toJSONString(sourceIdSet));
            sourceIdSet.forEach(sourceId -> {
                this.listCache.synchronous().invalidate(Cache.createCacheKey(recoverRule.getAccountId(), sourceId));
            });
        }
    }
}
