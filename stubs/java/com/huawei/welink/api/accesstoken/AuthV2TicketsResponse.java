// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.api.accesstoken;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** body: JSON with "code" ("0" = OK) and "access_token". */
@Getter
@AllArgsConstructor
public class AuthV2TicketsResponse {
    private final String body;
}
