package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request body for starting (enabled 1) or stopping (any other value) an alert template.
 */
@Data
public class AlertTemplateEnabled {

    private String templateId;

    private int enabled;
}
