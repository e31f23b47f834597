package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.UpgradeReceiver;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An assign rule as shown by its detail view. Notice levels and level changes are enum names.
 */
@Data
public class AssignRuleVO {

    private String id;

    private String name;

    private String status;

    private List<Rule> rules;

    private List<String> noticeLevels;

    private Boolean levelChangeFlag;

    private List<String> noticeLevelChanges;

    private List<Receiver> receivers;

    private List<UpgradeReceiver> upgradeReceiver;

    /**
     * Minutes before the first notice and between repeated notices.
     */
    private Integer delayTime;

    private Integer cycleTime;

    private long createdTime;

    private long updatedTime;

    /**
     * Prepares the rule for the client's forms, whose selects match entries by id only: list
     * properties that are not set become empty lists.
     */
    public void forDisplay() {
        if (rules == null) {
            rules = new ArrayList<>();
        }
        if (noticeLevels == null) {
            noticeLevels = new ArrayList<>();
        }
        if (noticeLevelChanges == null) {
            noticeLevelChanges = new ArrayList<>();
        }
        if (receivers == null) {
            receivers = new ArrayList<>();
        }
        if (upgradeReceiver == null) {
            upgradeReceiver = new ArrayList<>();
        }
    }
}
