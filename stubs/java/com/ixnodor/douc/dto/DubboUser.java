// Stand-in for the user-centre (douc) Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.douc.dto;

import java.io.Serializable;
import lombok.Data;

/** A user as the user service returns it in JSON. */
@Data
public class DubboUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private String name;
    private String userAlias;
    private Integer status;
    private String email;
    private String mobile;
    private String weixinworkAccount;
    private String dingtalkAccount;
    private String code;
    private String extra;
    private String workNum;
}
