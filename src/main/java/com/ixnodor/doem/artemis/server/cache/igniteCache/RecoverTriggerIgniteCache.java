/*
 * Keeps one RecoverTrigger per key in an Ignite cache that is created when the class loads, so the
 * Ignite instance must already be available at that point. Entries use a one-hour touched expiry.
 * checkAndAdd acts as a gate: it stores a new trigger and returns true only when no trigger exists
 * for the key, or when the stored trigger is not STARTED and its end time plus the interval has
 * passed.
 */
package com.ixnodor.doem.artemis.server.cache.igniteCache;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.recover.RecoverTrigger;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.dpm.common.util.ConfigUtil;

import javax.cache.expiry.Duration;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverTriggerIgniteCache {

    private static final Logger log = LoggerFactory.getLogger(RecoverTriggerIgniteCache.class);

    private static final String cacheName = "recover_trigger";
    private static IgniteCache<String, RecoverTrigger> igniteCache = null;

    static {
        if (igniteCache == null) {
            CacheConfiguration cacheConfiguration = new CacheConfiguration(cacheName);
            cacheConfiguration.setAtomicityMode(CacheAtomicityMode.ATOMIC);
            // The indexed types are fixed to String and RecoverTrigger here rather than taken from
            // the runtime classes of values.
            cacheConfiguration.setIndexedTypes(String.class, RecoverTrigger.class);
            cacheConfiguration.setCacheMode(CacheMode.valueOf(ConfigUtil.getConf().getString("ignite.cache.mode", "PARTITIONED").toUpperCase()));
            cacheConfiguration.setBackups(ConfigUtil.getConf().getInt("ignite.cache.backups", 1));
            cacheConfiguration.setExpiryPolicyFactory(TouchedExpiryPolicy.factoryOf(Duration.ONE_HOUR));
            igniteCache = CommonConfigUtils.getIgnite().getOrCreateCache(cacheConfiguration);
        }
    }
    
    public RecoverTrigger get(String key) {
        if (igniteCache != null) {
            return igniteCache.get(key);
        }
        return null;
    }

    public void remove(String key){
        if(igniteCache != null){
            igniteCache.remove(key);
        }
    }
    public void put(String key, RecoverTrigger value){
        igniteCache.put(key, value);
    }

    /**
     * Synchronized on this object only, so calls through other instances or on other nodes are not
     * serialized with this one. Example: if the stored trigger ended at 10000 ms and the interval
     * is 5000, a call at 14000 returns false and a call at 15000 stores the new trigger and
     * returns true.
     */
    public synchronized boolean checkAndAdd(String key,RecoverTrigger value, long interval){
        // Logs every entry in the cache on each call, which means a full iteration over the cache.
        igniteCache.forEach(obj->log.info("key:{}, value:{}", obj.getKey(), obj.getValue()));
        RecoverTrigger recoverTrigger = igniteCache.get(key);
        if(recoverTrigger != null) {
            // The status is compared case-insensitively with the enum's name.
            if (StatusEnum.STARTED.toString().equalsIgnoreCase(recoverTrigger.getStatus())) {
                log.info("trigger of {} is started", key);
                return false;
            }
            long endtTime = recoverTrigger.getEndTime();
            if (System.currentTimeMillis() < (endtTime + interval)) {
                log.info("RecoverTrigger is :{}, interval is :{}", JSON.toJSONString(recoverTrigger), interval);
                return false;
            }
        }else{
            log.info("no record of {}", key);
        }
        // Replaces any trigger already stored under this key.
        igniteCache.put(key, value);
        return true;
    }


}
