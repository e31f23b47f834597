// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.application;

import com.ixnodor.doem.artemis.boot.ApplicationConfig;
import com.ixnodor.doem.artemis.boot.BootApplicationContext;
import com.ixnodor.doem.artemis.boot.BootConfigOptionsCreator;
import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.options.DefaultOptions;
import com.ixnodor.dpm.common.options.creator.ConfigOptionsCreator;
import com.ixnodor.dpm.common.util.IgniteUtil;
import com.ixnodor.dpm.common.util.VertxUtil;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Set-up for standalone test programs: the config and the Vert.x/Ignite options, without the server.
 */
public class UnitTest {

    /**
     * After this, ConfigUtil.getConf() works and IgniteUtil/VertxUtil start their instances on first use.
     */
    public static void init() {
        startConfigContext();
        ApplicationOptions options = new ConfigOptionsCreator().createOptions(new DefaultOptions());
        VertxUtil.setVertxOptions(options.getVertxOptions());
        IgniteUtil.setIgniteOptions(options.getIgniteOptions());
    }

    /**
     * A non-web Spring context holding only the project's config beans, so the settings are read from
     * the same sources as in the server.
     */
    static void startConfigContext() {
        new SpringApplicationBuilder(BootApplicationContext.class, ApplicationConfig.class, BootConfigOptionsCreator.class)
                .web(WebApplicationType.NONE)
                .run();
    }
}
