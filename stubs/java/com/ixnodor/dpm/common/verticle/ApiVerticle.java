// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.verticle;

/**
 * Marker for verticles that serve the HTTP API; the project's deployer skips them.
 */
public interface ApiVerticle {
}
