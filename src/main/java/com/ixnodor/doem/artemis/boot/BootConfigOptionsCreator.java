/*
 * Builds the ApplicationOptions for booting from the injected Config, using a hard-coded default
 * for each absent key. createOptions builds the Ignite and ZooKeeper options first and hands both
 * to the Vert.x options, which then go to the event-bus service options, so these steps must run
 * in that order. Ports missing from the config come from a DefaultOptions instance. The API, HTTP
 * endpoint, service discovery and injector options are set to null.
 */
package com.ixnodor.doem.artemis.boot;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.dpm.common.constants.ApiFrame;
import com.ixnodor.dpm.common.options.ApiVerticleOptions;
import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.options.DefaultOptions;
import com.ixnodor.dpm.common.options.EventBusServiceOptions;
import com.ixnodor.dpm.common.options.IgniteOptions;
import com.ixnodor.dpm.common.options.Verticle;
import com.ixnodor.dpm.common.options.VertxOptions;
import com.ixnodor.dpm.common.options.ZookeeperOptions;
import com.ixnodor.dpm.common.options.creator.ConfigOptionsCreator;
import com.ixnodor.dpm.common.options.creator.OptionsCreator;
import com.ixnodor.dpm.common.util.IgniteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ignite.cache.CacheMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 根据配置创建配置选项对象
 *
 */
@Component
public class BootConfigOptionsCreator implements OptionsCreator {

    private final static Logger log = LoggerFactory.getLogger(ConfigOptionsCreator.class);

    @Autowired
    private Config config;

    /**
     * One instance per bean, refilled on every createOptions call, so each call returns this same
     * object with its fields overwritten.
     */
    private ApplicationOptions applicationOptions = new ApplicationOptions();

    public ApplicationOptions createOptions(DefaultOptions defaultOptions) {


        // Ignite options come first because the Vert.x options keep a reference to them; the
        // DefaultOptions ports apply only when ignite.commSpi.localPort or
        // ignite.discoverySpi.localPort is absent.
        IgniteOptions igniteOptions = createIgniteOptions(defaultOptions.getDefaultIgniteCommPort(), defaultOptions.getDefaultIgniteDiscoveryPort());
        ZookeeperOptions zookeeperOptions = createZookeeperOptions();
        VertxOptions vertxOptions = createVertxOptions(igniteOptions, zookeeperOptions, defaultOptions.getDefaultVertxClusterPort());

        EventBusServiceOptions eventBusServiceOptions = createEventBusServiceOptions(vertxOptions);


        // The setters chain on the one object; the API verticle, HTTP endpoint, service discovery
        // and injector options are set to null here rather than built.
        applicationOptions.setApiVerticleOptions(null)

                .setEventBusServiceOptions(eventBusServiceOptions)

                .setHttpEndPointOptions(null)
                .setIgniteOptions(igniteOptions)
                .setPackageName(config.getString("packageName", "com.ixnodor"))
                .setServiceDiscoveryOptions(null)
                .setVertxOptions(vertxOptions)
                .setInjectorOptions(null);

        return applicationOptions;
    }

    private String getLocalIp() {
        // vertx.cluster.host wins; the detected address is only the fallback, and the result is
        // also the default ZooKeeper host.
        return config.getString("vertx.cluster.host", IPUtil.getLocalIp());
    }

    private String getIgniteLocalIp() {
        return config.getString("ignite.host", IPUtil.getLocalIp());
    }

    private ZookeeperOptions createZookeeperOptions() {

        ZookeeperOptions zookeeperOptions = new ZookeeperOptions();
        // Without zookeeper.hosts the hosts string is just the Vert.x cluster host.
        zookeeperOptions.setHosts(config.getString("zookeeper.hosts", getLocalIp()));
        zookeeperOptions.setRootPath(config.getString("zookeeper.rootPath", "vertx"));
        zookeeperOptions.setInitialSleepTime(config.getInt("zookeeper.initialSleepTime", 3000));
        zookeeperOptions.setMaxTimes(config.getInt("zookeeper.maxTimes", 3));

        return zookeeperOptions;
    }

