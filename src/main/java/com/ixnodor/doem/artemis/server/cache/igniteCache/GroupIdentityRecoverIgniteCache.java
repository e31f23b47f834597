/*
 * Keeps an Integer per string key in an Ignite cache created on the first put, using atomic mode,
 * configured mode and backups, and a one-day touched expiry. Keys are grouped by a leading prefix.
 * getAndDeleteKeysByGroupIdentity collects and removes every key that starts with a given prefix.
 * Before the first put on this instance, get returns null and the scan returns an empty list.
 */
package com.ixnodor.doem.artemis.server.cache.igniteCache;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.dpm.common.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.cache.Cache;
import javax.cache.expiry.Duration;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GroupIdentityRecoverIgniteCache {

    private static final Logger log = LoggerFactory.getLogger(GroupIdentityRecoverIgniteCache.class);
    private final String cacheName = "group_recover_token";
    private IgniteCache<String, Integer> igniteCache = null;

    public void put(String key, Integer value) {
        if (igniteCache == null) {
            CacheConfiguration cacheConfiguration = new CacheConfiguration(cacheName);
            cacheConfiguration.setAtomicityMode(CacheAtomicityMode.ATOMIC);
            cacheConfiguration.setIndexedTypes(key.getClass(), value.getClass());
            cacheConfiguration.setCacheMode(CacheMode.valueOf(ConfigUtil.getConf().getString("ignite.cache.mode", "PARTITIONED").toUpperCase()));
            cacheConfiguration.setBackups(ConfigUtil.getConf().getInt("ignite.cache.backups", 1));
            // A touched policy means both reads and writes extend an entry's life by a full day.
            cacheConfiguration.setExpiryPolicyFactory(TouchedExpiryPolicy.factoryOf(Duration.ONE_DAY));
            igniteCache = CommonConfigUtils.getIgnite().getOrCreateCache(cacheConfiguration);
        }
        igniteCache.put(key, value);
    }

    public Integer get(String key) {
        if (igniteCache != null) {
            return igniteCache.get(key);
        }
        return null;
    }

    /**
     * Scans every entry in the cache. The match is a plain startsWith, so prefix "g1" also takes
     * "g10-a", and an empty prefix takes and deletes every key.
     */
    public List<String> getAndDeleteKeysByGroupIdentity(String groupIdentity) {
        List<String> keys = new ArrayList<>();
        if (igniteCache != null) {
            Iterator<Cache.Entry<String, Integer>> it = igniteCache.iterator();
            while (it.hasNext()) {
                Cache.Entry<String, Integer> cache = it.next();
                if (cache.getKey().startsWith(groupIdentity)) {
                    keys.add(cache.getKey());
                    // Each matching key is deleted as it is found, so the returned list names
                    // exactly the entries removed here.
                    igniteCache.remove(cache.getKey());
                }
            }
        }
        return keys;
    }
}
