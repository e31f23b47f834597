package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A user as returned by the user centre. status is "1" for an active user.
 */
@Data
public class DbUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String accountId;
    private String name;
    private String deptId;
    private String email;
    private String mobile;
    private String wechat;
    private String status;
    private String deleteFlag;
}
