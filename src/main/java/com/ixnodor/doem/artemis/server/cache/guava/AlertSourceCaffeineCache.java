/*
 * Declares an AlertSource cache with extra lookups by app key (returning either the value or a
 * CompletableFuture), a future-based lookup by id, and a list of an account's sources.
 */
package com.ixnodor.doem.artemis.server.cache.guava;

import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.po.AlertSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface AlertSourceCaffeineCache extends Cache<String, AlertSource> {

    public AlertSource getByAppKey(String appKey);

     public CompletableFuture<AlertSource>getAlertSourceByAppKey(String appKey);

    public CompletableFuture<AlertSource> getAlertSourceById(String id);

    public List<AlertSource> listAlertSource(String accountId);
}
