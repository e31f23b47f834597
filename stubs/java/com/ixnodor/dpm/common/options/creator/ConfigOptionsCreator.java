// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options.creator;

import com.ixnodor.doem.artemis.boot.BootConfigOptionsCreator;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.options.DefaultOptions;

/**
 * Builds the options from the application config. The project's BootConfigOptionsCreator bean reads the
 * same keys from the same config, so the work is handed to it (the Spring context must be up).
 */
public class ConfigOptionsCreator implements OptionsCreator {

    @Override
    public ApplicationOptions createOptions(DefaultOptions defaultOptions) {
        return CommonConfigUtils.getInstance(BootConfigOptionsCreator.class).createOptions(defaultOptions);
    }
}
