package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A link between two nodes of an analysis model, by node id.
 */
@Data
public class Edge implements Serializable {
    private static final long serialVersionUID = 1L;
    private String from;
    private String to;
}
