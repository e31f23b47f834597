/*
 * Checks that an Ignite cache backed by the Elasticsearch incident store writes entries through to
 * an embedded node and loads them back on a cache miss. An embedded node and one Ignite instance
 * are both bound to loopback. The node must be started before the first put, because write-through
 * writes at once. The cache key is the account and id joined by '@', while the assertions look the
 * document up by the id alone. Destroying the cache and creating it again empties it, so the final
 * get can only be answered by reading through the store.
 */
package com.ixnodor.doem.artemis.cache.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixnodor.doem.artemis.cache.esclient.EsDataSource;
import com.ixnodor.doem.artemis.cache.esclient.EsHost;
import com.ixnodor.doem.artemis.cache.esclient.EsRestClient;
import com.ixnodor.doem.artemis.cache.factory.CacheIncidentStoreFactory;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.integration.EsNode;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.NullIncident;

import java.nio.file.Path;
import java.util.Collections;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An incident put into an Ignite cache with the Elasticsearch store is written to the embedded
 * node under its id, and a fresh cache reads it back through the store.
 */
class IncidentCacheStoreAdapterTest {

    /**
     * The transport port is derived from this one: 29201 + 100 = 29301, so the test needs both
     * ports free.
     */
    private static final int HTTP_PORT = 29201;

    /**
     * JUnit creates this directory before the test and removes it afterwards; it becomes the
     * node's path.home, so the node's data stays inside it.
     */
    @TempDir
    Path dataDir;

    @Test
    void incidentIsWrittenToElasticsearchAndReadThroughAgain() throws Exception {
        // Disk-threshold allocation is turned off so that low free disk on the build host cannot
        // stop shards from being allocated and leave the index unwritable.
        Settings settings = Settings.builder()
                .put("cluster.name", "store-test")
                .put("path.home", dataDir.toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", HTTP_PORT)
                .put("transport.tcp.port", HTTP_PORT + 100)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        // Points the store and the REST client at the embedded node's HTTP port under the same
        // cluster name.
        EsDataSource dataSource = new EsDataSource("store-test", Collections.singletonList(new EsHost("127.0.0.1", HTTP_PORT)));
        // The static IP finder makes discovery look for peers only on loopback ports 47500 to
        // 47509.
        IgniteConfiguration igniteCfg = new IgniteConfiguration()
                .setIgniteInstanceName("store-test")
                .setLocalHost("127.0.0.1")
                .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(
                        new TcpDiscoveryVmIpFinder().setAddresses(Collections.singletonList("127.0.0.1:47500..47509"))));

        // Resources close in reverse order, so Ignite and its store stop before the node they
        // write to.
        try (EsNode node = new EsNode(settings, Collections.singletonList(Netty4Plugin.class));
             Ignite ignite = Ignition.start(igniteCfg)) {
            // Must run before the cache is used; with write-through every put goes to the node
            // straight away.
            node.start();
            Incident incident = new Incident();
            incident.setId("incident-1");
            incident.setAccountId("110");
            incident.setNameIdentity("identity-1");
            incident.setAlertCount(3);

            IgniteCache<String, Incident> cache = ignite.getOrCreateCache(incidentCache(dataSource));
            // Key "110@incident-1" carries account 110; the get below finds the document under
            // "incident-1", without the account prefix.
            cache.put("110@incident-1", incident);
            // The get below expects nothing stored under "incident-2" after this NullIncident is
            // put.
            cache.put("110@incident-2", new NullIncident());

            EsRestClient client = EsRestClient.getInstance(dataSource);
            Incident stored = client.get(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), "incident-1", Incident.class);
            assertEquals("identity-1", stored.getNameIdentity());
            assertEquals(3, stored.getAlertCount());
            assertNull(client.get(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), "incident-2", Incident.class));

            // Drops the cache together with its entries, so the recreated cache starts empty and
            // has to load from Elasticsearch.
            cache.destroy();
            Incident loaded = ignite.getOrCreateCache(incidentCache(dataSource)).get("110@incident-1");
            assertEquals("incident-1", loaded.getId());
            assertEquals("identity-1", loaded.getNameIdentity());
            assertEquals(3, loaded.getAlertCount());
        }
    }

    /**
     * Called twice with the same name, so the recreated cache gets the same store settings as the
     * first one.
     */
    private static CacheConfiguration<String, Incident> incidentCache(EsDataSource dataSource) {
        CacheConfiguration<String, Incident> cfg = new CacheConfiguration<>("INCIDENT_CACHE");
        cfg.setCacheStoreFactory(new CacheIncidentStoreFactory().setEsDataSource(dataSource)
                .setIndexName(ESIndex.INCIDENT.getIndexName()).setType(ESIndex.INCIDENT.getType()));
        // Read-through loads from the store on a miss and write-through saves every put; the test
        // depends on both.
        cfg.setReadThrough(true);
        cfg.setWriteThrough(true);
        return cfg;
    }
}
