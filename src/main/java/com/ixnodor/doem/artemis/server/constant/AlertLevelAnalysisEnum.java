package com.ixnodor.doem.artemis.server.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Levels in ascending severity, for the analysis model views.
 */
public enum AlertLevelAnalysisEnum {
    OK,
    WARNING,
    AVERAGE,
    HIGH,
    DISASTER;

    /**
     * The constant names in declaration order: a higher index is a more severe level, and index 0
     * (OK) is the fallback when no level is found.
     */
    public static final List<String> levelList = Collections.unmodifiableList(
            Arrays.stream(values()).map(Enum::name).collect(Collectors.toList()));
}
