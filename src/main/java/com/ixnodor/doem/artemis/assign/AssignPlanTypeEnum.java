/*
 * The kinds of scheduled assignment plan. Because getType carries @JsonValue, Jackson writes each
 * constant as its int code, so FIRST becomes 0 and UNRESOLVED becomes 4.
 */
package com.ixnodor.doem.artemis.assign;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AssignPlanTypeEnum {

    FIRST(0, "first assign"),
    LOOP(1, "loop send"),
    LEVEL_CHANGE(2, "level change"),
    PENDING(3, "incident is stay in pending status"),
    UNRESOLVED(4, "incident is unresolved");

    private int type;
    private String desc;

    AssignPlanTypeEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    @JsonValue
    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
