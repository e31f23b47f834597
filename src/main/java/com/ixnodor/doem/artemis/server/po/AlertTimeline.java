package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.vo.AlertTimelineDetailVO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The timeline of one alert of an incident. primaryMap holds the alert's key fields and checkMap
 * the extra fields shown for checking; both start empty and are filled by the caller.
 */
@Data
public class AlertTimeline implements Serializable {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String incidentId;
    private String alertId;
    private String level;
    private long lastUpdatedTime;
    private Map<String, Object> primaryMap = new HashMap<>();
    private Map<String, Object> checkMap = new HashMap<>();
    private List<AlertTimelineDetailVO> alertTimelineDetails;
    private List<Long> manualResolvedTimestamps;
}
