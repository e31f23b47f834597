package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.IncidentProperties;

import lombok.Data;

/**
 * Incident count and top level of one analysis node.
 */
@Data
public class DomcIncidentCountVO {

    /**
     * Node id.
     */
    private String id;

    private IncidentProperties incidentProperties;
}
