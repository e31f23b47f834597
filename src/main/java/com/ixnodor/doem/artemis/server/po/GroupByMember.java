package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A user with the groups the user belongs to.
 */
@Data
public class GroupByMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String email;
    private List<GroupResultVo> groupList;
}
