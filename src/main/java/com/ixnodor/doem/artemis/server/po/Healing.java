package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A self-healing job offered by the healing service, in one version.
 */
@Data
public class Healing implements Serializable {
    private static final long serialVersionUID = 1L;
    private String healingId;
    private String healingName;
    private String healingDescribe;
    private int healingVersion;
}
