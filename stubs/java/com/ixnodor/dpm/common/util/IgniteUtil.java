// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.util;

import com.ixnodor.dpm.common.options.IgniteOptions;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteSystemProperties;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;

/**
 * Holds the one Ignite node of the process. setIgniteOptions only stores the options; the node is
 * started in this JVM from them on the first getIgnite().
 */
public class IgniteUtil {

    /** Discovery ports a node may bind, all of them in its IP finder, so a node on any of them finds itself. */
    private static final int DISCOVERY_PORT_RANGE = 10;

    private static IgniteOptions igniteOptions;
    private static volatile Ignite ignite;

    public static void setIgniteOptions(IgniteOptions options) {
        igniteOptions = options;
    }

    public static Ignite getIgnite() {
        if (ignite == null) {
            synchronized (IgniteUtil.class) {
                if (ignite == null) {
                    // Ignite otherwise asks its web site for newer versions.
                    System.setProperty(IgniteSystemProperties.IGNITE_UPDATE_NOTIFIER, "false");
                    ignite = Ignition.start(configuration(igniteOptions));
                }
            }
        }
        return ignite;
    }

    public static long obtainSixtyThousandIfNullOrNegative(Long value) {
        return value == null || value < 0 ? 60000L : value;
    }

    /**
     * Starts from the Spring-XML configuration (the inline text, else the file if it exists) when
     * readCfgFile is set. SPIs and storage the XML does not define come from the options: the local
     * communication and discovery ports, discovery through the discovery port range on 127.0.0.1, and a
     * default data region named "Default_Region", the region the project's caches ask for by default.
     */
    private static IgniteConfiguration configuration(IgniteOptions options) {
        IgniteConfiguration cfg = options.isReadCfgFile() ? readXml(options) : new IgniteConfiguration();
        cfg.setClientMode(options.isClientMode());
        cfg.setPeerClassLoadingEnabled(options.isPeerClassLoadingEnabled());
        cfg.setClientFailureDetectionTimeout(options.getClientFailureDetectionTimeout());
        if (cfg.getCommunicationSpi() == null) {
            cfg.setCommunicationSpi(new TcpCommunicationSpi().setLocalPort(options.getCommSpiPort()));
        }
        if (cfg.getDiscoverySpi() == null) {
            cfg.setDiscoverySpi(new TcpDiscoverySpi()
                    .setLocalPort(options.getDiscoverySpiPort())
                    .setLocalPortRange(DISCOVERY_PORT_RANGE)
                    .setJoinTimeout(options.getJoinTimeOut())
                    .setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(Collections.singletonList("127.0.0.1:"
                            + options.getDiscoverySpiPort() + ".." + (options.getDiscoverySpiPort() + DISCOVERY_PORT_RANGE - 1)))));
        }
        if (cfg.getDataStorageConfiguration() == null) {
            cfg.setDataStorageConfiguration(new DataStorageConfiguration()
                    .setDefaultDataRegionConfiguration(new DataRegionConfiguration().setName("Default_Region")));
        }
        return cfg;
    }

    private static IgniteConfiguration readXml(IgniteOptions options) {
        GenericXmlApplicationContext ctx;
        if (StringUtils.isNotEmpty(options.getIgniteCfgStr())) {
            ctx = new GenericXmlApplicationContext(new ByteArrayResource(options.getIgniteCfgStr().getBytes(StandardCharsets.UTF_8)));
        } else if (options.getCfgFile() != null && new File(options.getCfgFile()).isFile()) {
            ctx = new GenericXmlApplicationContext(new FileSystemResource(options.getCfgFile()));
        } else {
            return new IgniteConfiguration();
        }
        try {
            return ctx.getBean(IgniteConfiguration.class);
        } finally {
            ctx.close();
        }
    }
}
