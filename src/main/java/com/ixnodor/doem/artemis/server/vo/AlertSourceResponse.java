package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.LevelMapping;

import java.util.List;

import lombok.Data;

/**
 * An alert source as returned by the detail endpoint, with the names of its pretreatments.
 */
@Data
public class AlertSourceResponse {

    private String id;

    private String name;

    private String type;

    private String status;

    private String appKey;

    private long createTime;

    private Long firstAcceptedMessageTime;

    private Long recentlyAcceptedMessageTime;

    private String tokenFromOtherOS;

    private List<String> compressedFields;

    private List<String> mergeField;

    private String ipPort;

    private String topic;

    private String groupId;

    private String offset;

    private List<LevelMapping> levelMappings;

    private List<String> pretreatmentIds;

    /**
     * Names of the pretreatments that still exist; not index-aligned with pretreatmentIds.
     */
    private List<String> pretreatmentNames;
}
