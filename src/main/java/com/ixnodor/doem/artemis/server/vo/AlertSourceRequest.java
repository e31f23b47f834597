package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.LevelMapping;

import java.util.List;

import lombok.Data;

/**
 * Request body for creating an alert source.
 */
@Data
public class AlertSourceRequest {

    private String name;

    private String type;

    private String appKey;

    /**
     * "1" for an algorithm-merged source; blank or "0" otherwise.
     */
    private String isAlgorithm;

    private List<String> compressedFields;

    private List<String> mergeField;

    /**
     * Token issued by the sending system (types that require one).
     */
    private String tokenFromOtherOS;

    /**
     * Kafka sources: broker address, topic and consumer group.
     */
    private String ipPort;

    private String topic;

    private String groupId;

    /**
     * Prometheus sources: level mappings.
     */
    private List<LevelMapping> levelMappings;

    private List<String> pretreatmentIds;
}
