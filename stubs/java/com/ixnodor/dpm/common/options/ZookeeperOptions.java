// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import lombok.Data;

/**
 * Settings for a Zookeeper-based Vert.x cluster manager (hosts, root path, retry policy).
 */
@Data
public class ZookeeperOptions {
    private String hosts;
    private String rootPath;
    private int initialSleepTime;
    private int maxTimes;
}
