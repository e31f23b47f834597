// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.cache.CacheMode;

/**
 * How IgniteUtil starts the node. cfgFile / igniteCfgStr hold Spring-XML Ignite configuration, read
 * only when readCfgFile is true.
 */
@Data
@Accessors(chain = true)
public class IgniteOptions {
    private String projectName;
    private String cfgFile;
    private String igniteCfgStr;
    private boolean readCfgFile;
    private boolean clientMode;
    private int commSpiPort;
    private int discoverySpiPort;
    private String server;
    private String localIp;
    private long joinTimeOut;
    private CacheMode cacheMode;
    private int backups;
    private boolean peerClassLoadingEnabled;
    private long clientFailureDetectionTimeout;
}
