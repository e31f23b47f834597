package com.ixnodor.doem.artemis.server.constant;

/**
 * Notice channels. The constant name, lower-cased, is the key of the send channel
 * (SendChannel.getType()).
 */
public enum ContactEnum {
    email("邮件"),
    sms("短信"),
    wechat("微信"),
    dingtalk("钉钉"),
    dingtalkWebhook("钉钉机器人"),
    welink("WeLink"),
    voice("语音"),
    lanxin("蓝信");

    private String chineseName;

    ContactEnum(String chineseName) {
        this.chineseName = chineseName;
    }

    /**
     * The channel of one alarm mode of a receiver: a WEBHOOK receiver always sends through the
     * dingtalk webhook; other receivers use the channel named by the mode type, ignoring case.
     * An unknown mode type gives null.
     */
    public static ContactEnum getContactEnum(String receiverType, String alarmModeType) {
        if (ReceiverTypeEnum.WEBHOOK.name().equalsIgnoreCase(receiverType)) {
            return dingtalkWebhook;
        }
        for (ContactEnum e : values()) {
            if (e.name().equalsIgnoreCase(alarmModeType)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The Chinese label of a channel name (ignoring case) for incident logs; an unknown name is
     * returned unchanged.
     */
    public static String translateIntoChinese(String channelType) {
        for (ContactEnum e : values()) {
            if (e.name().equalsIgnoreCase(channelType)) {
                return e.chineseName;
            }
        }
        return channelType;
    }
}
