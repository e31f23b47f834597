/*
 * Static helpers for the WeLink open API, offered in two forms. The SDK form uses
 * `DefaultWeLinkClient` and appends a fixed API path to a base URL. The `Post` form uses hutool
 * `HttpRequest` against a full endpoint URL, with an optional proxy. Both forms follow the same
 * chain: the ticket call yields an `access_token`, the account lookup maps corp account ids to
 * `userId` values, and the send call posts a message to those ids with the token. Each response
 * body is parsed as JSON and its "code" field compared with "0".
 */
package com.ixnodor.doem.artemis.server.channel.welink;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.welink.api.accesstoken.AuthV2TicketsRequest;
import com.huawei.welink.api.accesstoken.AuthV2TicketsResponse;
import com.huawei.welink.api.contact.user.ContactV1UsersAccountsRequest;
import com.huawei.welink.api.contact.user.ContactV1UsersAccountsResponse;
import com.huawei.welink.api.message.MessagesV3SendRequest;
import com.huawei.welink.api.message.MessagesV3SendResponse;
import com.huawei.welink.common.DefaultWeLinkClient;
import com.huawei.welink.common.exception.ApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WelinkUtil {

    /**
     * Pass the host base URL, since the tickets path is appended here. Returns `access_token` when
     * code is "0` and null otherwise. Only `ApiException` is caught, so a body without a code
     * field throws out of this method.
     */
    public static String getWelinkToken(String clientId, String clientSecret, String clientUrl) {
        try {
            DefaultWeLinkClient client = new DefaultWeLinkClient(String.join("",clientUrl,"/api/auth/v2/tickets"));

            AuthV2TicketsRequest req = new AuthV2TicketsRequest();

            req.setClientId(clientId);

            req.setClientSecret(clientSecret);

            AuthV2TicketsResponse rsp = client.execute(req);
            JSONObject jsonObject = JSON.parseObject(rsp.getBody());
            String code = jsonObject.getString("code");

            if (code.equals("0")) {
                String token = jsonObject.getString("access_token");
                return token;
            } else {
                log.error("can not access welink token code: " + code);
                return null;
            }

        } catch (ApiException e) {
            log.error("can not access welink token");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * `clientUrl` is the complete tickets endpoint, and the JSON body carries `client_id` and
     * `client_secret`. Any exception, including a missing code, is caught and yields null, the
     * same as a non-"0" code.
     */
    public static String getWelinkTokenPost(boolean enableProxy, String proxyUrl, int proxyPort,String clientId, String clientSecret, String clientUrl) {
        try {
            HttpRequest request =HttpRequest.post(clientUrl);
            if(enableProxy){
                request.setHttpProxy(proxyUrl,proxyPort);
            }
            Map<String,String> heads=new HashMap<>();
            heads.put("Content-Type", "application/json");
            request.addHeaders(heads);
            Map<String,String> params=new HashMap<>();
            params.put("client_id",clientId);
            params.put("client_secret",clientSecret);
            String body = request.body(JSONObject.toJSONString(params)).execute().body();
            JSONObject jsonObject = JSON.parseObject(body);
            String code = jsonObject.getString("code");

            if (code.equals("0")) {
                String token = jsonObject.getString("access_token");
                return token;
            } else {
                log.error("can not access welink token code: " + code);
                return null;
            }

        } catch (Exception e) {
            log.error("can not access welink token");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The returned ids follow the order of the response's `userInfo` array, so they need not line
     * up with the input by position or count. A null `w3ids` throws from the loop, because only
     * `ApiException` is caught.
     */
    public static List<String> getWelinkUserId(String token, List<String> w3ids,String clientUrl) {
        try {
            DefaultWeLinkClient client = new DefaultWeLinkClient(String.join("",clientUrl,"/api/contact/v1/users/accounts"));

            ContactV1UsersAccountsRequest req = new ContactV1UsersAccountsRequest();

            req.setAccessToken(token);
            List<String> reqCorpUserIdList = new ArrayList<>();
            for (String w3id : w3ids) {
                reqCorpUserIdList.add(w3id);
            }
            req.setCorpUserId(reqCorpUserIdList);

            ContactV1UsersAccountsResponse rsp = client.execute(req);
            JSONObject jsonObject = JSON.parseObject(rsp.getBody());
            String code = jsonObject.getString("code");

            if (code.equals("0")) {
                List<String> rets = new ArrayList<>();
                JSONArray userInfos = jsonObject.getJSONArray("userInfo");
                for (int i = 0; i < userInfos.size(); i++) {
                    String uid = userInfos.getJSONObject(i).getString("userId");
                    rets.add(uid);
                }
                return rets;
            } else {
                log.error("can not access welink uids code: " + code);
                return null;
            }

        } catch (ApiException e) {
            log.error("can not access welink uids");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The token travels in the `x-wlk-Authorization` header, and the body is
     * `{"corpUserId":[...]}`. A missing `userInfo` array or code throws inside the try and returns
     * null.
     */
    public static List<String> getWelinkUserIdPost(boolean enableProxy, String proxyUrl, int proxyPort,String token, List<String> w3ids,String clientUrl) {
        try {
            HttpRequest request=HttpRequest.post(clientUrl);
            if(enableProxy){
                request.setHttpProxy(proxyUrl,proxyPort);
            }
            Map<String,String> heads=new HashMap<>();
            heads.put("Content-Type", "application/json");
            heads.put("x-wlk-Authorization", token);
            request.addHeaders(heads);
            Map<String,Object> param=new HashMap<>();
            param.put("corpUserId",w3ids);
            String body = request.body(JSONObject.toJSONString(param)).execute().body();
            JSONObject jsonObject = JSON.parseObject(body);
            String code = jsonObject.getString("code");

            if (code.equals("0")) {
                List<String> rets = new ArrayList<>();
                JSONArray userInfos = jsonObject.getJSONArray("userInfo");
                for (int i = 0; i < userInfos.size(); i++) {
                    String uid = userInfos.getJSONObject(i).getString("userId");
                    rets.add(uid);
                }
                return rets;
            } else {
                log.error("can not access welink uids code: " + code);
                return null;
            }

        } catch (Exception e) {
            log.error("can not access welink uids");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The result is the response code on both branches, so callers must compare it with "0"
     * themselves; null means an `ApiException` occurred. `msgRange` is sent as the string "0"
     * here.
     */
    public static String sendAlertMessage(String token, List<String> userIds, String title, String content, String owner,String clientUrl) {
        try {
            DefaultWeLinkClient client = new DefaultWeLinkClient(String.join("",clientUrl,"/api/messages/v3/send"));

            MessagesV3SendRequest req = new MessagesV3SendRequest();

            req.setAccessToken(token);
            List<String> reqToUserListList = userIds;
            req.setToUserList(reqToUserListList);
            req.setMsgRange("0");
            req.setMsgTitle(title);
            req.setMsgContent(content);
            req.setUrlType("utf-8");
            req.setUrlPath("http://www.baidu.com");
            req.setMsgOwner(owner);

            MessagesV3SendResponse rsp = client.execute(req);

            JSONObject jsonObject = JSON.parseObject(rsp.getBody());
            String code = jsonObject.getString("code");

            if (code.equals("0")) {
                return code;
            } else {
                log.error("send failed not access welink code: " + code);
                return code;
            }

        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Turns escaped line breaks into real ones and adds a blank line before each 【...】 section
    public static String convertContent(String content){

        // In the first replace, the regex matches a literal backslash-n pair twice over. The
        // replacement escapes each newline. The second replace doubles the newline before each
        // section header: "x\n【警报列表】:" becomes "x\n\n【警报列表】:". A null content throws.
        return content.replaceAll("\\\\n\\\\n","\\\n\\\n").replaceAll("\n【","\n\n【");
    }

    /**
     * There is no try block, so network errors, unparsable bodies and a missing code propagate to
     * the caller; `WelinkInnerChannel.sendWelink` catches them. `content` is sent exactly as
     * given, and `msgRange` is the integer 0 here.
     */
    public static String sendAlertMessagePost(boolean enableProxy, String proxyUrl, int proxyPort,String token, List<String> userIds, String title, String content, String owner,String clientUrl) {

        List<String> reqToUserListList = userIds;
        Map<String,Object> params=new HashMap<>();
        params.put("msgRange",0);
        params.put("msgTitle",title);
        params.put("msgContent",content);
        params.put("urlType","utf-8");
        params.put("urlPath","http://www.baidu.com");
        params.put("msgOwner",owner);
        params.put("toUserList",reqToUserListList);
        String requestBody = JSONObject.toJSONString(params);
        HttpRequest request= HttpRequest.post(clientUrl);
        Map<String,String> heads=new HashMap<>();
        heads.put("Content-Type", "application/json");
        heads.put("x-wlk-Authorization", token);
        request.addHeaders(heads);
        // The proxy can be set after the headers because the request runs only at `execute()`
        // below.
        if(enableProxy){
            request.setHttpProxy(proxyUrl,proxyPort);
        }
        // The full response body is logged at info level on every call, and logged again at error
        // level when the code is not "0".
        String body = request.body(requestBody).execute().body();
        log.info("send welink result body {}",body);
        JSONObject jsonObject = JSON.parseObject(body);
        String code = jsonObject.getString("code");

        // Both branches return the code, so only the logging differs.
        if (code.equals("0")) {
            return code;
        } else {
            log.error("send failed not access welink code: {}",body);
            log.error("send failed not access welink code: " + code);
            return code;
        }

    }

    /**
     * Runs the SDK chain by hand against the base host URL: it fetches a token, then uses it to
     * look up user ids for one account, printing each result.
     */
    public static void main(String[] args) {
        String client_id = "YOUR_CLIENT_ID";
        String client_secret = "YOUR_CLIENT_SECRET";
        List<String> w3ids = new ArrayList<>();
        String title = "【cpu告警】cpu利用率过高";
        String content = "cpu 利用率超过90%";
        String owner = "示例告警中心";


        w3ids.add("00012345");
        String clientUrl="https://open.welink.huaweicloud.com";

        //token
        String token=getWelinkToken(client_id, client_secret,clientUrl);
        System.out.println("token："+token);

        //w3id---> uid
        List<String> uids=getWelinkUserId(token, w3ids,clientUrl);
        System.out.println("uids："+uids);
    }

}
