/*
 * Serializable data holder for one message group, with Lombok generating accessors, equals,
 * hashCode and toString; the group map carries the group's arbitrary key/value attributes.
 */
package com.ixnodor.doem.artemis.server.dubbo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class MessageGroupVo implements Serializable {
    private static final long serialVersionUID = 1481446725725726647L;

    private String id;
    private String groupIdentity;
    private Map<String,Object> group;
    private String appId;
    private String level;
    private String description;
    private long lastDataTimeStamp;
    private long lastOpenTimestamp;
    private long createdTime;
    private long updatedTime;
    private long msgCount;

}
