package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.constant.LevelChangeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.util.List;

import lombok.Data;

/**
 * An assign (disposal) rule: which incidents it covers (rules), at which levels it notifies whom
 * (noticeLevels, receivers), after which delay and how often (delayTime, cycleTime, in minutes),
 * and whom it escalates to (upgradeReceiver). unpendingReceivers and unresolveReceivers are
 * upgradeReceiver split by incident status when the rule is applied.
 */
@Data
public class AssignRule extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String name;
    private String ignoreCaseName;
    /** An AssignRuleStatusEnum name. */
    private String status;
    /** Changes whenever the rules change. */
    private String version;
    private String roles;
    private List<Rule> rules;
    private List<SeverityLevelEnum> noticeLevels;
    private Boolean levelChangeFlag;
    private List<LevelChangeEnum> noticeLevelChanges;
    private List<Receiver> receivers;
    private List<UpgradeReceiver> upgradeReceiver;
    private List<UpgradeReceiver> unpendingReceivers;
    private List<UpgradeReceiver> unresolveReceivers;
    private Integer delayTime;
    private Integer cycleTime;
    private long createdTime;
    private long updatedTime;

    /** Gives a rule sent without delayTime or cycleTime the value 0 (no delay, no repeat). */
    public void init() {
        if (delayTime == null) {
            delayTime = 0;
        }
        if (cycleTime == null) {
            cycleTime = 0;
        }
    }
}
