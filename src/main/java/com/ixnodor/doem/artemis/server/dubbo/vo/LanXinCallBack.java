package com.ixnodor.doem.artemis.server.dubbo.vo;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;

/**
 * Delivery callback from LanXin for one notification: sendId and eventId find the assign log,
 * result holds one entry per push channel.
 */
@Data
public class LanXinCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sendId;
    private String eventId;
    private String action;
    private ArrayList<LanXinResult> result;
}
