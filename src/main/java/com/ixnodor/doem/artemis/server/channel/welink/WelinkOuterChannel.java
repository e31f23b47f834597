/*
 * Alternative `welinkChannel` bean created only when `channel.welink.type` is "outer". It supplies
 * the welink contact type and overrides the send methods without sending anything itself, leaving
 * the rest to `BaseOuterChannel`.
 */
package com.ixnodor.doem.artemis.server.channel.welink;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.channel.BaseOuterChannel;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;

import io.reactivex.Single;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Slf4j
@Service("welinkChannel")
@ConditionalOnProperty(prefix = "channel.welink", name = "type", havingValue = "outer")
public class WelinkOuterChannel extends BaseOuterChannel {

    @Override
    public String getType() {
        return ContactEnum.welink.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String contactNo) throws ExecutionException, InterruptedException {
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
