package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A CMDB application system and its administrators ("、"-separated names).
 */
@Data
public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String systemDesc;
    private String appadmin;
}
