/*
 * Places voice-call alerts through an HTTP service. init reads the endpoint URL and a timeout from
 * Config. rxSendJSON resolves the number's region with libphonenumber's offline geocoder and
 * prefixes a dial digit based on that region. It then wraps the number and content into a request,
 * sends it through post, and emits the parsed JSON reply. getVoiceTemplate separately renders the
 * spoken text from a Beetl template and incident data.
 */
package com.ixnodor.doem.artemis.server.channel;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;
import com.ixnodor.doem.artemis.server.util.DateUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import io.reactivex.Single;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.beetl.core.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceUtil extends SendChannel {
    private static final Logger log = LoggerFactory.getLogger(VoiceUtil.class);
    /**
     * Empty when channel.voice.url is unset; every post call builds its request against this
     * value.
     */
    private String url;
    private int timeOut;

    public void init(Config conf) {
        url = conf.getString("channel.voice.url", "");
        timeOut = conf.getInt("channel.voice.timeout", 5000);
    }

    @Override
    public String getType() {
        return ContactEnum.voice.name();
    }

    @Override
    public CompletableFuture<Integer> send(Map<String, String> template, String mobile) throws ExecutionException, InterruptedException {
        CompletableFuture<Integer> future = CompletableFuture.supplyAsync(() -> {
            String response = null;
            log.info("sms send results:{}", response + "phone number: "+mobile);
            return 0;
        });
        return future;
    }

    /**
     * Creates a fresh HTTP client for each call. The nested finally blocks close the client even
     * if closing the response throws. The body is sent and the reply read as UTF-8, and IO errors
     * propagate to the caller.
     */
    public String post(String data) throws IOException {
        String charset = "UTF-8";
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Accept-Encoding", charset);
        httpPost.setHeader("Content-Encoding", charset);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("ESB-BRANCHNO", "000000");
        httpPost.setHeader("ESB-ORISYS", "ECCWS");
        httpPost.setHeader("ESB-ROUTE", "CreatewechatDuty");
        httpPost.setHeader("ESB-SIGNATURE", "");
        // The transaction number is the formatted current time followed by a random six-digit
        // number. Because random*9+1 lies in [1,10), multiplying by 100000 and truncating yields
        // 100000 to 999999.
        httpPost.setHeader("ESB-TRANNO", (DateUtil.convertVoiceTimeToString(System.currentTimeMillis()) + (int) ((Math.random() * 9 + 1) * 100000)));
        httpPost.setEntity(new StringEntity(data, charset));

        CloseableHttpResponse response = null;
        String resp;
        try {
            response = httpclient.execute(httpPost);
            log.info("VoiceUtilB send voice ====>>>data:{},header:{}", data, JSONObject.toJSONString(httpPost.getAllHeaders()));
            HttpEntity entity = response.getEntity();
            resp = EntityUtils.toString(entity, charset);
            EntityUtils.consume(entity);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } finally {
                httpclient.close();
            }
        }
        log.info("call [{}], param:{}, resp:{}", url, data, resp);
        return resp;
    }

    @Override
    public Single<Integer> rxSend(Map<String, String> template, Set<String> mobile) {
        return Single.just(1).map(value -> 0)
                .onErrorReturn(throwable -> {
                    log.error(throwable.getMessage());
                    return 1;
                });
    }

    @Override
    public Single<JSONObject> rxSendJSON(Map<String, String> template, String mobile) {
        return Single.just(1).map(value -> {
            // getCity throws IllegalArgumentException for an unparseable number, and onErrorReturn
            // below turns that into a failure reply.
            String city = VoiceUtil.getCity(mobile);
            city.equalsIgnoreCase("北京市");
            JSONObject response;
            try {
                Map<String, Object> params = new HashMap<>();
                Map<String, Object> content = new HashMap<>();
                content.put("code", template.get("content"));
                // 北京号码加9，仅识别到国家的号码加9，其余号码加90
                if (city.equalsIgnoreCase("北京市")) {
                    content.put("手机号", "9" + mobile);
                } else if (city.equalsIgnoreCase("中国")) {
                    log.error("VoiceUtil send error, mobile is {}", mobile);
                    content.put("手机号", "9" + mobile);
                } else {
                    // Any other description, including the empty string the geocoder gives for an
                    // unknown region, lands here. For example, 13912345678 is sent as
                    // 9013912345678.
                    content.put("手机号", "90" + mobile);
                }
                // strCalledInfo is a one-element list, so each request dials exactly one number.
                params.put("strCalledInfo", Arrays.asList(content));
                params.put("stages",1);
                params.put("startTime",0);
                params.put("flowId",101);
                params.put("priority",0);
                params.put("datasource","ECCWS");
                // Only UnsupportedEncodingException is caught locally. Other IOExceptions from
                // post and parse errors on a non-JSON reply leave map and are handled by
                // onErrorReturn.
                response = JSONObject.parseObject(post(JSONObject.toJSONString(params)));
                log.info("VoiceUtil send results:{}", response + "phone number: "+mobile);
            } catch (UnsupportedEncodingException e) {
                log.error("#%&send_alertmessage_error#内容编码异常");
                response = JSONObject.parseObject("{\"success\":false,\"message\":\"内容编码异常\"}");
            }
            return response;
        }).onErrorReturn(throwable -> {
            String uuid = UUID.randomUUID().toString();
            log.error("#%&send_alertmessage_error#VoiceUtil send error , uuid : {} , msg : {}",uuid,throwable.toString(),throwable);
            return JSONObject.parseObject("{\"success\":false,\"message\":\"请查看日志" + uuid + "\"}");
        });
    }

    @Override
    public void send(Map<String, Object> template) {

    }


    /**
     * Keys of mergeKey are matched against voiceBizKey and voiceCheckKey ignoring case. If several
     * keys match, the last one iterated wins, and no match leaves the binding as an empty string.
     * A matched key with a null value throws on toString.
     */
    public static String getVoiceTemplate(Template template, IncidentSendSnapshotInfo incidentSendSnapshotInfo, Map<String, Object> mergeKey, String time, String voiceBizKey, String voiceCheckKey) {
        String biz = "";
        String check = "";
        log.info("jordan-check-getVoiceTemplate-mergeKey====>>>{}",JSONObject.toJSONString(mergeKey));
        for (String tag : mergeKey.keySet()) {
            if (tag.equalsIgnoreCase(voiceBizKey)) {
                biz = mergeKey.get(tag).toString();
            }
            if (tag.equalsIgnoreCase(voiceCheckKey)) {
                check = mergeKey.get(tag).toString();
            }
        }
        template.binding("biz", biz);
        template.binding("occurrence_time", time);
        template.binding("incident_msg", check);
        // Each level name is swapped for its Chinese label by successive replaceAll calls, and a
        // name not listed passes through unchanged. The names are plain uppercase words, so they
        // match literally even though replaceAll takes a regex.
        String incidentLevel = incidentSendSnapshotInfo.getTriggerLevel().name()
                .replaceAll(AlertLevel.DISASTER.name(), "灾难")
                .replaceAll(AlertLevel.HIGH.name(), "严重")
                .replaceAll(AlertLevel.AVERAGE.name(), "一般严重")
                .replaceAll(AlertLevel.WARNING.name(), "警告")
                .replaceAll(AlertLevel.OK.name(), "正常");
        template.binding("incident_level", incidentLevel);
        String voiceTemplate = template.render();
        return voiceTemplate;
    }

    /**
     * Parses with region CN, so a number without a country code is treated as Chinese. The
     * description comes back in the Chinese locale and may be a city, a country name, or empty
     * when no region is known.
     */
    public static String getCity(String phoneNum) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumberOfflineGeocoder phoneNumberOfflineGeocoder = PhoneNumberOfflineGeocoder.getInstance();
        String language = "CN";
        Phonenumber.PhoneNumber referencePhonenumber = null;
        try {
            referencePhonenumber = phoneUtil.parse(phoneNum, language);
        } catch (NumberParseException e) {
            throw new IllegalArgumentException("cannot parse phone number", e);
        }
        return phoneNumberOfflineGeocoder.getDescriptionForNumber(referencePhonenumber, Locale.CHINA);
    }

    /**
     * Manual check that prints a geocoded region, a sample transaction number and a parsed failure
     * message.
     */
    public static void main(String[] args) {
        System.out.println(getCity("13900000000"));
        System.out.println(DateUtil.convertVoiceTimeToString(System.currentTimeMillis())+ (int)((Math.random()*9+1)*100000));
        JSONObject js=JSONObject.parseObject("{\"success\":false,\"message\":\"请查看日志123\"}");
        System.out.println(js.getString("message"));
    }
}
