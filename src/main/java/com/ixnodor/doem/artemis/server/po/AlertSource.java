package com.ixnodor.doem.artemis.server.po;

import com.alibaba.fastjson.annotation.JSONField;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;

import java.util.List;

import lombok.Data;

/**
 * An alert source: where alerts come from (appKey, or Kafka ipPort/topic/groupId/offset), which
 * fields compress messages into alerts and which of them merge alerts into incidents.
 */
@Data
public class AlertSource extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /** Marks "no alert source" where a cache cannot hold null. */
    public static final AlertSource NONE = new AlertSource();

    private String accountId;
    private String name;
    private String ignoreCaseName;
    /** Source type name in lower case (AlertSourceTypeEnum source names). */
    private String type;
    /** An AlertSourceStatusEnum name. */
    private String status;
    private String appKey;
    /** "1" for an algorithm source, blank or "0" otherwise. */
    private String isAlgorithm;
    private String tokenFromOtherOS;
    private List<String> compressedFields;
    private List<String> mergeField;
    private List<LevelMapping> levelMappings;
    private List<String> pretreatmentIds;
    private String ipPort;
    private String topic;
    private String groupId;
    private String offset;
    private Long firstAcceptedMessageTime;
    private Long recentlyAcceptedMessageTime;
    private boolean recovered;
    private long recoverTime;
    private long createTime;
    private long updateTime;

    @JSONField(serialize = false)
    public boolean isStarted() {
        return AlertSourceStatusEnum.STARTED.name().equals(status);
    }
}
