package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A department of the user centre's organisation.
 */
@Data
public class Department implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String accountId;
    private String name;
    private String parentId;
}
