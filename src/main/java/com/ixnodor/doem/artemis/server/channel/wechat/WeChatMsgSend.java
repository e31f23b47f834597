package com.ixnodor.doem.artemis.server.channel.wechat;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.wechat.model.WeChatUrlData;
import com.ixnodor.doem.artemis.server.util.HttpRequestUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Enterprise WeChat API calls: access token, message body and authenticated POSTs. Requests go
 * through the proxy of HttpRequestUtils.generateProxySettings, like the message send.
 */
public class WeChatMsgSend {
    /**
     * The token endpoint, beside the addresses of WeChatUrlData; corpid and corpsecret are appended.
     */

    /**
     * A fresh access token, or null when the reply carries none (its errcode/errmsg are then in
     * the reply only).
     */
    public String getToken(String corpId, String corpSecret) throws IOException {
        String url = WeChatUrlData.baseUrl() + "/cgi-bin/gettoken?corpid=" + URLEncoder.encode(corpId, StandardCharsets.UTF_8)
                + "&corpsecret=" + URLEncoder.encode(corpSecret, StandardCharsets.UTF_8);
        String resp = HttpRequestUtils.execute(new HttpGet(url), HttpRequestUtils.generateProxySettings()).getContent();
        return JSONObject.parseObject(resp).getString("access_token");
    }

    /**
     * The message body: {"touser": toUser, "msgtype": msgType, "agentid": agentId,
     * msgType: {contentKey: content}}. toUser holds one user id or several joined with "|".
     */
    public String createpostdata(String toUser, String msgType, int agentId, String contentKey, String content) {
        JSONObject data = new JSONObject(true);
        data.put("touser", toUser);
        data.put("msgtype", msgType);
        data.put("agentid", agentId);
        data.put(msgType, new JSONObject().fluentPut(contentKey, content));
        return data.toJSONString();
    }

    /**
     * POSTs data (JSON in charset, announced in the contentTypeHeader header) to url + token,
     * url ending in "access_token=", and returns the reply body.
     */
    public String post(String charset, String contentTypeHeader, String url, String data, String token) throws IOException {
        HttpPost post = new HttpPost(url + token);
        post.setHeader(contentTypeHeader, "application/json;charset=" + charset);
        post.setEntity(new StringEntity(data, charset));
        return HttpRequestUtils.execute(post, HttpRequestUtils.generateProxySettings()).getContent();
    }
}
