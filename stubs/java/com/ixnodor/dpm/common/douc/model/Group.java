// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.douc.model;

import java.util.List;
import lombok.Data;

@Data
public class Group {
    private Long id;
    private String name;
    private Integer userCount;
    private List<Group> children;
}
