package com.ixnodor.doem.artemis.server.vo;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixnodor.doem.artemis.server.po.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Delivery status of one receiver of a send, stored as a child of the send's assign log (routed
 * by sendId).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AssignStatus extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String sendId;

    /**
     * Receiver name.
     */
    private String name;

    private String status;

    private long createtime;

    /** The join field of the assign_log index: an "assign_status" child of its send's log. */
    @JsonIgnore
    public Object getJoin() {
        return new JSONObject().fluentPut("name", "assign_status").fluentPut("parent", sendId);
    }
}
