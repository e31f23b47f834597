/*
 * Keeps in-memory alert failure counters per account and alert source, both as a running total and
 * bucketed by failure time. The public entry point updates the two maps one after the other
 * through static synchronized helpers that share the class lock.
 */
package com.ixnodor.doem.artemis.server.util;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PrometheusMetricsManager {
    private static final Logger log = LoggerFactory.getLogger(PrometheusMetricsManager.class);

    /**
     * Keys are accountId + "_" + alertSourceName, and values accumulate failure counts across
     * calls.
     */
    public static Map<String, Long> alertFailMap = Maps.newHashMap();
    public static Map<Long, LinkedHashMap<String, Long>> currentAlertMap = Maps.newLinkedHashMap();
    /**
     * Outer key is the failTime passed in, and the inner map uses the same account_source keys.
     * LinkedHashMap keeps times and keys in insertion order.
     */
    public static Map<Long, LinkedHashMap<String, Long>> currentAlertFailMap = Maps.newLinkedHashMap();


    public void  putAlertFailMap(Boolean failed, String accountId, String alertSourceName, Long failTime) {
        putAlertFailMap(failed, accountId, alertSourceName);
        putCurrentAlertFailMap(failed, accountId, alertSourceName, failTime);
    }

    private static synchronized void putAlertFailMap(Boolean failed, String accountId, String alertSourceName) {
        // A success adds 0, so the key is still created with a count of 0. For example, account
        // "a1" and source "s1" failing twice gives "a1_s1" -> 2.
        Long increase = failed ? 1L : 0L;
        String key = accountId + "_" + alertSourceName;
          if (alertFailMap.containsKey(key)) {
            alertFailMap.put(key, alertFailMap.get(key)+increase);
        }else {
            alertFailMap.put(key, increase);
        }
    }

    private static synchronized void putCurrentAlertFailMap(Boolean failed, String accountId, String alertSourceName, Long failTime) {
        Long increase = failed ? 1L : 0L;
        String key = accountId + "_" + alertSourceName;
        // A failTime not seen before gets a fresh inner map seeded with this key's increment.
        if (currentAlertFailMap.containsKey(failTime)) {
            LinkedHashMap<String, Long>  linkedHashMap =  currentAlertFailMap.get(failTime);
            if(linkedHashMap.containsKey(key)){
                linkedHashMap.put(key, linkedHashMap.get(key)+increase);
            }else{
                linkedHashMap.put(key, increase);
            }
        }else {
            LinkedHashMap<String, Long>  linkedHashMap =  Maps.newLinkedHashMap();
            linkedHashMap.put(key, increase);
            currentAlertFailMap.put(failTime, linkedHashMap);
        }
    }


}
