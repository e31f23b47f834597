package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A department in the organisation tree, with its user count and child departments.
 */
@Data
public class DepartmentVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String type;
    private String parentId;
    private Integer count;
    private List<DepartmentVO> departments = new ArrayList<>();
}
