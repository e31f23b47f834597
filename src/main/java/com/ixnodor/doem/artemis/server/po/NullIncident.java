package com.ixnodor.doem.artemis.server.po;

/**
 * Marks "no active incident" for an incident identity in INCIDENT_IDENTITY_CACHE, so that the
 * identity is not looked up again; readers treat it as null.
 */
public class NullIncident extends Incident {

    private static final long serialVersionUID = 1L;
}
