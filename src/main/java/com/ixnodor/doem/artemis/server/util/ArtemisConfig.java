/*
 * Exposes three cache settings from the injected Config, each read again on every call with a
 * default: Guava cache max size 10000, Guava expire time 1, and incident log expire time 1440.
 */
package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.boot.Config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArtemisConfig {

    @Autowired
    private Config config;

    public int cacheMaxSize() {
        return config.getInt("cache.guava.maxSize", 10000);
    }

    public int cacheExpireTime() {
        return config.getInt("cache.guava.expireTime", 1);
    }

    public int incidentLogExpireTime() {
        return config.getInt("cache.incidentLog.expireTime", 1440);
    }

}
