// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.api.message;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** body: JSON with "code" ("0" = OK). */
@Getter
@AllArgsConstructor
public class MessagesV3SendResponse {
    private final String body;
}
