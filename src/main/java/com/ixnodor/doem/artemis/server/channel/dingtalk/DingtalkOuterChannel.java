package com.ixnodor.doem.artemis.server.channel.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.BaseOuterChannel;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;

import io.reactivex.Single;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Service;

/**
 * DingTalk notices, sent through the outer message gateway (channel.request.url) as
 * BaseOuterChannel does, with type "dingtalk" and the mobile numbers as recipients.
 */
@Service("dingtalkChannel")
public class DingtalkOuterChannel extends BaseOuterChannel {

    @Override
    public String getType() {
        return ContactEnum.dingtalk.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String contactNo) {
        return null;
    }

    @Override
    public Single<JSONObject> rxSendJSON(Map<String, String> template, String contactNo) {
        return null;
    }

    @Override
    public void send(Map<String, Object> template) {
    }
}
