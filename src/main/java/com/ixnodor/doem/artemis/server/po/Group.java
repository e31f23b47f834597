package com.ixnodor.doem.artemis.server.po;

import java.util.Map;

import lombok.Data;

/**
 * A user group. userMap maps each member's user id to a flag, 0 for an active member.
 */
@Data
public class Group extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String name;
    private String ignoreCaseName;
    private String status;
    private Map<String, Integer> userMap;
    private int userCount;
    private long createdTime;
    private long updatedTime;
}
