package com.ixnodor.doem.artemis.server.po.alertpretreatment.vo;

import com.ixnodor.doem.artemis.server.po.alertpretreatment.FieldTransformGroup;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * An alert pretreatment rule as exported to and imported from a template file: the rule without
 * its account, creator, modifier and times.
 */
@Data
public class AlertPretreatmentVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String ignoreCaseName;

    private String status;

    private int version;

    private List<FieldTransformGroup> fieldMappingConfigList;

    private List<FieldTransformGroup> fieldAddingConfigList;

    private List<FieldTransformGroup> CMDBFieldAddingConfigList;
}