    private IgniteOptions createIgniteOptions(int defaultCommPort, int defaultDiscoveryPort) {
        // The cache mode is upper-cased before CacheMode.valueOf, so "partitioned" maps to
        // PARTITIONED, while a name that is no CacheMode constant throws IllegalArgumentException.
        // The client failure detection default is 10 * 60 * 1000 = 600000 ms, ten minutes. Two
        // keys here use underscores, not dots.
        IgniteOptions igniteOptions = new IgniteOptions()
                .setCfgFile(config.getString("ignite.cfgFile", "conf/ignite.xml"))
                .setClientMode(config.getBoolean("ignite.clientMode", true))
                .setCommSpiPort(config.getInt("ignite.commSpi.localPort", defaultCommPort))
                .setDiscoverySpiPort(config.getInt("ignite.discoverySpi.localPort", defaultDiscoveryPort))
                .setProjectName(config.getString("projectName", "artemis"))
                .setReadCfgFile(config.getBoolean("ignite.readCfgFile", true))
                .setServer(config.getString("ignite.server", "127.0.0.1"))
                .setJoinTimeOut(IgniteUtil.obtainSixtyThousandIfNullOrNegative(config.getLong("ignite.join.timeout", 60000L)))
                .setLocalIp(getIgniteLocalIp())
                .setCacheMode(CacheMode.valueOf(config.getString("ignite.cache.mode", "PARTITIONED").toUpperCase()))
                .setBackups(config.getInt("ignite.cache.backups", 1))
                .setPeerClassLoadingEnabled(config.getBoolean("ignite_peerClassLoadingEnabled", true))
                .setClientFailureDetectionTimeout(config.getLong("ignite_clientFailureDetectionTimeout", 10 * 60 * 1000L))
                ;

        // The inline config is read only when ignite.readCfgFile is true, the default. The raw
        // ignite entry has three outcomes: a String is stored as is, any other type leaves the
        // value null, and a missing key (ConfigNotExistsException) stores an empty string.
        if (igniteOptions.isReadCfgFile()) {

            String igniteStr = null;
            try {
                Object o = config.getRaw("ignite");
                if (o instanceof String) {
                    igniteStr = (String) o;
                }
            } catch (ConfigNotExistsException e) {
                igniteStr = "";
            }
            igniteOptions.setIgniteCfgStr(igniteStr);
        }

        return igniteOptions;
    }

    private VertxOptions createVertxOptions(IgniteOptions igniteOptions, ZookeeperOptions zookeeperOptions, int defaultClusterPort) {

        // Boolean.valueOf treats only a case-insensitive "true" as true, so "yes" or "1" turns
        // clustering off; the setter below parses the same key the same way.
        log.info("CONF_VERTX_CLUSTER_ENABLED =========>>>>>>>>>" + Boolean.valueOf(config.getString("vertx.cluster.enabled", "true")) + "");

        VertxOptions vertxOptions = new VertxOptions()
                .setClusterEnabled(Boolean.valueOf(config.getString("vertx.cluster.enabled", "true")))
                .setClusterPort(config.getInt("vertx.cluster.port", defaultClusterPort))
                .setProjectName(config.getString("projectName", "artemis"))
                .setEventLoopNum(config.getInt("vertx.eventLoop.num", io.vertx.core.VertxOptions.DEFAULT_EVENT_LOOP_POOL_SIZE))
                .setIgniteOptions(igniteOptions)
                .setZookeeperOptions(zookeeperOptions)
                .setClusterManager(config.getString("vertx.cluster.manager", "ignite"))
                .setScanVerticles(config.getBoolean("vertx.scanVerticles", true))
                .setLocalIp(getLocalIp());


        // The toString of each vertx.verticles entry is parsed by fastjson as a Verticle, so it
        // must yield Verticle JSON; an empty or absent list adds no verticles.
        List<Object> verticles = config.getList("vertx.verticles", Arrays.asList());

        if (!CollectionUtils.isEmpty(verticles)) {
            for (Object o : verticles) {
                Verticle verticle = JSON.parseObject(o.toString(), Verticle.class);
                vertxOptions.addVerticle(verticle);
            }
        }

        vertxOptions.loadVerticleClasses(config.getStringList("vertx.verticlePackages", Arrays.asList("com.ixnodor")));
        return vertxOptions;
    }

    /**
     * Takes at most one router handler class, from api.routerHandler, and leaves the list empty
     * when that key is absent. ApiFrame.valueOf is case-sensitive, so api.frame must match a
     * constant name exactly.
     */
    private ApiVerticleOptions createApiVerticleOptions(VertxOptions vertxOptions, int defaultPort, int defaultAdminPort) {

        List<String> routerHandlers = new ArrayList<>();
        if (config.hasPath("api.routerHandler")) {
            routerHandlers.add(config.getString("api.routerHandler"));
        }

        ApiVerticleOptions apiVerticleOptions = new ApiVerticleOptions()
                .setAdminPort(config.getInt("server.admin.port", defaultAdminPort))
                .setPackageName(config.getString("packageName", "com.ixnodor"))
                .setPort(config.getInt("server.port", defaultPort))
                .setApiFrame(ApiFrame.valueOf(config.getString("api.frame", "qbit")))
                .setProjectName(config.getString("projectName", "artemis"))
                .setVertxOptions(vertxOptions)
                .setWebsite(getLocalIp() + ":" + defaultPort)
                .setRouterHandlerClasses(routerHandlers)
                .loadClasses(config.getStringList("api.requestMappingPackages", Arrays.asList("com.ixnodor")))
                ;

        return apiVerticleOptions;
    }

    private EventBusServiceOptions createEventBusServiceOptions(VertxOptions vertxOptions) {

        // Service classes are scanned under eventBusService.servicePackages, default com.ixnodor,
        // and share the Vert.x options built earlier.
        EventBusServiceOptions eventBusServiceOptions = new EventBusServiceOptions()
                .setPackageNamePrefixs(config.getStringList("eventBusService.servicePackages", Arrays.asList("com.ixnodor")))
                .setProjectName(config.getString("projectName", "artemis"))
                .setVertxOptions(vertxOptions);
        return eventBusServiceOptions;
    }

    /**
     * Uses a fresh DefaultOptions for the fallback Ignite and Vert.x cluster ports.
     */
    public ApplicationOptions createOptions() {
        return createOptions(new DefaultOptions());
    }
}
