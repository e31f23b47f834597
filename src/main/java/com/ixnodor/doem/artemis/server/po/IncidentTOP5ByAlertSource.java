package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Today's incident counts of the five alert sources with the most incidents.
 */
@Data
public class IncidentTOP5ByAlertSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IncidentHandlerCount> list;
}
