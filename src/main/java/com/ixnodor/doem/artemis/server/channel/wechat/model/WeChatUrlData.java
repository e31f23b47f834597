package com.ixnodor.doem.artemis.server.channel.wechat.model;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import lombok.Getter;

/**
 * Enterprise WeChat API addresses under the setting channel.wechat.url; each ends with
 * "access_token=" so the token is appended.
 */
@Getter
public class WeChatUrlData {

    public static String baseUrl() {
        return CommonConfigUtils.getConf().getString("channel.wechat.url", "https://qyapi.weixin.qq.com");
    }

    private final String sendMessage_Url = baseUrl() + "/cgi-bin/message/send?access_token=";
    private final String getUserIdByPhone_Url = baseUrl() + "/cgi-bin/user/getuserid?access_token=";
}
