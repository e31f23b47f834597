// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A verticle class to deploy and how many instances of it. Built from config JSON such as
 * {"verticleClass":"a.b.SomeVerticle","instanceNumber":2}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Verticle {
    private Class<?> verticleClass;
    private int instanceNumber = 1;
}
