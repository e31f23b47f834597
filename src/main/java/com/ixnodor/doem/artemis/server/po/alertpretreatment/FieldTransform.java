package com.ixnodor.doem.artemis.server.po.alertpretreatment;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One field transform. For mapping, sourceField is renamed to targetField; for adding,
 * sourceField is set from the targetField template; for CMDB adding, the attributes of
 * cmdbModel are added from the CI found by sourceField (or by the keywords of fromCmdbModel).
 */
@Data
public class FieldTransform implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceField;

    private String targetField;

    private CmdbModel cmdbModel;

    private CmdbModel fromCmdbModel;

    /**
     * A CMDB model and the attributes used from it.
     */
    @Data
    public static class CmdbModel implements Serializable {

        private static final long serialVersionUID = 1L;

        private String modelId;

        private List<ModelAttribute> modelAttributeList;
    }
}
