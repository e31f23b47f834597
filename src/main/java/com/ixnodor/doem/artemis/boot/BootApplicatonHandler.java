/*
 * Deploys the Vert.x verticles listed in applicationOptions and blocks the caller until every
 * non-API verticle has been deployed. applicationOptions must be set through its Lombok setter
 * before startVerticles runs. A verticle factory is registered for each entry, and each non-API
 * verticle is deployed with its configured instance count. A failed deployment callback ends the
 * process with status 1.
 */
package com.ixnodor.doem.artemis.boot;

import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.options.Verticle;
import com.ixnodor.dpm.common.options.VertxOptions;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.ixnodor.dpm.common.verticle.ApiVerticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class BootApplicatonHandler {
    private static final Logger log = LoggerFactory.getLogger(BootApplicatonHandler.class);
    private ApplicationOptions applicationOptions;

    public void startVerticles() {
        // These properties are set before the Vert.x instance is fetched; the first routes Vert.x
        // logging through SLF4J.
        System.setProperty("vertx.logger-delegate-factory-class-name", "io.vertx.core.logging.SLF4JLogDelegateFactory");
        System.setProperty("HTTP.timeout.seconds", "5");
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        try {
            Vertx vertx = CommonUtils.getVertx();
            VertxOptions vertxOptions = applicationOptions.getVertxOptions();
            Map<String, Verticle> verticles = vertxOptions.getVerticles();
            // One factory is registered per verticle, named by the simple name of its class.
            verticles.values().forEach(c -> vertx.registerVerticleFactory(new BootVerticleFactory(c.getVerticleClass().getSimpleName())));
            CountDownLatch latch = new CountDownLatch(1);
            // With no verticles the outer latch is released at once and nothing is deployed.
            if (CollectionUtils.sizeIsEmpty(verticles)) {
                latch.countDown();
            } else {
                // Counts one per verticle; with three entries of which one is an API verticle,
                // that one counts down at once and the other two count down on deployment success.
                CountDownLatch verticlesCountDownLatch = new CountDownLatch(verticles.size());
                for (Iterator<String> verticleIterator = verticles.keySet().iterator(); verticleIterator.hasNext(); ) {
                    String verticleName = verticleIterator.next();
                    Verticle verticle = verticles.get(verticleName);
                    // API verticles are not deployed here, they only count down the latch
                    if (!Arrays.asList(verticle.getVerticleClass().getInterfaces()).contains(ApiVerticle.class)) {
                        String verticalName = verticle.getVerticleClass().getName();
                        log.info("deploy vertical : {}", verticalName);
                        vertx.deployVerticle(verticle.getVerticleClass().getName(),
                                new DeploymentOptions().setInstances(verticle.getInstanceNumber()),
                                ar -> {
                                    if (ar.succeeded()) {
                                        log.info("Deployment Verticle {} success.id={}", verticle.getVerticleClass().getName(), ar.result());
                                        verticlesCountDownLatch.countDown();
                                    } else {
                                        log.error("DOCP " + applicationOptions.getProjectName() + " startup failed : {}.", ExceptionUtils.getStackTrace(ar.cause()));
                                        // Exiting here also ends the wait below, which would
                                        // otherwise never complete after a failure.
                                        System.exit(1);
                                    }
                                }
                        );
                    } else {
                        verticlesCountDownLatch.countDown();
                    }
                }
                log.info("wait for deploy verticles ...");
                // Blocks the calling thread, with no timeout, until every deployment callback has
                // succeeded.
                verticlesCountDownLatch.await();
                latch.countDown();
            }
            log.info("wait for deploy startup ...");
            latch.await();
            log.info("DOCP " + applicationOptions.getProjectName() + " has started successfully.");
        } catch (Exception e) {
            // Exceptions, including an interrupted wait, are only logged and the method returns
            // without exiting.
            log.error("DOCP " + applicationOptions.getProjectName() + " startup failed : {}.", ExceptionUtils.getStackTrace(e));
        }
    }
}
