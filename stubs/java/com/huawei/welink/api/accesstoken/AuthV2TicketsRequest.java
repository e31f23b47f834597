// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.api.accesstoken;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/** Asks for an access token. */
@Data
public class AuthV2TicketsRequest {
    @JSONField(name = "client_id")
    private String clientId;
    @JSONField(name = "client_secret")
    private String clientSecret;
}
