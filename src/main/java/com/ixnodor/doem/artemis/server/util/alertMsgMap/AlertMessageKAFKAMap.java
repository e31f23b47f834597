/*
 * Validates an alert that already uses the common column names, as delivered through Kafka.
 * transform() first checks the optional timestamp and then the mandatory level. It throws
 * HttpException when either check fails and otherwise leaves the remaining keys untouched.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlertMessageKAFKAMap extends AlertMessageBaseMap<String, Object> {

    private static final long serialVersionUID = -4574092615276060931L;

    public AlertMessageKAFKAMap() {
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public AlertMessageKAFKAMap transform() throws HttpException {
        // Timestamp is checked before level, so a bad timestamp is reported even when the level is
        // also invalid.
        return verifyTimestamp().verifyLevel();
    }

    /**
     * Checks that the timestamp is numeric and within the allowed range.
     *
     * @return this
     */
    private AlertMessageKAFKAMap verifyTimestamp() throws HttpException {
        // A missing timestamp passes. No seconds-to-milliseconds conversion is done, so with the
        // default minimum of 946656000000 a seconds value such as 1700000000 is out of range and
        // rejected.
        if (this.containsKey(AlertMsgDataColumnEnum.timestamp.name())) {
            String timestamp = this.remove(AlertMsgDataColumnEnum.timestamp.name()).toString();

            try {
                long time = Long.parseLong(timestamp);
                if (time < collectionTimeMin || time > collectionTimeMax) {
                    throw new HttpException(110020, timestamp);
                }
            } catch (NumberFormatException ex) {
                log.error("restapi \u6d88\u606f\u4e2dtimestamp\u975e\u6570\u5b57\u5f02\u5e38,timestamp:" + timestamp + ", " + ex.getMessage());
                throw new HttpException(110021, timestamp);
            } catch (IllegalArgumentException ex) {
                log.error("restapi \u6d88\u606f\u4e2dtimestamp\u8d85\u8fc7\u53d6\u503c\u8303\u56f4," + ex.getMessage());
                throw new HttpException(110022, timestamp);
            }
            // The original string is re-stored after removal, so the key ends up in its lower-case
            // form.
            this.put(AlertMsgDataColumnEnum.timestamp.name(), timestamp);
        }

        return this;
    }

    private AlertMessageKAFKAMap verifyLevel() throws HttpException {
        // A missing level makes status null, and it is then rejected in the same way as an unknown
        // level.
        Object status = this.remove(AlertMsgDataColumnEnum.level.name());
        // The raw level text is resolved through AlertMessageStatusEnum; the enum's name, not the
        // raw text, is stored back below.
        AlertMessageStatusEnum alertMessageStatusEnum = status == null ? null : AlertMessageStatusEnum.getAlertMsgStatus(status.toString());
        if (alertMessageStatusEnum == null) {
            log.error("kafka ---\u6d88\u606f\u4e2dlevel\u975e\u6cd5\uff01\uff01\uff01\uff01");
            throw new HttpException(400, 110024);
        }
        this.put(AlertMsgDataColumnEnum.level.name(), alertMessageStatusEnum.name());
        return this;
    }


}
