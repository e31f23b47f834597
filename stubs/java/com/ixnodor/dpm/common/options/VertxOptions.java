// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import com.ixnodor.dpm.common.util.ClassUtil;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How VertxUtil starts Vert.x, and the verticles to deploy, keyed by class name.
 */
@Data
@Accessors(chain = true)
public class VertxOptions {
    private String projectName;
    private boolean clusterEnabled;
    private String clusterManager;
    private String localIp;
    private int clusterPort;
    private int eventLoopNum;
    private boolean scanVerticles;
    private IgniteOptions igniteOptions;
    private ZookeeperOptions zookeeperOptions;
    private Map<String, Verticle> verticles = new LinkedHashMap<>();

    /**
     * Adds or replaces the entry for the verticle's class.
     */
    public VertxOptions addVerticle(Verticle verticle) {
        verticles.put(verticle.getVerticleClass().getName(), verticle);
        return this;
    }

    /**
     * When scanVerticles is on, adds every concrete Vert.x verticle class under the package prefixes
     * with one instance; classes already added keep their entry.
     */
    public VertxOptions loadVerticleClasses(List<String> packagePrefixes) {
        if (scanVerticles) {
            for (Class<?> c : ClassUtil.getSubClasses(io.vertx.core.Verticle.class, packagePrefixes)) {
                if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                    verticles.putIfAbsent(c.getName(), new Verticle(c, 1));
                }
            }
        }
        return this;
    }
}
