/*
 * Contract for recovery plans on grouped alerts: scheduling and deleting plans per account, rule
 * and group identity, sending status messages by rule or destination, and finding rules matching
 * an alert.
 */
package com.ixnodor.doem.artemis.recover;

import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.po.RecoverRule;

import java.util.List;
import java.util.Map;

public interface IRecoverService {

    /**
     * RecoverJudger passes planTime as epoch milliseconds, the current time plus the rule's delay.
     */
    void addRecoverPlan(String accountId, String rid, long planTime, String groupIdentity, RawMessageGroupAndRuleModel model);

    void sendMessage(String accountId, String status, RecoverRule recoverRule, RawMessageGroupAndRuleModel model);

    void sendMessage(String accountId, String status, String destination, RawMessageGroupAndRuleModel model);

    boolean deleteRecoverPlan(String accountId, String rid, String groupIdentity);

    void deleteRecoverPlan(String identity);

    List<RecoverRule> getRecoverRuleList(String accountId, SeverityLevelEnum status, String sourceId, Map<String, Object> rawMessage);

    List<RecoverPlan> getRecoverRuleList();

}
