package com.ixnodor.doem.artemis.server.util;

import cn.hutool.core.date.DatePattern;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 时间工具方法，按 JVM 默认时区格式化
 */
public class DateUtil {

    /**
     * The start of the minute that date falls in (seconds and milliseconds cleared): the key of
     * the per-minute metric buckets.
     */
    public static Date getCurrentMinuteTime(Date date) {
        return DateUtils.truncate(date, Calendar.MINUTE);
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String convertTimeToString(long time) {
        return DateFormatUtils.format(time, DatePattern.NORM_DATETIME_PATTERN);
    }

    /**
     * yyyyMMddHHmmss, the time part of a voice-gateway transaction number.
     */
    public static String convertVoiceTimeToString(long time) {
        return DateFormatUtils.format(time, DatePattern.PURE_DATETIME_PATTERN);
    }
}
