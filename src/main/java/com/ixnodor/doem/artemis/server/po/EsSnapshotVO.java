package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One entry of an Elasticsearch snapshot listing (the snapshot's name, state, indices and times
 * in milliseconds), as read from the snapshot API's JSON.
 */
@Data
public class EsSnapshotVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String snapshot;
    private String state;
    private List<String> indices;
    private long startTimeInMillis;
    private long endTimeInMillis;
    private long durationInMillis;
}
