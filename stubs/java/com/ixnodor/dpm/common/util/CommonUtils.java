// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.util;

import io.vertx.core.Vertx;
import org.apache.ignite.Ignite;

/**
 * The process-wide Vert.x and Ignite: the same instances as VertxUtil and IgniteUtil give.
 */
public class CommonUtils {

    public static Vertx getVertx() {
        return VertxUtil.getVertx();
    }

    public static Ignite getIgnite() {
        return IgniteUtil.getIgnite();
    }
}
