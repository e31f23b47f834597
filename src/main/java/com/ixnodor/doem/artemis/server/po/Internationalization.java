package com.ixnodor.doem.artemis.server.po;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.setting.dialect.Props;

/**
 * Chinese display names of alert field names and level names, read at start-up from the UTF-8
 * classpath file internationalization.properties (lines "host=主机"; keys in lower case).
 */
public class Internationalization {

    public static final String FILE = "internationalization.properties";

    /** lower-case English name to display name */
    public static final Map<String, String> map = new HashMap<>();

    private Internationalization() {
    }

    public static void readInternationalizationField() {
        Props props = new Props(FILE, CharsetUtil.CHARSET_UTF_8);
        props.forEach((key, value) -> map.put(key.toString(), value.toString()));
    }

    /** The fields' display names (the field itself when it has none) joined by separator. */
    public static String internationHandle(List<String> fields, String separator) {
        return fields.stream().map(Internationalization::displayName).collect(Collectors.joining(separator));
    }

    /**
     * Each entry as display name of the key, keyValueSeparator, value; entries joined by
     * separator. For example {host=a} with ":" and "," gives "主机:a".
     */
    public static String internationHandle(Map<String, String> fields, String keyValueSeparator, String separator) {
        return fields.entrySet().stream()
                .map(e -> displayName(e.getKey()) + keyValueSeparator + e.getValue())
                .collect(Collectors.joining(separator));
    }

    private static String displayName(String field) {
        return map.getOrDefault(field, field);
    }
}
