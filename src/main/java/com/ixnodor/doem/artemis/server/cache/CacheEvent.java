package com.ixnodor.doem.artemis.server.cache;

import com.ixnodor.doem.artemis.boot.BootApplicationContext;

/**
 * A change to a cached object, applied when the event is created: every Cache bean of the given
 * type in this JVM puts or removes cacheObj (see {@link Cache#operate}). Caches on other nodes
 * catch up when their entries expire. An object not of the type's class (the schema REMOVE sends a
 * map) is not applied, as a remote listener would fail to read it without failing the sender.
 */
public class CacheEvent {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public CacheEvent(Object cacheObj, Cache.CACHE_TYPE cacheType, Cache.ACTION_TYPE actionType) {
        for (Cache cache : BootApplicationContext.getApplicationContext().getBeansOfType(Cache.class).values()) {
            if (cache.type() == cacheType && cacheType.getCls().isInstance(cacheObj)) {
                cache.operate(actionType, cacheObj);
            }
        }
    }
}
