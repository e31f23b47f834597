/*
 * Finds the latest Alert for a uuid and Incident, and builds a description string for an alert and
 * incident from a types map.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.vo.Alert;

import java.io.IOException;
import java.util.Map;

public interface DosmService {

    public Alert getLatestAlert(String uuid, Incident incident)
            throws IOException, ClassNotFoundException;

    public String getDescByType(Alert alert, Incident incident, Map<String, Object> types) throws Exception;

}
