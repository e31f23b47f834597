package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A person row of the CMDB (t_person). code is the person's code; phone is the mobile number and
 * tel the office phone.
 */
@Data
public class CmdbUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private String code;
    private String name;
    private String phone;
    private String tel;
    private String email;
    private String department;
    private String station;
    private String pstatus;
}
