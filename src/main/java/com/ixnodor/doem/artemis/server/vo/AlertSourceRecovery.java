package com.ixnodor.doem.artemis.server.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * Recycle state of an alert source. As a request body, recoveryStatus true asks to recycle the
 * source and false to restore it.
 */
@Data
public class AlertSourceRecovery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private Boolean recoveryStatus;
}
