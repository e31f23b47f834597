package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.AlarmMode;

import java.util.List;

import lombok.Data;

/**
 * Request body for forwarding or transferring incidents.
 */
@Data
public class ForwardVO {

    /**
     * Incident ids.
     */
    private List<String> ids;

    /**
     * Receiver ids: user ids for type USER, group ids otherwise.
     */
    private List<String> userIds;

    /**
     * Receiver type; blank means GROUP.
     */
    private String type;

    /**
     * Channels the notice is sent through.
     */
    private List<AlarmMode> channels;
}
