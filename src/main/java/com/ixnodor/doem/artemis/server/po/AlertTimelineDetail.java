package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One received message of an alert on its timeline. md5value is the alert's group identity.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlertTimelineDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private long timestamp;
    private String level;
    private String md5value;
}
