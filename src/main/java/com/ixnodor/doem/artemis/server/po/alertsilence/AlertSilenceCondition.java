package com.ixnodor.doem.artemis.server.po.alertsilence;

import java.io.Serializable;

import lombok.Data;

/**
 * When an alert silence applies: from startTime to endTime, both epoch milliseconds and both
 * included.
 */
@Data
public class AlertSilenceCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private long startTime;

    private long endTime;

    /**
     * Whether the given time falls within the silence.
     */
    public boolean judgeAlertSilenceTime(long timestamp) {
        return timestamp >= startTime && timestamp <= endTime;
    }
}
