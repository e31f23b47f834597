package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A take-over, resolve or invalidate request for a batch of incidents, with the acting account
 * and user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HandleIncidentStatusVO {

    private String accountId;

    private String userId;

    private List<String> ids;

    /**
     * IncidentStatusEnum name.
     */
    private String status;

    /**
     * IncidentProcessStatusEnum name.
     */
    private String processStatus;

    private String userName;

    private String solution;
}
