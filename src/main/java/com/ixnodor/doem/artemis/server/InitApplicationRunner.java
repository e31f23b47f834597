/*
 * Boots the service when Spring starts. The @PostConstruct init builds ApplicationOptions from
 * config and hands the Vert.x and Ignite parts to the static utilities before any runner executes.
 * run, ordered first by @Order(1), then loads plugin jars, optionally sets Kerberos properties,
 * starts the Elasticsearch client and loads i18n and alert template data. After that it starts the
 * verticles, seeds today's incident serial sequence and initialises the message buckets. Failures
 * in plugin loading, Elasticsearch start or the verticle block exit the JVM with status 1, while a
 * failure while seeding the sequence is only logged.
 */
package com.ixnodor.doem.artemis.server;

import com.ixnodor.doem.artemis.assign.AssignVerticle;
import com.ixnodor.doem.artemis.assign.IncidentHandlerVerticle;
import com.ixnodor.doem.artemis.boot.ApplicationConfig;
import com.ixnodor.doem.artemis.boot.BootApplicatonHandler;
import com.ixnodor.doem.artemis.boot.BootConfigOptionsCreator;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.integration.ElasticsearchService;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.util.AlertTemplateParamManager;
import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.options.DefaultOptions;
import com.ixnodor.dpm.common.options.Verticle;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.ixnodor.dpm.common.util.IgniteUtil;
import com.ixnodor.dpm.common.util.VertxUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicSequence;
import org.apache.ignite.IgniteLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class InitApplicationRunner implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(InitApplicationRunner.class);

    /**
     * Both exit codes are 1, so the process status alone does not tell a plugin failure from an
     * Elasticsearch failure.
     */
    private static final int LOAD_PLUGINS_WRONG = 1;
    private static final int ES_WRONG = 1;
    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String PLUGINS = "plugins";
    /**
     * Created in init and used later by run, so init must have completed first.
     */
    private BootApplicatonHandler bootApplicatonHandler;
    @Autowired
    private ApplicationConfig config;
    @Autowired
    BootConfigOptionsCreator bootConfigOptionsCreator;

    /**
     * Runs after config and bootConfigOptionsCreator are injected, which initApplicationOptions
     * needs.
     */
    @PostConstruct
    private void init() {
        ApplicationOptions applicationOptions = initApplicationOptions();
        bootApplicatonHandler = new BootApplicatonHandler();
        bootApplicatonHandler.setApplicationOptions(applicationOptions);
        VertxUtil.setVertxOptions(applicationOptions.getVertxOptions());
        IgniteUtil.setIgniteOptions(applicationOptions.getIgniteOptions());
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        bootStart();
        // These properties are set after bootStart but before startVerticles, so only what starts
        // from here on can see them.
        System.setProperty("IGNITE_MAX_INDEX_PAYLOAD_SIZE", "2048");
        System.setProperty("IGNITE_REST_START_ON_CLIENT", "true");
        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            bootApplicatonHandler.startVerticles();
            log.info("initIncidentSeriNum start");
            initIncidentSeriNum();
            log.info("initIncidentSeriNum end");
            MessageProcessBucketInit.init();
        } catch (Exception ex) {
            // Also catches failures from MessageProcessBucketInit.init; initIncidentSeriNum logs
            // its own errors and does not reach this catch.
            log.error("new Application(applicationOptions).start() error, cause ", ex);
            System.exit(1);
        }
    }

    private void bootStart() {
        //加载插件jar包
        loadPlugins();
        //加载kerberos配置
        if (config.getBoolean("kafka.kerberos", false)) {
            System.setProperty("java.security.auth.login.config", config.getString("kafka.jaas.conf", "jaas.conf"));
            System.setProperty("java.security.krb5.conf", config.getString("kafka.krb5.conf", "krb5.conf"));
            System.setProperty("sun.security.krb5.debug", "true");
        }
        //启动es客户端
        startES();
        //读取所有的中英文内容
        Internationalization.readInternationalizationField();
        //读取AlertTemplateParam中的内容
        AlertTemplateParamManager.readTemplateParams();
    }

    private void startES() {
        try {
            ElasticsearchService.getInstance().start();
        } catch (Exception ex) {
            log.error("elasticsearchService.start() is wrong, so artemis start failed. cause [{}]", ex.getMessage());
            System.exit(ES_WRONG);
        }
    }

    @SuppressWarnings("all")
    private void loadPlugins() {
        try {
            // Since Java 9 the system class loader is no URLClassLoader: its own append method is
            // reached by reflection (needs --add-opens java.base/jdk.internal.loader).
            ClassLoader urlClassLoader = ClassLoader.getSystemClassLoader();
            Method add = urlClassLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            add.setAccessible(true);

            File pluginDir = new File(PLUGINS);
            String absolutePath = pluginDir.getAbsolutePath();
            // listFiles returns null when the directory is missing; ArrayUtils.isNotEmpty treats
            // null as empty, so a missing plugins directory is skipped without error.
            File[] files = pluginDir.listFiles((dir, name) -> name.endsWith(".jar"));

            if (ArrayUtils.isNotEmpty(files)) {
                for (File file : files) {
                    // Each jar is appended to the system class path in the order listFiles
                    // returns, which is not guaranteed to be sorted.
                    add.invoke(urlClassLoader, file.getPath());
                }
            }
        } catch (Exception ex) {
            log.error("ArtemisLauncher start failed, because load dir plugins' files is wrong, cause [{}]", ex);
            System.exit(LOAD_PLUGINS_WRONG);
        }
    }

    /**
     * 初始化当前日期在igniteMap和es中的incidentSeriNum值，不能大于es中最大的内容
     */
    private void initIncidentSeriNum() {
        // Resets today's cluster-wide serial sequence so that new incident numbers continue from
        // the count already stored in Elasticsearch.
        Ignite ignite = CommonUtils.getIgnite();
        //得到当前日期
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        //ignite中序列的名字
        String atomicSequenceName = currentDate + "_INCIDENT_SERINUM";
        // Arguments are failover-safe, fair and create-if-absent; the shared lock stops two nodes
        // resetting the sequence at the same time.
        IgniteLock igniteLock = ignite.reentrantLock("today_incident_num_lock", true, true, true);
        //加锁后进行查询 创建序列
        igniteLock.lock();
        try {
            // Ignite ignores the initial value when the sequence already exists, so it is fetched
            // and closed, which removes it cluster-wide, before being recreated with the counted
            // value.
            IgniteAtomicSequence seq = ignite.atomicSequence(atomicSequenceName, 0, true);
            seq.close();
            //统计现在从00:00至现在incident数量
            int incidentNum = ElasticsearchService.getInstance().countIncidentsByTime();
            // Example: with 37 incidents counted since midnight, the sequence restarts at 37 and
            // the next increment yields 38.
            seq = ignite.atomicSequence(atomicSequenceName, incidentNum, true);
        } catch (Exception e) {
            log.error("initIncidentSeriNum error,{}",
                    ExceptionUtils.getStackTrace(e));
            return;
        } finally {
            // The unlock sits in finally, so the early return in the catch still releases the
            // lock.
            igniteLock.unlock();
        }
    }

    private ApplicationOptions initApplicationOptions() {
        // Falls back to port 12002 when vertx.cluster.port is not configured.
        int vertxClusterPort = config.getInt("vertx.cluster.port", 12002);
        DefaultOptions defaultOptions = new DefaultOptions()
                .setDefaultIgniteCommPort(58100)
                .setDefaultIgniteDiscoveryPort(58500)
                .setDefaultVertxClusterPort(vertxClusterPort)
                //todo 集群时候数据库名称参数要变成一个统一读取的参数来配置
                .setDefaultDatabaseName("artemis");
        ApplicationOptions applicationOptions = bootConfigOptionsCreator.createOptions(defaultOptions);
        // The same instance count is used for both verticles.
        int instanceNumber = config.getInt("server.vertical.instance.num", 1);
        applicationOptions.getVertxOptions()
                .addVerticle(new Verticle(AssignVerticle.class, instanceNumber))
                .addVerticle(new Verticle(IncidentHandlerVerticle.class, instanceNumber));
        return applicationOptions;
    }
}
