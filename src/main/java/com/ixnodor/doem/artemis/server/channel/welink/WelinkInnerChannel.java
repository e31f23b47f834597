/*
 * Sends alert messages to WeLink users as the default `welinkChannel` bean. `rxSend` defers to
 * `sendWelink`, which calls three `WelinkUtil` HTTP helpers in a fixed order: fetch an access
 * token, turn the given account ids into WeLink user ids, then post the message with that token.
 * It reports 0 when the send response code is "0" and 1 for any other code or any exception.
 * Endpoints, credentials and proxy settings come from `channel.welink.*` properties, and
 * `@RefreshScope` rebuilds the bean on a configuration refresh.
 */
package com.ixnodor.doem.artemis.server.channel.welink;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.SendChannel;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * `matchIfMissing` makes this bean the one created when `channel.welink.type` is absent;
 * `WelinkOuterChannel` requires the value "outer", so exactly one `welinkChannel` bean exists.
 */
@Slf4j
@Service("welinkChannel")
@ConditionalOnProperty(prefix = "channel.welink", name = "type", havingValue = "inner", matchIfMissing = true)
@RefreshScope
public class WelinkInnerChannel extends SendChannel {

    @Override
    public String getType() {
        return ContactEnum.welink.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String dingTalk) {
        return null;
    }

    @Override
    public void send(Map<String, Object> template) {
    }

    @Value("${channel.welink.client_id:YOUR_CLIENT_ID}")
    private String client_id;

    @Value("${channel.welink.client_secret:YOUR_CLIENT_SECRET}")
    private String client_secret;

    @Value("${channel.welink.client_url_ticket:https://open.welink.huaweicloud.com/api/auth/v2/tickets}")
    private String client_url_ticket;

    @Value("${channel.welink.client_url_account:https://open.welink.huaweicloud.com/api/contact/v1/users/accounts}")
    private String client_url_account;

    @Value("${channel.welink.client_url_send:https://open.welink.huaweicloud.com/api/messages/v3/send}")
    private String client_url_send;

    /**
     * When true, each of the three helper calls routes through `proxyUrl:proxyPort`; otherwise
     * they connect directly.
     */
    @Value("${channel.welink.enableProxy:false}")
    private boolean enableProxy;

    @Value("${channel.welink.proxy_url:proxy.corp.example}")
    private String proxyUrl;

    @Value("${channel.welink.proxy_port:8080}")
    private int proxyPort;

    /**
     * The 1 passed to `Single.just` is ignored and only triggers the map, so `sendWelink` runs on
     * subscription, not on this call. Because `sendWelink` catches `Exception`, the Single emits 0
     * or 1 rather than an error for those failures.
     */
    @Override
    public Single<Integer> rxSend(Map<String, String> infoMap, Set<String> mobileSet) {
        return Single.just(1).map(value -> sendWelink(infoMap, mobileSet));
    }

    @Override
    public Single<JSONObject> rxSendJSON(Map<String, String> template, String contactNo) {
        return null;
    }

    /**
     * The token must be fetched first because both later calls send it. The entries of `mobileSet`
     * are passed unchanged as the account ids for the lookup.
     */
    public Integer sendWelink(Map<String, String> template, Set<String> mobileSet) {
        try {
            String title = template.get("title");
            String content = template.get("content");
            String owner = "示例告警中心";
            String token = WelinkUtil.getWelinkTokenPost(enableProxy,proxyUrl,proxyPort,client_id,client_secret,client_url_ticket);
            // The set is copied into a list because the helper takes a `List`, so order follows
            // the set's iteration order.
            List<String> w3ids=new ArrayList<>(mobileSet);;
            List<String> uids = WelinkUtil.getWelinkUserIdPost(enableProxy,proxyUrl,proxyPort,token, w3ids,client_url_account);
            String code = WelinkUtil.sendAlertMessagePost(enableProxy,proxyUrl,proxyPort,token, uids, title, content, owner,client_url_send);
            log.info("Send alert message to welink,return code:{}", code);
            // A null code throws a `NullPointerException` here, which the catch below turns into
            // 1.
            if (code.equals("0")) {
                return 0;
            } else {
                log.error("send welink code error: " + code);
                return 1;
            }
        } catch (Exception e) {
            // The catch also covers exceptions thrown out of `sendAlertMessagePost`, which has no
            // handler of its own.
            log.error(ExceptionUtils.getStackTrace(e));
            return 1;
        }
    }
}
