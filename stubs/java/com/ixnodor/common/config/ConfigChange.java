// Stand-in for the config-change event of the maker's config library, which no registry serves;
// written from its one caller in com.ixnodor.doem.artemis.
package com.ixnodor.common.config;

import lombok.Data;

/** A setting changed; carries its new value. */
@Data
public class ConfigChange {
    private Object newConfiguration;
}
