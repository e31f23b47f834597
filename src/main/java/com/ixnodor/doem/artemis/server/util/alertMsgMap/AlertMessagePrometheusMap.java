/*
 * Holds an alert in the common column layout for the Prometheus path. transform() does no mapping
 * or validation and returns the map unchanged. The timestamp is set separately by the caller
 * through verifyTimestamp(long), which stores it as a Long without a range check.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlertMessagePrometheusMap extends AlertMessageBaseMap<String, Object> {

    private static final long serialVersionUID = -1L;

    public AlertMessagePrometheusMap() {
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public AlertMessagePrometheusMap transform() throws HttpException {
        // Returns the map as it is, because verifyLevel makes no changes.
        return verifyLevel();
    }

    public AlertMessagePrometheusMap verifyTimestamp(long timestamp) {
        // Any existing timestamp, under any letter case, is replaced by the caller's value, which
        // is stored as a Long rather than a string.
        this.remove(AlertMsgDataColumnEnum.timestamp.name());
        this.put(AlertMsgDataColumnEnum.timestamp.name(), timestamp);

        return this;
    }

    private AlertMessagePrometheusMap verifyLevel() throws HttpException {
        return this;
    }


}
