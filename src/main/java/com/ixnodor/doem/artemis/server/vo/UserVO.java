package com.ixnodor.doem.artemis.server.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user with the id of its department.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserVO {

    private String id;

    private String name;

    private String deptId;
}
