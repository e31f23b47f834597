package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * The name of an incident as shown: tag name and value pairs.
 */
@Data
public class IncidentDisplayName implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IncidentNameTag> tags;
}
