package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * One figure of the overview summary, with its change against the day before as a percent
 * string ("NaN" when there is nothing to compare with).
 */
@Data
public class SummaryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer value;

    private String compareRate;
}
