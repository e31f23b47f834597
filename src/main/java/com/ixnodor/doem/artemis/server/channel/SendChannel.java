/*
 * Defines the contract for alert channels: a type name, and single or set sends with a future, a
 * Single, or a JSON reply. It also covers a fire-and-forget send of a template map. Shown channels
 * return 0 for success and 1 for failure.
 */
package com.ixnodor.doem.artemis.server.channel;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Single;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public abstract class SendChannel {
    public abstract String getType();

    public abstract CompletableFuture<Integer> send(Map<String, String> template, String contactNo) throws ExecutionException, InterruptedException;

    public abstract Single<Integer> rxSend(Map<String, String> template, Set<String> contactNo);

    public abstract Single<JSONObject> rxSendJSON(Map<String, String> template, String contactNo);

    public abstract void send(Map<String, Object> template);

}
