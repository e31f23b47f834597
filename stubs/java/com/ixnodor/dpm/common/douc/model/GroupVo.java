// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.douc.model;

import lombok.Data;

@Data
public class GroupVo {
    private Long groupId;
}
