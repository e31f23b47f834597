package com.ixnodor.doem.artemis.server.constant.alertsilence;

import com.ixnodor.doem.artemis.server.vo.QueryCondition;

/**
 * Status filter of the alert silence list, given as a byte code. Apart from ALL it selects by the
 * silence's end time (epoch milliseconds) against the current time.
 */
public enum AlertSilenceStatusEnum {
    ALL((byte) 0) {
        @Override
        public QueryCondition getQueryCondition(long now) {
            return null;
        }
    },
    /**
     * Not yet ended: the end time is now or later.
     */
    EFFECTIVE((byte) 1) {
        @Override
        public QueryCondition getQueryCondition(long now) {
            return new QueryCondition(END_TIME_FIELD, now, null, "must", "range");
        }
    },
    /**
     * Ended: the end time is before now.
     */
    EXPIRED((byte) 2) {
        @Override
        public QueryCondition getQueryCondition(long now) {
            return new QueryCondition(END_TIME_FIELD, null, now - 1, "must", "range");
        }
    };

    /**
     * Stored field of the silence's end time.
     */
    public static final String END_TIME_FIELD = "alertSilenceCondition.endTime";

    private byte code;

    AlertSilenceStatusEnum(byte code) {
        this.code = code;
    }

    /**
     * The condition that selects silences in this status at the given time; ALL selects every
     * silence and has none.
     */
    public abstract QueryCondition getQueryCondition(long now);

    /**
     * The status with this code, or null for an unknown code.
     */
    public static AlertSilenceStatusEnum getAlertSilenceStatusEnum(byte code) {
        for (AlertSilenceStatusEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
