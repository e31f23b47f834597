package com.ixnodor.doem.artemis.server.vo;

import java.util.Date;

import lombok.Data;

/**
 * A row of table alert_biz_user: a contact person of a business system.
 */
@Data
public class BizUserDto {

    private String id;

    private String userName;

    private String mobile;

    private String email;

    /**
     * 1 for the leader of the business system.
     */
    private int leader;

    /**
     * Business system.
     */
    private String biz;

    /**
     * Office phone (column office_phone on insert).
     */
    private String tel;

    private String appadmin;

    private String department;

    /**
     * Organisation notes (column org_notes).
     */
    private String org;

    private String station;

    private String pstatus;

    private Date updateTime;
}
