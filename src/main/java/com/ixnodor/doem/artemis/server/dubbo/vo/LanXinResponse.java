package com.ixnodor.doem.artemis.server.dubbo.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a LanXin callback: status "success"/"failed", a ResultMap code and a message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LanXinResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
    private int code;
    private String msg;
}
