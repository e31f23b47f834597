package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * One notification channel of a receiver: the channel type (an AlarmModeEnum name) and the alert
 * template bound to it.
 */
@Data
public class AlarmMode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String alertTemplateId;
    private String alertTemplateName;
}
