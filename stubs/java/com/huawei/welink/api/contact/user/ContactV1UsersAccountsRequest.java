// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.api.contact.user;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;
import lombok.Data;

/** Maps corporate user ids to WeLink user ids. */
@Data
public class ContactV1UsersAccountsRequest {
    @JSONField(serialize = false)
    private String accessToken;
    private List<String> corpUserId;
}
