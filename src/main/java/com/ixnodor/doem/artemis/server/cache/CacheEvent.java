package com.ixnodor.doem.artemis.server.cache;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.BootApplicationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A change to a cached object, applied when the event is created: every Cache bean of the given
 * type in this JVM puts or removes cacheObj (see {@link Cache#operate}), read as the class of the
 * type as a message would be (a map of fields becomes the object). A cache that fails only logs,
 * so the change that published the event stands. Caches on other nodes catch up when their
 * entries expire.
 */
public class CacheEvent {

    private static final Logger log = LoggerFactory.getLogger(CacheEvent.class);

    @SuppressWarnings({"rawtypes", "unchecked"})
    public CacheEvent(Object cacheObj, Cache.CACHE_TYPE cacheType, Cache.ACTION_TYPE actionType) {
        for (Cache cache : BootApplicationContext.getApplicationContext().getBeansOfType(Cache.class).values()) {
            if (cache.type() == cacheType) {
                try {
                    cache.operate(actionType, cacheType.getCls().isInstance(cacheObj) ? cacheObj
                            : JSON.parseObject(JSON.toJSONString(cacheObj), cacheType.getCls()));
                } catch (RuntimeException e) {
                    log.error("#%&cache_error#%&cache event {} {} failed: {}", cacheType, actionType, e.toString());
                }
            }
        }
    }
}
