/*
 * Carries one timeline entry to the client.
 */
package com.ixnodor.doem.artemis.server.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message on an alert's timeline.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlertTimelineDetailVO {

    private String id;

    /**
     * A primitive, so it is 0 when never set.
     */
    private long timestamp;

    private String level;
}
