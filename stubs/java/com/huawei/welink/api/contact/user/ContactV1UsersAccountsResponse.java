// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.api.contact.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** body: JSON with "code" and a "userInfo" array of {userId}. */
@Getter
@AllArgsConstructor
public class ContactV1UsersAccountsResponse {
    private final String body;
}
