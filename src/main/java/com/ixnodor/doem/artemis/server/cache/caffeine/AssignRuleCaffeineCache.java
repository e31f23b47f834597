/*
 * Keeps two Caffeine caches of assign rules loaded from AssignRuleDAO. One holds single rules
 * keyed by account and rule id. The other holds every rule of a merge rule, keyed by account and
 * merge rule id. Both need keys with at least two "@"-separated parts, expire one minute after
 * writing and hold up to 10000 entries. put and remove update the single cache and clear the list
 * entries of each merge rule the rule belongs to, so list reloads.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.ListCache;
import com.ixnodor.doem.artemis.server.dao.AssignRuleDAO;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 分派规则本地缓存管理
 */
@Component
public class AssignRuleCaffeineCache implements ListCache<String, AssignRule> {

	private static final Logger log = LoggerFactory.getLogger(AssignRuleCaffeineCache.class);

	private volatile AsyncLoadingCache<String, AssignRule> singleCache;
	private volatile AsyncLoadingCache<String, List<AssignRule>> listCache;

	@Autowired
	private AssignRuleDAO assignRuleDAO;

	@PostConstruct
	private void init() {
		this.singleCache = Caffeine.newBuilder()
				.expireAfterWrite(1, TimeUnit.MINUTES)
				.maximumSize(10000)
				.buildAsync((String key, Executor executor) ->
						CompletableFuture.supplyAsync(() -> {
							String[] keys = key.split("@");
							// A key without "@", such as "acc1", loads null without calling the
							// DAO. Parts after the second are ignored.
							if (keys.length < 2) {
								return null;
							}
							String accountId = keys[0];
							String id = keys[1];
							log.debug("load assignRule by id from ES.... id : " + id);
							try {
								return this.assignRuleDAO.get(accountId, id);
							} catch (Exception e) {
								log.error("#%&cache_error#%&ERROR:get assignRule error from es....", e);
							}
							// Null also follows a logged DAO failure. Since a null load is not
							// stored, the next get tries again.
							return null;
						})
				);
		this.listCache = Caffeine.newBuilder()
				.expireAfterWrite(1, TimeUnit.MINUTES)
				.maximumSize(10000)
				.buildAsync((String key, Executor executor) ->
						CompletableFuture.supplyAsync(() -> {
							String[] keys = key.split("@");
							if (keys.length < 2) {
								return null;
							}
							String accountId = keys[0];
							String mergeRuleId = keys[1];
							log.debug("load assignRule by appId from ES.... mergeRuleId : " + mergeRuleId);
							try {
								// Loads the whole group for one merge rule, so a single list entry
								// depends on many single rules; invalidateFromListCache keeps the
								// two caches in step.
								return this.assignRuleDAO.listAllAssignRule(accountId, mergeRuleId);
							} catch (Exception e) {
								log.error("#%&cache_error#%&ERROR:get assignRule error from es....", e);
							}
							// Like the single cache, a failed list load returns null, which is not cached.
							return null;
						})
				);
	}


	@Override
	public AssignRule get(String key) {
		try {
			log.debug("get assignRule by id from cache.... id : " + key);
			// Both lookups block on the load and turn any failure into null.
			return this.singleCache.get(key).get();
		} catch (Exception e) {
			log.error("#%&cache_error#%&ERROR: get assign rule from cache....", e);
		}
		return null;
	}

	@Override
	public List<AssignRule> list(String key) {
		try {
			log.debug("get list assignRule by appId from cache.... appId : " + key);
			return this.listCache.get(key).get();
		} catch (Exception e) {
			log.error("#%&cache_error#%&ERROR: get assign rule list from cache.....", e);
		}
		return null;
	}

	@Override
	public void put(AssignRule assignRule) {
		log.debug("put assignRule into cache.... " + JSON.toJSONString(assignRule));
		// Wrapping the rule in a completed future stores it directly, replacing any cached or
		// loading value, without running the loader.
		this.singleCache.put(Cache.createCacheKey(assignRule.getAccountId(), assignRule.getId()), CompletableFuture.completedFuture(assignRule));
		// Runs after the single entry is updated, so the next list call for any of the rule's
		// merge rules reloads from the DAO.
		invalidateFromListCache(assignRule);
	}

	@Override
	public void remove(AssignRule assignRule) {
		log.debug("remove assignRule from cache.... " + JSON.toJSONString(assignRule));
		this.singleCache.synchronous().invalidate(Cache.createCacheKey(assignRule.getAccountId(), assignRule.getId()));
		invalidateFromListCache(assignRule);
	}

	@Override
	public CACHE_TYPE type() {
		return CACHE_TYPE.ASSIGN_RULE;
	}

	/**
	 * Collects the merge rule ids of the rule's Rule entries and invalidates the list entry for
	 * each one. A rule with null or empty rules touches nothing. For example, merge rule ids m1,
	 * m1 and m2 invalidate two keys.
	 */
	private void invalidateFromListCache(AssignRule rule) {
		//单个分派策略变更后，需要清除所在合并策略组的缓存，所以也需要清除listCache。
		if (CollectionUtils.isNotEmpty(rule.getRules())) {
			// The set drops duplicate ids, so each list key is invalidated once.
			Set<String> mergeRuleIdSet = new HashSet<>();
			for (Rule rule1 : rule.getRules()) {
				String ruleId = rule1.getMergeRuleId();
				mergeRuleIdSet.add(ruleId);
			}
			log.debug("clear listAssignRule cache... IdSet : " + JSON.toJSONString(mergeRuleIdSet));
			mergeRuleIdSet.forEach((mergeRuleId) -> {
				listCache.synchronous().invalidate(Cache.createCacheKey(rule.getAccountId(), mergeRuleId));
			});
		}
	}
}
