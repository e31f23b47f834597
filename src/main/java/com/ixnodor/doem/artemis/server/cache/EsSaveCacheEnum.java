/*
 * Lazily creates and hands out Apache Ignite caches, one per enum constant, most of them backed by
 * an Elasticsearch cache store whose factory is bound to one index and type. Each constant
 * overrides getIgniteCache. The first call builds a CacheConfiguration that uses the constant's
 * value class as the indexed type, attaches a store factory whose data source comes from
 * getEsDataSource, and registers the cache in the shared static cacheMap so later calls return the
 * same instance. The daily incident counter is seeded through IncidentDAO, which a Spring
 * component copies into a static field at startup.
 */
package com.ixnodor.doem.artemis.server.cache;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.cache.adapter.AlertSilenceCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.GCRuleCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.GroupIdentityCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.IncidentCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.IncidentHandlerCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.IncidentIdentityCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.IncidentMessageGroupCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.IncidentMsgGroupRelationCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.MergeRuleCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.SentLogCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.adapter.TokenCacheStoreAdapter;
import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.cache.esclient.EsHost;
import com.ixnodor.doem.artemis.cache.factory.CacheAlertSilenceStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.CacheGCRuleStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.CacheIncidentStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.CacheMergeRuleStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.CacheSentLogStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.GroupIdentityCacheStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.IncidentHandlerCacheStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.IncidentIdentityCacheStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.IncidentMessageGroupCacheStoreFactory;
import com.ixnodor.doem.artemis.cache.factory.IncidentMsgGroupRelationCacheStoreFactory;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.SentLog;
import com.ixnodor.doem.artemis.server.po.Token;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.cache.expiry.EternalExpiryPolicy;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Each constant pairs a value class, used as the indexed value type of its cache, with a store
 * adapter class that is only exposed through getAdapterClazz here. The constant's name doubles as
 * the Ignite cache name.
 */
public enum EsSaveCacheEnum {

