// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.api.message;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;
import lombok.Data;

/** Sends a message to WeLink users. */
@Data
public class MessagesV3SendRequest {
    @JSONField(serialize = false)
    private String accessToken;
    private List<String> toUserList;
    private String msgRange;
    private String msgTitle;
    private String msgContent;
    private String urlType;
    private String urlPath;
    private String msgOwner;
}
