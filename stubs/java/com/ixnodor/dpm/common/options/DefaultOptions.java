// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Fallback ports and names used when the config has no value. The Ignite ports start at Ignite's own
 * defaults; a Vert.x cluster port of 0 lets Vert.x pick a free one.
 */
@Data
@Accessors(chain = true)
public class DefaultOptions {
    private int defaultIgniteCommPort = 47100;
    private int defaultIgniteDiscoveryPort = 47500;
    private int defaultVertxClusterPort;
    private int defaultServerPort;
    private int defaultServerAdminPort;
    private String defaultDatabaseName;
}
