package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * A relevant alert and its current state.
 */
@Data
public class RelevantCurrentResult {

    /**
     * Display name of the relevant alert.
     */
    private String name;

    /**
     * Confidence of the relevance.
     */
    private int score;

    /**
     * The alert's level name, RESOLVED, or NOFAULT when it sent no data in the window.
     */
    private String currentResult;
}
