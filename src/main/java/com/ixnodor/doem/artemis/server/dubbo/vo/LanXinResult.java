package com.ixnodor.doem.artemis.server.dubbo.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * Outcome of one push channel in a LanXin callback; status "success" (any case) means delivered.
 */
@Data
public class LanXinResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
}
