package com.ixnodor.doem.artemis.server.constant;

/**
 * Result of validating one receiver of an assign or recover rule. toString() gives the message
 * returned to the caller.
 */
public enum ReceiverErrorEnum {
    OK("OK"),
    TYPE_ERROR("通知对象类型错误"),
    RECEIVER_EMPTY("通知对象不能为空"),
    ALARM_MODE_EMPTY("通知方式不能为空"),
    ALARM_MODE_ERROR("通知方式错误");

    private String message;

    ReceiverErrorEnum(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
