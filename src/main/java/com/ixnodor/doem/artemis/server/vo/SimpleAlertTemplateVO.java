/*
 * Copies the listing fields of an AlertTemplate with Spring's BeanUtils, which matches readable
 * and writable properties by name and assignable type; template properties without such a match
 * here are left out.
 */
package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.AlertTemplate;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

/**
 * A notification template as listed, without its texts.
 */
@Data
@NoArgsConstructor
public class SimpleAlertTemplateVO {

    private String templateId;

    private String templateName;

    private String templateType;

    private String description;

    private int enabled;

    private long updatedTime;

    public SimpleAlertTemplateVO(AlertTemplate alertTemplate) {
        BeanUtils.copyProperties(alertTemplate, this);
    }
}
