package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * The parts of a message group that the incident export reads, with its incident id.
 */
@Data
public class MessageGroupExportVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String incidentId;
    private Map<String, Object> group;
    private String level;
}
