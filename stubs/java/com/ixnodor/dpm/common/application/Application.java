// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.application;

import com.ixnodor.dpm.common.context.ApplicationContext;
import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.util.IgniteUtil;
import com.ixnodor.dpm.common.util.VertxUtil;

/**
 * A standalone application: start() loads the config, takes the options from initApplicationOptions(),
 * starts Ignite and Vert.x from them, then calls doWhenStartup. It deploys no verticle: the project's
 * verticles are Spring beans of the full server.
 */
public abstract class Application {

    public void start() throws Exception {
        UnitTest.startConfigContext();
        ApplicationOptions options = initApplicationOptions();
        IgniteUtil.setIgniteOptions(options.getIgniteOptions());
        VertxUtil.setVertxOptions(options.getVertxOptions());
        IgniteUtil.getIgnite();
        VertxUtil.getVertx();
        doWhenStartup(new ApplicationContext());
    }

    public abstract ApplicationOptions initApplicationOptions();

    public abstract void doWhenStartup(ApplicationContext applicationContext);
}
