/*
 * Holds an assign rule identifier, an update time and an info type in a mutable object with plain
 * getters and setters.
 */
package com.ixnodor.doem.artemis.assign.dto;

public class AssignRuleInfo {
    private String assignRuleId;
    private long updateTime;
    private String infoType;

    /**
     * The only constructor takes all three values, so no no-arg constructor exists; equals is not
     * overridden, so equality is identity.
     */
    public AssignRuleInfo(String assignRuleId, long updateTime, String infoType) {
        this.assignRuleId = assignRuleId;
        this.updateTime = updateTime;
        this.infoType = infoType;
    }

    public String getAssignRuleId() {
        return assignRuleId;
    }

    public void setAssignRuleId(String assignRuleId) {
        this.assignRuleId = assignRuleId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }
}
