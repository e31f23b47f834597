package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for taking over, resolving or invalidating incidents.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncidentStatusVO {

    private List<String> ids;

    /**
     * IncidentStatusEnum name.
     */
    private String status;

    /**
     * IncidentProcessStatusEnum name.
     */
    private String processStatus;

    /**
     * Name of the acting user; set by the server.
     */
    private String userName;

    private String solution;
}
