/*
 * Sends alert text to WeChat users through HTTP calls, and is the channel used when
 * channel.wechat.type is inner or not set. Each send fetches an access token from the configured
 * corp ID and secret, wraps the content as a markdown message for the configured agent, and posts
 * it through the proxy settings from HttpRequestUtils. The future-based and Single-based send
 * paths both collapse doubled newlines and call msgSend. Both map the reply to 0 when its errmsg
 * is "ok", and to 1 otherwise or after a caught exception. getUserId uses the same token flow to
 * look up a user ID by mobile number.
 */
package com.ixnodor.doem.artemis.server.channel.wechat;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.SendChannel;
import com.ixnodor.doem.artemis.server.channel.wechat.model.WeChatUrlData;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;
import com.ixnodor.doem.artemis.server.util.HttpRequestUtils;

import io.reactivex.Single;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * The bean name matches the outer channel's, and the two property conditions do not overlap, so at
 * most one "wechatChannel" bean exists; a type value other than inner or outer registers neither.
 */
@Service("wechatChannel")
@ConditionalOnProperty(prefix = "channel.wechat",name = "type",havingValue = "inner",matchIfMissing = true)
public class WeChatInnerChannel extends SendChannel {
    private static final Logger log = LoggerFactory.getLogger(WeChatInnerChannel.class);

    /**
     * Defaults to "none" when unset, in which case the token request is still made with that
     * literal value.
     */
    @Value("${channel.wechat.corpid:none}")
    private String corpId;

    @Value("${channel.wechat.corpsecret:none}")
    private String corpSecret;

    @Value("${channel.wechat.agentId:0}")
    private int agentId;

    /**
     * Placeholder 1 is the title, 2 is a date/time used for year, month, day, hour, minute and
     * second, and 3 is the link target.
     */
    private static final String alertRecoveryTemplate = "【事件恢复】%1$s在【%2$tY-%2$tm-%2$te %2$tH:%2$tM:%2$tS】恢复正常,<a href=\"%3$s\">查看告警事件详情</a>。【示例平台】";

    /**
     * The second element must be a type %t accepts, such as Date, Calendar or long milliseconds;
     * anything else makes String.format throw IllegalFormatConversionException.
     */
    public static String generateAlertRecoveryContent(Object[] args) {
        if (args == null || args.length != 3) {
            throw new IllegalArgumentException("args 不可为空且长度为3," +
                    "第一个参数是title,第二个参数是事件恢复时间,第三个参数是查看详情链接.");
        }
        return String.format(alertRecoveryTemplate,args);
    }

    /**
     * A new token is requested on every call, and it is appended directly to the send URL as the
     * query value; toUser may hold several IDs joined by "|".
     */
    public String msgSend(String content, String toUser) throws Exception {

        WeChatMsgSend swx = new WeChatMsgSend();
        String token = swx.getToken(corpId, corpSecret);
        String postdata = swx.createpostdata(toUser, "markdown", agentId, "content", content);

        Map<String,String> proxySettings = HttpRequestUtils.generateProxySettings();
        log.info("#%&send_alertmessage_info#%&http代理服务配置======>{}", JSONObject.toJSONString(proxySettings));
        HttpRequestUtils.HttpResponse httpResponse = HttpRequestUtils.sendPost(new WeChatUrlData().getSendMessage_Url() + token,
                postdata,
                proxySettings);
        String resp = httpResponse.getContent();
        // Only whether a non-empty token was obtained is logged, not the token itself.
        log.info("#%&send_alertmessage_info#%&获取到token======>{}", token != null && !token.isEmpty());
        log.info("#%&send_alertmessage_info#%&请求数据======>{}", postdata);
        log.info("#%&send_alertmessage_info#%&发送微信的响应数据======>{}", resp);
        return resp;

    }

    public String getUserId(String phone) throws IOException {

        String userId = "";
        WeChatMsgSend swx = new WeChatMsgSend();
        // Serializing the phone through fastjson produces a quoted, escaped JSON string value.
        String postdata = "{\"mobile\":" + JSONObject.toJSONString(phone) + "}";
        String resp = swx.post("utf-8", "Content-Type", new WeChatUrlData().getGetUserIdByPhone_Url(), postdata, swx.getToken(corpId, corpSecret));
        JSONObject jsonobject = JSONObject.parseObject(resp);
        if ("ok".equals(jsonobject.getString("errmsg"))) {
            userId = jsonobject.getString("userid");
            log.info("获取信息成功，o(∩_∩)o ————UserID:{}", userId);
        } else {
            log.error("获取用户信息失败：" + resp);
        }
        // Returns an empty string when the reply's errmsg is not "ok", so callers must treat "" as
        // "not found".
        return userId;
    }

    @Override
    public void send(Map<String, Object> template) {
    }

    @Override
    public String getType() {
        return ContactEnum.wechat.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String contactNo) throws ExecutionException, InterruptedException {
        CompletableFuture<Integer> future = CompletableFuture.supplyAsync(() -> {
            String response = null;
            JSONObject responseJson = null;
            try {
                String content = template.get("content");
                // Replacement works left to right on non-overlapping pairs, so "a\n\n\nb" becomes
                // "a\n\nb", not "a\nb".
                content = content.replaceAll("\n\n", "\n");
                log.info("wechat send content:{}", content);
                // Sends to the single contactNo as the receiver; a null content throws here and is
                // caught below, yielding 1.
                response = msgSend(content, contactNo);
                responseJson = JSONObject.parseObject(response);
                log.info("wechat send results:{}",response+"phone number: "+contactNo);
            } catch (UnsupportedEncodingException e) {
                log.error("#%&send_alertmessage_error#%&#内容编码异常");

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (responseJson == null || !"ok".equals(responseJson.get("errmsg"))) {
                return 1; // 失败
            }

            return 0; // 成功
        });
        return future;
    }

    @Override
    public Single<Integer> rxSend(Map<String, String> template, Set<String> contactNo) {
        // The value 1 only starts the chain and is ignored.
        return Single.just(1)
                .map(value->{
                    String response = null;
                    JSONObject responseJson = null;
                    try {
                        String content = template.get("content");
                        content= content.replaceAll("\n\n","\n");
                        log.info("wechat send check==>>{}");
                        log.info("wechat send content:{}", content);
                        // All contacts go out in one request, joined in the set's iteration order,
                        // for example {"u1","u2"} becomes "u1|u2".
                        response = msgSend(content, String.join("|", contactNo));
                        responseJson = JSONObject.parseObject(response);
                        log.info("wechat send results:{}",response+"phone number: "+contactNo);
                    } catch (UnsupportedEncodingException e) {
                        log.error("#%&send_alertmessage_error#%&#内容编码异常");

                    } catch (Exception e) {
                        log.error("#%&send_alertmessage_error#%&#发送消息异常异常");
                    }
                    if (responseJson == null || !"ok".equals(responseJson.get("errmsg"))) {
                        return 1; // 失败
                    }
                    return 0; // 成功
                })
                .onErrorReturn(throwable -> {
                    log.error(throwable.getMessage());
                    return 1; // 失败
                });
    }

    @Override
    public Single<JSONObject> rxSendJSON(Map<String, String> template, String contactNo) {
        return null;
    }
}
