// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.douc.model;

import java.util.List;
import lombok.Data;

@Data
public class UserForLibai {
    private Long userId;
    private String accountId;
    private String name;
    private String userAlias;
    private String email;
    private String mobile;
    private String weixinworkAccount;
    private String dingtalkAccount;
    private String code;
    private String extra;
    private String workNum;
    private Integer status;
    private List<GroupVo> groupList;
}
