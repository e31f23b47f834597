/*
 * Registers the WeChat channel under the same bean name as the inner variant when
 * channel.wechat.type is outer, reporting the wechat type. Its send methods do no sending: the
 * map-based send is empty, and the future and JSON variants return null, so callers must handle a
 * null result.
 */
package com.ixnodor.doem.artemis.server.channel.wechat;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.BaseOuterChannel;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;

import io.reactivex.Single;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service("wechatChannel")
@ConditionalOnProperty(prefix = "channel.wechat",name = "type",havingValue = "outer")
public class WeChatOuterChannel extends BaseOuterChannel {
    private static final Logger log = LoggerFactory.getLogger(WeChatOuterChannel.class);

    @Override
    public void send(Map<String, Object> template) {
    }

    @Override
    public String getType() {
        return ContactEnum.wechat.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String contactNo) throws ExecutionException, InterruptedException {
        // Callers receive null rather than a future, so chaining on the result throws
        // NullPointerException.
        return null;
    }

    @Override
    public Single<JSONObject> rxSendJSON(Map<String, String> template, String contactNo) {
        return null;
    }

}
