/*
 * Stores string values under string keys in an Ignite cache created on the first put, with atomic
 * mode and with the mode and backup count read from configuration. The expiry policy is fixed when
 * the cache is created. The instance keeps its own handle, so get returns null until put has been
 * called on this same object.
 */
package com.ixnodor.doem.artemis.server.cache.igniteCache;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.dpm.common.util.ConfigUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.Duration;
import javax.cache.expiry.ModifiedExpiryPolicy;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存放钉钉token
 */
public class DingtalkTokenIgniteCache {

    private static final Logger log = LoggerFactory.getLogger(DingtalkTokenIgniteCache.class);
    private final static ConcurrentHashMap<String, IgniteCache> CACHE_MAP = new ConcurrentHashMap<>();
    private final String cacheName = "dingtalk_token";
    private IgniteCache<String, String> igniteCache = null;

    public void put(String key, String value, long expireTime) {
        if (igniteCache == null) {
            CacheConfiguration cacheConfiguration = new CacheConfiguration(cacheName);
            cacheConfiguration.setAtomicityMode(CacheAtomicityMode.ATOMIC);
            cacheConfiguration.setIndexedTypes(key.getClass(), value.getClass());
            cacheConfiguration.setCacheMode(CacheMode.valueOf(ConfigUtil.getConf().getString("ignite.cache.mode", "PARTITIONED").toUpperCase()));
            cacheConfiguration.setBackups(ConfigUtil.getConf().getInt("ignite.cache.backups", 1));
            // Only the call that creates the cache decides expiry: a first put with 7200 gives
            // every entry a 7200-second modified expiry, and the expireTime of later calls is
            // ignored. Zero or a negative value sets no expiry policy. A modified expiry resets on
            // create or update, not on reads.
            if (expireTime > 0) {
                cacheConfiguration.setExpiryPolicyFactory(ModifiedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, expireTime)));
            }
            igniteCache = CommonConfigUtils.getIgnite().getOrCreateCache(cacheConfiguration);
        }
        igniteCache.put(key, value);
    }

    public String get(String key) {
        if (igniteCache != null) {
            return igniteCache.get(key);
        }
        return null;
    }
}
