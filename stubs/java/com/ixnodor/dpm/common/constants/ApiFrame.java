// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.constants;

/**
 * The web framework an API verticle runs on; config "api.frame" names the constant exactly.
 */
public enum ApiFrame {
    qbit
}
