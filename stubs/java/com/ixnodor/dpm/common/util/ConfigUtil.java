// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.util;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.Config;

/**
 * The application config: the project's Config bean, backed by the Spring Environment.
 */
public class ConfigUtil {

    public static Config getConf() {
        return CommonConfigUtils.getConf();
    }
}
