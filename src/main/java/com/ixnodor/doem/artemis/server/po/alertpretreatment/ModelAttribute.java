package com.ixnodor.doem.artemis.server.po.alertpretreatment;

import java.io.Serializable;

import lombok.Data;

/**
 * A CMDB model attribute (attrKey) and the alert field it is paired with.
 */
@Data
public class ModelAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attrKey;

    private String field;
}
