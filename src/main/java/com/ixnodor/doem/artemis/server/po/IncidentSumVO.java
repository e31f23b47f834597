/*
 * Wraps one set of incident counts by handling state in the field list.
 */
package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

@Data
public class IncidentSumVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private IncidentHandlerCount list;
}
