package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.vo.AlertTemplateVO;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.beans.BeanUtils;

/**
 * A notification template of one channel type (templateType). The id mirrors templateId. enabled
 * is 1 for an enabled template and 0 otherwise.
 */
@Data
@NoArgsConstructor
public class AlertTemplate extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String templateId;
    private String templateName;
    private String templateType;
    private String description;
    private int enabled;
    private String subject;
    private String content;
    private String recoveredSubject;
    private String recoveredContent;
    private String alertSourceColumn;
    private long createdTime;
    private long updatedTime;

    /** Takes every property of the request that has the same name and type here. */
    public AlertTemplate(AlertTemplateVO alertTemplateVO) {
        BeanUtils.copyProperties(alertTemplateVO, this);
    }
}
