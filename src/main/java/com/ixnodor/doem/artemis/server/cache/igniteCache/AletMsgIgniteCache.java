/*
 * Wraps a cluster-wide Ignite cache named "alert_msg" that maps string keys to maps of values,
 * created lazily on this instance's first put. It uses atomic mode, takes the cache mode and
 * backup count from configuration (defaults PARTITIONED and 1), and applies a two-minute touched
 * expiry, so every read or write resets an entry's timer. Until put has run on this instance, get,
 * containsKey and remove return null or false without contacting Ignite, even if the cluster
 * already holds data.
 */
package com.ixnodor.doem.artemis.server.cache.igniteCache;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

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
public class AletMsgIgniteCache {

    private static final Logger log = LoggerFactory.getLogger(AletMsgIgniteCache.class);
    private final String cacheName = "alert_msg";
    private IgniteCache<String, Map<String, Object>> igniteCache = null;

    public void put(String key, Map<String, Object> value) {
        if (igniteCache == null) {
            CacheConfiguration cacheConfiguration = new CacheConfiguration(cacheName);
            cacheConfiguration.setAtomicityMode(CacheAtomicityMode.ATOMIC);
            // The indexed types come from the runtime classes of the first key and value passed
            // in, not from the declared generic types.
            cacheConfiguration.setIndexedTypes(key.getClass(), value.getClass());
            // The configured name is upper-cased before the lookup, so "replicated" also works; a
            // name that is not a CacheMode constant makes valueOf throw.
            cacheConfiguration.setCacheMode(CacheMode.valueOf(CommonConfigUtils.getConf().getString("ignite.cache.mode", "PARTITIONED").toUpperCase()));
            cacheConfiguration.setBackups(CommonConfigUtils.getConf().getInt("ignite.cache.backups", 1));
            cacheConfiguration.setExpiryPolicyFactory(TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, 2)));
            // If the cache already exists in the cluster, getOrCreateCache returns it and this
            // configuration is not applied.
            igniteCache = CommonConfigUtils.getIgnite().getOrCreateCache(cacheConfiguration);
        }
        igniteCache.put(key, value);
    }

    public Map<String, Object> get(String key) {
        if (igniteCache != null) {
            return igniteCache.get(key);
        }
        return null;
    }

    public boolean containsKey(String key) {
        if (igniteCache != null) {
            return igniteCache.containsKey(key);
        }
        return false;
    }

    public boolean remove(String key) {
        if (igniteCache != null) {
            return igniteCache.remove(key);
        }
        return false;
    }
}
