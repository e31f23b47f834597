package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Weight of one alert field in algorithm merging. value is a number, possibly given as text.
 */
@Data
public class FieldSimilarity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String field;
    private Object value;
}
