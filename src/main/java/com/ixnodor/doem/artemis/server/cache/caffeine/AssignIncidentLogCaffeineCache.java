/*
 * Caches whether an incident was already sent under an assign rule since it last opened, answering
 * misses from IncidentLogDAO. A key has four "@"-separated parts: account, incident, rule and
 * last-open time. The loader compares the creation time of the log from getLatestSendIncidentLog
 * with that time. put and remove build the key from an AssignIncidentLog through
 * Cache.createCacheKey, so callers can record or drop a result without a lookup. list always
 * returns null.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.dto.AssignIncidentLog;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.ListCache;
import com.ixnodor.doem.artemis.server.dao.IncidentLogDAO;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.cache.integration.CacheLoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 分派事件日志本地缓存管理
 */
@Component
public class AssignIncidentLogCaffeineCache implements ListCache<String, AssignIncidentLog> {

	private static final Logger log = LoggerFactory.getLogger(AssignIncidentLogCaffeineCache.class);

	private volatile AsyncLoadingCache<String, AssignIncidentLog> singleCache;

	/**
	 * Idle time in minutes before an entry expires; 1440 minutes is one day. Expiry counts from
	 * the last access, so a key that is read often can stay longer.
	 */
	private int incidentLogExpireTime = 1440;


	@Autowired
	private IncidentLogDAO incidentLogDAO;


	@PostConstruct
	private void init() {

		this.singleCache = Caffeine.newBuilder()
				.expireAfterAccess(this.incidentLogExpireTime, TimeUnit.MINUTES)
				.maximumSize(10000)
				.buildAsync((String key, Executor executor) ->
						CompletableFuture.supplyAsync(() -> {
							String[] keys = key.split("@");
							// split never returns null, so only the length check matters. A
							// three-part key such as "a@i@r" fails the load with
							// CacheLoaderException before the DAO is called.
							if (keys == null || keys.length != 4) {
								throw new CacheLoaderException("Invalid Key:" + key);
							}
							String accountId = keys[0];
							String incidentId = keys[1];
							String assignRuleId = keys[2];
							String lastOpentTimestampStr = keys[3];
							// A non-numeric fourth part throws NumberFormatException here, outside
							// the try, so the load fails the same way as a wrong part count.
							long lastOpentTimestamp = Long.parseLong(lastOpentTimestampStr);
							log.debug("load assign incident log by incidentid, assignRuleid and lastOpenTime from ES.... incidentId : {}, assignRuleId:{}, lastOpenTimestamp:{}", incidentId, assignRuleId, lastOpentTimestamp);
							try {
//								es方案
								IncidentLog incidentLog = this.incidentLogDAO.getLatestSendIncidentLog(accountId, incidentId, assignRuleId, null,null);
								boolean isAssigned = false;
								if (incidentLog != null) {
									long createdTime = incidentLog.getCreatedTime().getTime();
									// The incident counts as assigned only if the log was created
									// at or after the last open. With a last open of 1000, a log
									// created at 1000 gives true and one created at 999 gives
									// false.
									if (createdTime >= lastOpentTimestamp) {
										isAssigned = true;
									}
								}
								// A missing log still produces an entry with the assigned flag
								// false, so an absent log is cached as well.
								return new AssignIncidentLog(accountId,incidentId, assignRuleId, lastOpentTimestamp, isAssigned);
							} catch (Exception e) {
								log.error("#%&cache_error#%&ERROR: get assign incident log from es failed.", e);
								// Returning null keeps DAO failures out of the cache, so the next
								// get retries the query.
								return null;
							}
						})
				);
	}


	@Override
	public AssignIncidentLog get(String key) {
		try {
			log.debug("get assign incident log from local cache.... id : " + key);
			// A failed load surfaces as an ExecutionException, which is logged here and returned
			// as null. A bad key and a DAO failure therefore look the same to callers.
			return this.singleCache.get(key).get();
		} catch (Exception e) {
			log.error("#%&cache_error#%&ERROR: get assign incident log from local cache....", e);
		}
		return null;
	}

	@Override
	public List<AssignIncidentLog> list(String key) {
		return null;
	}

	@Override
	public void put(AssignIncidentLog assignIncidentLog) {
		log.debug("put AssignIncidentLog to cache.... " + JSON.toJSONString(assignIncidentLog));
		String accountId = assignIncidentLog.getAccountId();
		String incidentId = assignIncidentLog.getIncidentId();
		String assignRuleId = assignIncidentLog.getAssignRuleId();
		long lastOpenTimestamp = assignIncidentLog.getLastOpenTimestamp();
		// Joins incident, rule and timestamp with "@" before the account is added. For example,
		// incident i1, rule r2 and time 1000 give "i1@r2@1000".
		String id = incidentId.concat("@").concat(assignRuleId).concat("@").concat(lastOpenTimestamp + "");
		String key = Cache.createCacheKey(accountId, id);
		// The synchronous view stores the value at once, replacing any loaded or in-flight entry
		// for the key, without running the loader.
		this.singleCache.synchronous().put(key, assignIncidentLog);
	}

	@Override
	public void remove(AssignIncidentLog assignIncidentLog) {
		log.debug("remove AssignIncidentLog from cache.... " + JSON.toJSONString(assignIncidentLog));
		String accountId = assignIncidentLog.getAccountId();
		String incidentId = assignIncidentLog.getIncidentId();
		String assignRuleId = assignIncidentLog.getAssignRuleId();
		long lastOpenTimestamp = assignIncidentLog.getLastOpenTimestamp();
		String id = incidentId.concat("@").concat(assignRuleId).concat("@").concat(lastOpenTimestamp + "");

		String key = Cache.createCacheKey(accountId, id);
		// The key must be built exactly as in put, or the invalidation misses the stored entry.
		this.singleCache.synchronous().invalidate(key);
	}

	@Override
	public CACHE_TYPE type() {
		return CACHE_TYPE.ASSIGN_INCIDENTLOG;
	}
}
