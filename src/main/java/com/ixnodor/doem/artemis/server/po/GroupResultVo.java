package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A group as listed for a member.
 */
@Data
public class GroupResultVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
}
