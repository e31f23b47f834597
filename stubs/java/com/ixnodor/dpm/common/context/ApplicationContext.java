// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.context;

/**
 * Handed to Application.doWhenStartup once Ignite and Vert.x are up. The callers use no member of it.
 */
public class ApplicationContext {
}
