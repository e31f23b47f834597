package com.ixnodor.doem.artemis.server.channel.wechat.model;

import lombok.Getter;

/**
 * Enterprise WeChat API addresses; each ends with "access_token=" so the token is appended.
 */
@Getter
public class WeChatUrlData {

    private final String sendMessage_Url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=";
    private final String getUserIdByPhone_Url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserid?access_token=";
}
