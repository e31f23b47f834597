/*
 * Copies a stored alert silence into its response type.
 */
package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.AlertSilence;

import org.springframework.beans.BeanUtils;

/**
 * An alert silence as returned to the client.
 */
public class AlertSilenceVO extends AlertSilence {

    private static final long serialVersionUID = 1L;

    public AlertSilenceVO() {
    }

    public AlertSilenceVO(AlertSilence alertSilence) {
        // Spring copies each readable property of the source onto the same-named writable property
        // here.
        BeanUtils.copyProperties(alertSilence, this);
    }
}