    //消息分组那些人负责
    GROUP_IDENTITY_CACHE(MessageGroup.class, GroupIdentityCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            // The first check runs without a lock, so once the cache exists a call only touches
            // the ConcurrentHashMap. The second check, under this constant's own monitor, stops
            // two threads that both missed the first check from building the configuration twice.
            // Every constant that uses this pattern locks on itself, so initializing one cache
            // never blocks another.
            if (!cacheMap.containsKey(GROUP_IDENTITY_CACHE)) {
                synchronized (GROUP_IDENTITY_CACHE) {
                    if (!cacheMap.containsKey(GROUP_IDENTITY_CACHE)) {
                        // Because getOrCreateCache returns an existing cache of the same name
                        // unchanged, a node that finds the cache already created keeps the
                        // configuration it was first created with, not the one built here.
                        String cacheName = EsSaveCacheEnum.GROUP_IDENTITY_CACHE.name();
                        CacheConfiguration<String, MessageGroup> cacheCfg = new CacheConfiguration<>(cacheName);
                        // Keys are always String; the value class registered for SQL indexing is
                        // MessageGroup, taken from the constructor argument.
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // Message groups are bound to the alert index and type rather than an
                        // index of their own. getEsDataSource reads the configuration again and
                        // returns a new EsDataSource on every cache creation.
                        GroupIdentityCacheStoreFactory factory = new GroupIdentityCacheStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.ALERT.getIndexName()).setType(ESIndex.ALERT.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        // TRANSACTIONAL atomicity is set only here and in INCIDENT_IDENTITY_CACHE;
                        // every other constant keeps Ignite's default mode.
                        cacheCfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
                        // Applied after the store factory is attached and before the cache is
                        // created, so it works on the finished configuration.
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        // Creation and registration both happen inside the lock, so a thread
                        // waiting on the monitor finds the entry when it re-checks and skips
                        // creation.
                        cacheMap.put(GROUP_IDENTITY_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            // Read back from the map so that threads which skipped the block get the instance
            // registered by whichever thread built it.
            return cacheMap.get(GROUP_IDENTITY_CACHE);
        }
    },
    //事件负责人
    INCIDENT_IDENTITY_CACHE(Incident.class, IncidentIdentityCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            if (!cacheMap.containsKey(INCIDENT_IDENTITY_CACHE)) {
                synchronized (INCIDENT_IDENTITY_CACHE) {
                    if (!cacheMap.containsKey(INCIDENT_IDENTITY_CACHE)) {
                        String cacheName = EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE.name();
                        CacheConfiguration<String, Incident> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // Uses the same Incident value class as INCIDENT_CACHE but a different
                        // cache name and store factory; both factories are bound to the incident
                        // index and type.
                        IncidentIdentityCacheStoreFactory factory = new IncidentIdentityCacheStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.INCIDENT.getIndexName()).setType(ESIndex.INCIDENT.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        cacheCfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(INCIDENT_IDENTITY_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(INCIDENT_IDENTITY_CACHE);
        }
    },
    //事件消息分组关联关系
    INCIDENT_MESSAGEGROUP_RELATION_CACHE(IncidentMessageGroupRelation.class, IncidentMsgGroupRelationCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            if (!cacheMap.containsKey(INCIDENT_MESSAGEGROUP_RELATION_CACHE)) {
                synchronized (INCIDENT_MESSAGEGROUP_RELATION_CACHE) {
                    if (!cacheMap.containsKey(INCIDENT_MESSAGEGROUP_RELATION_CACHE)) {
                        String cacheName = EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE.name();
                        CacheConfiguration<String, IncidentMessageGroupRelation> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // No atomicity mode is set here, unlike the two constants above.
                        IncidentMsgGroupRelationCacheStoreFactory factory = new IncidentMsgGroupRelationCacheStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.INCIDENT.getIndexName()).setType(ESIndex.INCIDENT.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(INCIDENT_MESSAGEGROUP_RELATION_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(INCIDENT_MESSAGEGROUP_RELATION_CACHE);
        }
    },
    /**
     * The raw Map class is what gets registered for indexing; the configuration's generic type
     * shows each value is a map from String to MessageGroupLevel.
     */
    INCIDENT_MESSAGEGROUP_CACHE(Map.class, IncidentMessageGroupCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            if (!cacheMap.containsKey(INCIDENT_MESSAGEGROUP_CACHE)) {
                synchronized (INCIDENT_MESSAGEGROUP_CACHE) {
                    if (!cacheMap.containsKey(INCIDENT_MESSAGEGROUP_CACHE)) {
                        String cacheName = EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.name();
                        CacheConfiguration<String, Map<String, MessageGroupLevel>> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        IncidentMessageGroupCacheStoreFactory factory = new IncidentMessageGroupCacheStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.INCIDENT.getIndexName()).setType(ESIndex.INCIDENT.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(INCIDENT_MESSAGEGROUP_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(INCIDENT_MESSAGEGROUP_CACHE);
        }
    },
    INCIDENT_CACHE(Incident.class, IncidentCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            if (!cacheMap.containsKey(INCIDENT_CACHE)) {
                synchronized (INCIDENT_CACHE) {
                    if (!cacheMap.containsKey(INCIDENT_CACHE)) {
                        String cacheName = EsSaveCacheEnum.INCIDENT_CACHE.name();
                        CacheConfiguration<String, Incident> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        CacheIncidentStoreFactory factory = new CacheIncidentStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.INCIDENT.getIndexName()).setType(ESIndex.INCIDENT.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(INCIDENT_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(INCIDENT_CACHE);
        }
    },
    /**
     * As with the map cache, the raw List class is registered, while each value is a list of
     * AlertGroupUserOfIncident according to the configuration's type.
     */
    INCIDENT_HANDLER_CACHE(List.class, IncidentHandlerCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            if (!cacheMap.containsKey(INCIDENT_HANDLER_CACHE)) {
                synchronized (INCIDENT_HANDLER_CACHE) {
                    if (!cacheMap.containsKey(INCIDENT_HANDLER_CACHE)) {
                        String cacheName = EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.name();
                        CacheConfiguration<String, List<AlertGroupUserOfIncident>> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        IncidentHandlerCacheStoreFactory factory = new IncidentHandlerCacheStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.INCIDENT.getIndexName()).setType(ESIndex.INCIDENT.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(INCIDENT_HANDLER_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(INCIDENT_HANDLER_CACHE);
        }
    },
    /**
     * Builds a bare configuration with no indexed types, store factory or store properties, and
     * neither locks nor touches cacheMap. Each call asks Ignite for the cache by name, so after
     * the first call it gets back the existing cache.
     */
    ASSIGN_INFO_CACHE(Long.class, null) {
        @Override
        public IgniteCache<String, Long> getIgniteCache() {
            String cacheName = EsSaveCacheEnum.ASSIGN_INFO_CACHE.name();
            CacheConfiguration<String, Long> cacheCfg = new CacheConfiguration<>(cacheName);
            return CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg);
        }
    },
    MERGE_RULE_CACHE(MergeRule.class, MergeRuleCacheStoreAdapter.class) {
        @Override
        public IgniteCache<String, MergeRule> getIgniteCache() {
            if (!cacheMap.containsKey(MERGE_RULE_CACHE)) {
                synchronized (MERGE_RULE_CACHE) {
                    if (!cacheMap.containsKey(MERGE_RULE_CACHE)) {
                        String cacheName = EsSaveCacheEnum.MERGE_RULE_CACHE.name();
                        CacheConfiguration<String, MergeRule> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // Merge rules are bound to their own merge-rule index and type.
                        CacheMergeRuleStoreFactory factory = new CacheMergeRuleStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.MERGE_RULE.getIndexName()).setType(ESIndex.MERGE_RULE.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(MERGE_RULE_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(MERGE_RULE_CACHE);
        }
    },
    SENTLOG_CACHE(SentLog.class, SentLogCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            if (!cacheMap.containsKey(SENTLOG_CACHE)) {
                synchronized (SENTLOG_CACHE) {
                    if (!cacheMap.containsKey(SENTLOG_CACHE)) {
                        String cacheName = EsSaveCacheEnum.SENTLOG_CACHE.name();
                        CacheConfiguration<String, SentLog> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // Sent logs are bound to the incident-log index and type, not the incident
                        // index.
                        CacheSentLogStoreFactory factory = new CacheSentLogStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.INCIDENTLOG.getIndexName()).setType(ESIndex.INCIDENTLOG.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(SENTLOG_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(SENTLOG_CACHE);
        }
    },
    TOKEN_CACHE(Token.class, TokenCacheStoreAdapter.class) {
        @Override
        public IgniteCache getIgniteCache() {
            return null;
        }
    },

    ALERT_SILENCE_CACHE(AlertSilence.class, AlertSilenceCacheStoreAdapter.class) {
        @Override
        public IgniteCache<String, AlertSilence> getIgniteCache() {
            if (!cacheMap.containsKey(ALERT_SILENCE_CACHE)) {
                synchronized (ALERT_SILENCE_CACHE) {
                    if (!cacheMap.containsKey(ALERT_SILENCE_CACHE)) {
                        String cacheName = EsSaveCacheEnum.ALERT_SILENCE_CACHE.name();
                        CacheConfiguration<String, AlertSilence> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // Silences are bound to the alert-silence index and type.
                        CacheAlertSilenceStoreFactory factory = new CacheAlertSilenceStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.ALERT_SILENCE.getIndexName()).setType(ESIndex.ALERT_SILENCE.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(ALERT_SILENCE_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(ALERT_SILENCE_CACHE);
        }
    },
    GC_RULE_CACHE(GcRule.class, GCRuleCacheStoreAdapter.class) {
        @Override
        public IgniteCache<String, GcRule> getIgniteCache() {
            if (!cacheMap.containsKey(GC_RULE_CACHE)) {
                synchronized (GC_RULE_CACHE) {
                    if (!cacheMap.containsKey(GC_RULE_CACHE)) {
                        String cacheName = EsSaveCacheEnum.GC_RULE_CACHE.name();
                        CacheConfiguration<String, GcRule> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // GC rules are bound to the GC-rule index and type.
                        CacheGCRuleStoreFactory factory = new CacheGCRuleStoreFactory().setEsDataSource(getEsDataSource()).setIndexName(ESIndex.GC_RULE.getIndexName()).setType(ESIndex.GC_RULE.getType());
                        cacheCfg.setCacheStoreFactory(factory);
                        IgniteUtils.setCacheStoreProperties(cacheCfg);
                        cacheMap.put(GC_RULE_CACHE, CommonConfigUtils.getIgnite().getOrCreateCache(cacheCfg));
                    }
                }
            }
            return cacheMap.get(GC_RULE_CACHE);
        }
    },

    //缓存与CacheName一样
    TODAY_NUM_CACHE(Integer.class, null) {
        @Override
        public IgniteCache<String, Integer> getIgniteCache() {
            // This cache has no store factory. Its single value is counted from IncidentDAO when
            // this node is the one that creates the cache.
            if (!cacheMap.containsKey(TODAY_NUM_CACHE)) {
                synchronized (TODAY_NUM_CACHE) {
                    if (!cacheMap.containsKey(TODAY_NUM_CACHE)) {
                        IgniteCache<String, Integer> todayNumCache;
                        String cacheName = EsSaveCacheEnum.TODAY_NUM_CACHE.name();
                        CacheConfiguration<String, Integer> cacheCfg = new CacheConfiguration<>(cacheName);
                        cacheCfg.setIndexedTypes(String.class, getClazz());
                        // Eternal expiry keeps the count from timing out. It changes only when
                        // something overwrites it.
                        cacheCfg.setExpiryPolicyFactory(EternalExpiryPolicy.factoryOf());
                        try {
                            // createCache throws when a cache with this name already exists, for
                            // example one made by another node. That failure is how this code
                            // tells whether it should seed the count.
                            todayNumCache = CommonUtils.getIgnite().createCache(cacheCfg);
                        } catch (Exception e) {
                            // The existing cache is reused without recounting, so the value it
                            // already holds is kept; it is still stored in cacheMap before the
                            // early return, which happens inside the lock.
                            todayNumCache = CommonUtils.getIgnite().getOrCreateCache(cacheCfg);
                            cacheMap.put(TODAY_NUM_CACHE, todayNumCache);
                            return cacheMap.get(TODAY_NUM_CACHE);
                        }
                        try{
                            // Formatting LocalDate to its yyyy-MM-dd text and parsing it back
                            // gives midnight in the JVM's default time zone. So begin is today's
                            // midnight and end is tomorrow's, and end minus begin is normally
                            // 86,400,000 ms.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            long begin = sdf.parse(LocalDate.now().toString()).getTime();
                            long end = sdf.parse(LocalDate.now().plusDays(1).toString()).getTime();
                            // Counts incidents between the two epoch-millisecond bounds, so the
                            // cache starts from the number already recorded today rather than
                            // zero.
                            int daycount = incidentDAO.countIncidentsByTime(begin, end);
                            todayNumCache.put(cacheName, daycount);
                        } catch (Exception e){
                            log.error("初始化当日事件数量发生异常", e);
                        }
                        cacheMap.put(TODAY_NUM_CACHE, todayNumCache);
                    }
                }
            }
            return cacheMap.get(TODAY_NUM_CACHE);
        }
    };

    /**
     * Used only when seeding the daily count fails.
     */
    private static final Logger log = LoggerFactory.getLogger(EsSaveCacheEnum.class);
    /**
     * Static because the JVM, not Spring, creates enum constants. It is filled by
     * EnumTypeServiceInjector.init and is null until that runs.
     */
    public static IncidentDAO incidentDAO;

    /**
     * Value type of this constant's cache, passed to setIndexedTypes.
     */
    private Class clazz;
    private Class adapterClazz;
    /**
     * Shared by every constant as the registry of built caches. The initial capacity of 3 is only
     * a sizing hint, and the map grows as more constants initialize. It is public and mutable, so
     * removing an entry makes the next getIgniteCache call build or fetch the cache again.
     */
    public static Map<EsSaveCacheEnum, IgniteCache> cacheMap = new ConcurrentHashMap<>(3);

    /**
     * Chooses between a single embedded node and a configured list of external nodes. The result
     * is a new EsDataSource on each call, built from the current configuration.
     */
    EsDataSource getEsDataSource() {
        // The mode defaults to embedded and is compared ignoring case; any other value falls
        // through to the external branch below.
        if ("embedded".equalsIgnoreCase(CommonConfigUtils.getConf().getString("elasticsearch.mode", "embedded"))) {
            String clusterName = CommonConfigUtils.getConf().getString("elasticsearch.embedded.cluster.name", "artemis-alarm-es");
            // With no host configured, the node's own local IP is used.
            String networkHost = CommonConfigUtils.getConf().getString("elasticsearch.embedded.network.host", IPUtil.getLocalIp());
            // The port is read as text and converted with Integer.valueOf. A non-numeric value
            // throws NumberFormatException, which propagates out of getIgniteCache.
            String httpPort = CommonConfigUtils.getConf().getString("elasticsearch.embedded.http.port", "20200");
            List<EsHost> hosts = Lists.newArrayList(new EsHost(networkHost, Integer.valueOf(httpPort)));
            EsDataSource esDataSource = new EsDataSource(clusterName, hosts);
            return esDataSource;
        }

        String clusterName = CommonConfigUtils.getConf().getString("elasticsearch.external.cluster.name", "artemis-alarm-es");
        // Expected as comma-separated host:port pairs; for example "esA:9200,esB:9200" yields two
        // EsHost entries, esA and esB, both on port 9200. Entries are not trimmed, so spaces
        // around commas stay in host names or break the port parse.
        String hostsCfgs = CommonConfigUtils.getConf().getString("elasticsearch.external.network.hosts");
        // A missing setting gives an empty list, so the loop is skipped and the data source is
        // built with no hosts.
        List<String> hostCfgList = hostsCfgs == null ? Collections.emptyList() : Arrays.asList(hostsCfgs.split(","));
        List<EsHost> hosts = Lists.newArrayList();
        if (hostsCfgs != null && hostCfgList.size() > 0) {
            for (String hostsCfg : hostCfgList) {
                String[] ipAndPort = hostsCfg.split(":");
                // An entry without a colon throws ArrayIndexOutOfBoundsException, and a
                // non-numeric port throws NumberFormatException; text after a second colon is
                // ignored.
                EsHost host = new EsHost(ipAndPort[0], Integer.parseInt(ipAndPort[1]));
                hosts.add(host);
            }
        }
        EsDataSource esDataSource = new EsDataSource(clusterName, hosts);
        return esDataSource;
    }

    /**
     * Spring cannot inject into enum constants, so this component receives the DAO and copies it
     * into the enum's static field once construction finishes. TODAY_NUM_CACHE can count incidents
     * only if this has run before its first getIgniteCache call.
     */
    @Component
    public static class EnumTypeServiceInjector {
        @Autowired
        IncidentDAO incidentDAO;

        @PostConstruct
        public void init() {
            EsSaveCacheEnum.incidentDAO = incidentDAO;
        }
    }

    /**
     * Both arguments are fixed per constant; adapterClazz is null for ASSIGN_INFO_CACHE and
     * TODAY_NUM_CACHE.
     */
    EsSaveCacheEnum(Class clazz, Class adapterClazz) {
        this.clazz = clazz;
        this.adapterClazz = adapterClazz;
    }

    public Class getClazz() {
        return clazz;
    }

    /**
     * Returns null for the two constants without a store adapter, so callers must check before
     * using it reflectively.
     */
    public Class getAdapterClazz() {
        return adapterClazz;
    }

    /**
     * Each constant supplies its own implementation, and the constant decides whether the cache is
     * memoized in cacheMap and how it is configured.
     */
    public abstract IgniteCache getIgniteCache();


}
