// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.util;

import com.ixnodor.dpm.common.options.VertxOptions;
import io.vertx.core.Vertx;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the one Vert.x instance of the process. setVertxOptions only stores the options; the instance
 * is created from them on the first getVertx().
 */
public class VertxUtil {
    private static final Logger log = LoggerFactory.getLogger(VertxUtil.class);

    private static VertxOptions vertxOptions;
    private static volatile Vertx vertx;

    public static void setVertxOptions(VertxOptions options) {
        vertxOptions = options;
    }

    public static Vertx getVertx() {
        if (vertx == null) {
            synchronized (VertxUtil.class) {
                if (vertx == null) {
                    vertx = create(vertxOptions);
                }
            }
        }
        return vertx;
    }

    /**
     * A clustered Vert.x needs a cluster manager (vertx-ignite or vertx-zookeeper), and none is on the
     * class path, so a clustered request starts a local Vert.x, which serves a single node.
     */
    private static Vertx create(VertxOptions options) {
        if (options.isClusterEnabled()) {
            log.warn("Vert.x cluster manager '{}' is not on the class path; starting a non-clustered Vert.x", options.getClusterManager());
        }
        return Vertx.vertx(new io.vertx.core.VertxOptions().setEventLoopPoolSize(options.getEventLoopNum()));
    }
}
