package com.ixnodor.doem.artemis.server.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A user group as listed to the client.
 */
@Data
public class GroupFront {

    private String id;

    private String name;

    private long updatedTime;

    /**
     * Members of the group.
     */
    private List<UserVO> user = new ArrayList<>();
}
