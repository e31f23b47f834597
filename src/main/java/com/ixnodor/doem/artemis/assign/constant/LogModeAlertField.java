/*
 * Lowercase string keys naming the fields of a log-mode alert: its type, trigger type, added and
 * reduced patterns, search content, log source and search and compare times.
 */
package com.ixnodor.doem.artemis.assign.constant;

public interface LogModeAlertField {
    String TYPE = "type";
    String TRIGGER_TYPE = "triggertype";
    String ADDITIVE_PATTERN = "additivepattern";
    String REDUCED_PATTERN = "reducedpattern";
    String SEARCH_CONTENT = "searchcontent";
    String LOG_SOURCE = "logsource";
    String SEARCH_START_TIME = "searchstarttime";
    String SEARCH_END_TIME = "searchendtime";
    String SEARCH_TIME = "searchtime";
    String COMPARE_TIME = "comparetime";
}
