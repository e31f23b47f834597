package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Number of incidents that occurred in one day; time is the day's start in epoch milliseconds.
 */
@Data
public class OccurValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private long time;

    private int value;
}
