package com.ixnodor.doem.artemis.server.po.alertpretreatment;

import com.ixnodor.doem.artemis.server.po.Criteria;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Field transforms applied to the alerts that meet the criteria (no criteria: every alert).
 */
@Data
public class FieldTransformGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Criteria criteria;

    private List<FieldTransform> fieldTransforms;
}
