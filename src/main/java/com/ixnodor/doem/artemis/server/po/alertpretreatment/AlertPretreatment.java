package com.ixnodor.doem.artemis.server.po.alertpretreatment;

import com.ixnodor.doem.artemis.server.po.BaseEntity;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An alert pretreatment rule, applied to the alerts of the sources that use it: fields are
 * renamed, added from templates, and added from CMDB.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AlertPretreatment extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountId;

    private String name;

    private String ignoreCaseName;

    private String status;

    private int version;

    private String creator;

    private String creatorId;

    private String modifier;

    private String modifierId;

    private Date createdTime;

    private Date updatedTime;

    private List<FieldTransformGroup> fieldMappingConfigList;

    private List<FieldTransformGroup> fieldAddingConfigList;

    private List<FieldTransformGroup> CMDBFieldAddingConfigList;
}
