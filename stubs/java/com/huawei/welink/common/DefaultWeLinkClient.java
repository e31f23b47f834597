// Stand-in for the WeLink open-API Java SDK, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis (WelinkUtil) only.
package com.huawei.welink.common;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import com.alibaba.fastjson.JSON;
import com.huawei.welink.api.accesstoken.AuthV2TicketsRequest;
import com.huawei.welink.api.accesstoken.AuthV2TicketsResponse;
import com.huawei.welink.api.contact.user.ContactV1UsersAccountsRequest;
import com.huawei.welink.api.contact.user.ContactV1UsersAccountsResponse;
import com.huawei.welink.api.message.MessagesV3SendRequest;
import com.huawei.welink.api.message.MessagesV3SendResponse;
import com.huawei.welink.common.exception.ApiException;

/**
 * Posts a request as JSON to the full endpoint URL given at construction; the access token, if any,
 * goes in the x-wlk-Authorization header. The responses carry the raw response body.
 */
public class DefaultWeLinkClient {

    private final String url;

    public DefaultWeLinkClient(String url) {
        this.url = url;
    }

    public AuthV2TicketsResponse execute(AuthV2TicketsRequest req) throws ApiException {
        return new AuthV2TicketsResponse(post(null, req));
    }

    public ContactV1UsersAccountsResponse execute(ContactV1UsersAccountsRequest req) throws ApiException {
        return new ContactV1UsersAccountsResponse(post(req.getAccessToken(), req));
    }

    public MessagesV3SendResponse execute(MessagesV3SendRequest req) throws ApiException {
        return new MessagesV3SendResponse(post(req.getAccessToken(), req));
    }

    private String post(String token, Object req) throws ApiException {
        HttpRequest request = HttpRequest.post(url).contentType("application/json").body(JSON.toJSONString(req));
        if (token != null) {
            request.header("x-wlk-Authorization", token);
        }
        try (HttpResponse rsp = request.execute()) {
            return rsp.body();
        } catch (RuntimeException e) {
            throw new ApiException(e);
        }
    }
}
