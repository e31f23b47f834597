/*
 * Sends an alert to an outside HTTP endpoint and reports 0 for success or 1 for failure. rxSend
 * builds a JSON body from the subclass's getType, the joined recipients and the template's title
 * and content. It posts the body to the configured URL with the configured headers, with a
 * 5-second timeout. It then reads the integer code field from the reply.
 */
package com.ixnodor.doem.artemis.server.channel;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.Single;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public abstract class BaseOuterChannel extends SendChannel {
    private static final Logger log = LoggerFactory.getLogger(BaseOuterChannel.class);

    /**
     * The header map is read from a SpEL map literal in channel.request.header; when the property
     * is absent, the placeholder becomes the literal null.
     */
    @Value("#{${channel.request.header:null}}")
    private Map<String, String> header;
    @Value("${channel.request.url:none}")
    private String url;

    @Override
    public Single<Integer> rxSend(Map<String, String> template, Set<String> contactNo) {
        String type = getType();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            // Recipients are joined with a pipe; for example, contacts a and b give "a|b". The
            // order follows the set's iteration order.
            String touser = String.join("|", contactNo);
            jsonObject.put("touser", touser);
            // A missing or empty title or content is sent as an empty string rather than omitted.
            jsonObject.put("title", StringUtils.isEmpty(template.get("title")) ? "" : template.get("title"));
            jsonObject.put("content", StringUtils.isEmpty(template.get("content")) ? "" : template.get("content"));

            HttpResponse execute = HttpRequest.post(url).headerMap(header, true).timeout(5000).body(jsonObject.toJSONString()).execute();
            String body = execute.body();
            JSONObject resobj = JSONObject.parseObject(body);
            // A code that is missing or not an Integer throws here, and the catch block turns that
            // into 1.
            int code = (int) resobj.get("code");
            if (code == 200) {
                return Single.just(0);
            } else {
                return Single.just(1);
            }
        } catch (Exception e) {
            log.error("#%&send_alertmessage_error#%&send alertmessage to outer error, {}", ExceptionUtils.getStackTrace(e));
            return Single.just(1);
        }

    }
}
