package com.ixnodor.doem.artemis.server.po;

/**
 * Stored result of the relevant-alert analysis job.
 */
public class RelevantResult extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
