package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * The number of incidents under an analysis node and their highest level.
 */
@Data
public class IncidentProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;
    private String level;
}
