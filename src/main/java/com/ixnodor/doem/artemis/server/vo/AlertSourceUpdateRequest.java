package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.LevelMapping;

import java.util.List;

import lombok.Data;

/**
 * Request body for modifying an alert source. The Kafka settings and pretreatment ids replace the
 * stored ones, so leaving them out clears them.
 */
@Data
public class AlertSourceUpdateRequest {

    private String name;

    private String type;

    private String tokenFromOtherOS;

    private List<String> compressedFields;

    private List<String> mergeField;

    private List<LevelMapping> levelMappings;

    private String ipPort;

    private String topic;

    private String groupId;

    private List<String> pretreatmentIds;
}
