package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Incident counts of one alert source by process status. Sorting puts the largest total first.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlertCountVO implements Serializable, Comparable<AlertCountVO> {
    private static final long serialVersionUID = 1L;
    /** Alert source id. */
    private String uuid;
    /** Alert source name. */
    private String name;
    private int pending;
    private int processing;
    private int closed;
    private int total;

    /** Sets total to pending + processing + closed. */
    public void sum() {
        this.total = pending + processing + closed;
    }

    @Override
    public int compareTo(AlertCountVO o) {
        return Integer.compare(o.total, this.total);
    }
}
