package com.ixnodor.doem.artemis.server.constant;

/**
 * Only DELETED is written: deleting an analysis model keeps the document with this status.
 */
public enum AnalysisModelStatusEnum {
    DELETED
}
