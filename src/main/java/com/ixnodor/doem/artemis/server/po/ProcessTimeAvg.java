package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A processing-time figure of one day (or, for the summed figures, value is the summed time and
 * time the number of incidents it covers).
 */
@Data
public class ProcessTimeAvg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long time;

    private Float value;
}
