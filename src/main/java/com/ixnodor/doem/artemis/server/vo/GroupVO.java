package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.User;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A user group with its active members resolved to users, as kept in the group cache.
 */
@Data
public class GroupVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String accountId;

    private String name;

    private List<User> users;
}
