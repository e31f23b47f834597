package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Escalation receivers of an assign rule: notified when an incident is still in incidentStatus
 * ("unpending" or "unresolve") after time minutes.
 */
@Data
public class UpgradeReceiver implements Serializable {

    private static final long serialVersionUID = 1L;

    private String incidentStatus;

    private int time;

    private List<Receiver> receivers;
}
