// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Everything an application boots from. The HTTP endpoint, service discovery and injector options are
 * only ever set to null by the callers, so they are kept as plain objects.
 */
@Data
@Accessors(chain = true)
public class ApplicationOptions {
    private String projectName;
    private String packageName;
    private IgniteOptions igniteOptions;
    private VertxOptions vertxOptions;
    private EventBusServiceOptions eventBusServiceOptions;
    private ApiVerticleOptions apiVerticleOptions;
    private Object httpEndPointOptions;
    private Object serviceDiscoveryOptions;
    private Object injectorOptions;
}
