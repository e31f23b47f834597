package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.AlertTemplate;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

/**
 * A notification template as saved and shown by the client. A blank templateId saves a new
 * template.
 */
@Data
@NoArgsConstructor
public class AlertTemplateVO {

    private String templateId;

    private String templateName;

    /**
     * Channel type the template is for.
     */
    private String templateType;

    private String description;

    /**
     * 1 when enabled, 0 otherwise.
     */
    private int enabled;

    private String subject;

    private String content;

    /**
     * Title and text used when the incident recovers.
     */
    private String recoveredSubject;

    private String recoveredContent;

    private String alertSourceColumn;

    private long createdTime;

    private long updatedTime;

    public AlertTemplateVO(AlertTemplate alertTemplate) {
        BeanUtils.copyProperties(alertTemplate, this);
    }
}
