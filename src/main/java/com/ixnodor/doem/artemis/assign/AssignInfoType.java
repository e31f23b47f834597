/*
 * The kinds of assignment notification, each with an int code and a text. AssignServiceImpl logs
 * the text and uses the kind to choose which receivers get the message.
 */
package com.ixnodor.doem.artemis.assign;

/**
 * Description 派单类型的描述
 */
public enum AssignInfoType {
    FIRST(0, "Send message for [match level, first assign]"),
    LOOP(1, "Send message for [match level, send loop]"),
    LEVEL_CHANGE(2, "Send message for [match level change]"),
    PENDING(3, "Send message for [event pending]"),
    UNRESOLVED(4, "Send message for [event unresolved]"),
    FORWORD(5, "Send message for [event forward]"),
    TRANSFER(6, "Send message for [event transfer]");

    private int type;
    private String desc;

    AssignInfoType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
