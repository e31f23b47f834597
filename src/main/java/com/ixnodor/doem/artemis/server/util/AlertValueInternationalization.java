/*
 * Holds a fixed, read-only lookup that turns raw alert field values into display text, reached
 * statically with no instance state.
 */
package com.ixnodor.doem.artemis.server.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * 告警字段取值的中文显示：字段名 -> (取值 -> 中文)。level 的取值是 AlertMessageStatusEnum 的名称，
 * 中文与通知模板中的等级写法相同
 */
public class AlertValueInternationalization {

    /**
     * Only level has entries; get on any other field name returns null.
     */
    public static final Map<String, Map<String, String>> map = ImmutableMap.of(
            "level", ImmutableMap.of(
                    "DISASTER", "灾难",
                    "HIGH", "严重",
                    "AVERAGE", "一般严重",
                    "WARNING", "警告",
                    "OK", "恢复"));
}
