/*
 * Stores delayed recovery plans and dispatches recovery events. addRecoverPlan saves a plan with a
 * fresh id and the message group as JSON. Each minute, sendDuePlans reloads the rule for each due
 * plan, sends it, deletes the plan and resets the group@@@rule counter in the Ignite cache.
 * sendMessage posts a JSON RecoverInfo to "recover_event", where RecoverJudgerVerticle consumes
 * it, but only for a STARTED rule. getRecoverRuleList with arguments filters an account's rules
 * for a source by severity level and source criteria. DAO failures are logged and swallowed.
 */
package com.ixnodor.doem.artemis.recover;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.cache.igniteCache.GroupIdentityRecoverIgniteCache;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.dao.RecoverPlanDao;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.po.Source;
import com.ixnodor.doem.artemis.server.service.RecoverRuleService;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.ixnodor.dpm.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Primary
public class RecoverServiceImpl implements IRecoverService {
  private static final Logger log = LoggerFactory.getLogger(RecoverServiceImpl.class);

  /**
   * Set through the constructor, unlike the field-injected DAO and cache.
   */
  private RecoverRuleService recoverRuleService;
  @Autowired private RecoverPlanDao recoverPlanDao;
  @Autowired private GroupIdentityRecoverIgniteCache groupIdentityRecoverIgniteCache;

  @Autowired
  public RecoverServiceImpl(RecoverRuleService recoverRuleService) {
    this.recoverRuleService = recoverRuleService;
  }

  @Override
  public void addRecoverPlan(
      String accountId,
      String recoverRuleId,
      long nextSendTime,
      String groupIdentity,
      RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel) {
    RecoverPlan recoverPlan = new RecoverPlan();
    // This id is what deleteRecoverPlan(planId) later removes when the plan comes due.
    recoverPlan.setId(ShortUUID.generate());
    recoverPlan.setAccountId(accountId);
    recoverPlan.setGroupIdentity(groupIdentity);
    recoverPlan.setNextSendTime(nextSendTime);
    recoverPlan.setRecoverRuleId(recoverRuleId);
    // Kept as JSON so sendDuePlans can rebuild the model with JSON.parseObject.
    recoverPlan.setRawMessageGroupModel(JSON.toJSONString(rawMessageGroupAndRuleModel));
    try {
      log.info(
          "addRecoverPlan recoverRuleId:{}, nextSendTime:{}, groupIdentity:{}",
          recoverRuleId,
          nextSendTime,
          groupIdentity);
      // A save failure is only logged; the caller gets no sign the plan is missing.
      recoverPlanDao.saveRecoverPlan(recoverPlan);
    } catch (Exception e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
  }

  /** 发送恢复任务，验证状态。 */
  @Override
  public void sendMessage(
      String accountId,
      String userId,
      RecoverRule recoverRule,
      RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel) {
    RecoverInfo recoverInfo =
        new RecoverInfo(accountId, rawMessageGroupAndRuleModel, recoverRule.getId());

    // Case-insensitive match against STARTED's string form; any other status, or a null one, sends
    // nothing.
    if (StatusEnum.STARTED.toString().equalsIgnoreCase(recoverRule.getStatus())) {
      log.info("send event:{}", JSON.toJSONString(recoverInfo));
      // Vert.x send is point-to-point and fire-and-forget here: one consumer gets it, and no reply
      // is awaited.
      CommonUtils.getVertx().eventBus().send("recover_event", JSON.toJSONString(recoverInfo));
    }
  }

  @Override
  public void sendMessage(
      String accountId,
      String userId,
      String recoverRuleId,
      RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel) {
    try {
      // Lookup and send share this try, so a lookup error is logged and nothing is sent; a null
      // rule is skipped silently.
      RecoverRule recoverRule = recoverRuleService.get(accountId, recoverRuleId);
      if (recoverRule != null) {
        sendMessage(accountId, userId, recoverRule, rawMessageGroupAndRuleModel);
      }
    } catch (Exception e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
  }

  @Override
  public boolean deleteRecoverPlan(String accountId, String recoverRuleId, String groupIdentity) {
    try {
      log.info("deleteRecoverPlan recoverRuleId:{},groupIdentity:{}", recoverRuleId, groupIdentity);
      // Removes by the account, rule and group combination instead of by plan id.
      recoverPlanDao.deleteRecoverPlan(accountId, recoverRuleId, groupIdentity);
      // True only when the DAO call did not throw.
      return true;
    } catch (Exception e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
    return false;
  }

  @Override
  public void deleteRecoverPlan(String planId) {
    try {
      log.info("deleteRecoverPlan planId:{}", planId);
      recoverPlanDao.deleteRecoverPlan(planId);
    } catch (Exception e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
  }

  @Override
  public List<RecoverRule> getRecoverRuleList(
      String accountId, SeverityLevelEnum level, String sourceId, Map<String, Object> rawData) {
    List<RecoverRule> result = new ArrayList<>();
    try {
      List<RecoverRule> recoverRuleList =
          recoverRuleService.listAllRecoverRule(accountId, sourceId);
      log.info("getRecoverRuleList:{}", JSON.toJSONString(recoverRuleList));
      for (RecoverRule rule : recoverRuleList) {
        // The rule must list the alert's severity level.
        if (!rule.getLevels().contains(level)) {
          continue;
        }
        // The raw data must satisfy at least one of the rule's sources.
        if (!matchCriteria(rawData, rule.getSources())) {
          continue;
        }
        result.add(rule);
      }
    } catch (Exception e) {
      // Rules matched before the failure are still returned.
      log.error("getRecoverRuleList catch Exception:{}", ExceptionUtils.getStackTrace(e));
    }
    return result;
  }

  @Override
  public List<RecoverPlan> getRecoverRuleList() {
    // Returns the DAO's plan list; sendDuePlans picks the due ones itself.
    return recoverPlanDao.listRecoverPlan();
  }

  /**
   * Every minute, sends the plans RecoverJudger delayed whose time has come (unless an OK message
   * dropped them first), drops them and restarts the alert count of their group and rule.
   */
  @Scheduled(cron = "0 0/1 * * * ?")
  public void sendDuePlans() {
    for (RecoverPlan plan : getRecoverRuleList()) {
      // A plan is due once nextSendTime is at or before now. A plan due 30 s after a run waits for
      // the next run, so it is sent about 30 s late.
      if (plan.getNextSendTime() <= System.currentTimeMillis()) {
        RecoverRule recoverRule;
        try {
          recoverRule = recoverRuleService.get(plan.getAccountId(), plan.getRecoverRuleId());
        } catch (HttpException e) {
          // the rule was deleted: the plan is dropped below without sending
          recoverRule = null;
        } catch (Exception e) {
          // Other lookup errors keep the plan, so the next run retries it.
          log.error(ExceptionUtils.getStackTrace(e));
          continue;
        }
        if (recoverRule != null) {
          sendMessage(plan.getAccountId(), "-1", recoverRule,
              JSON.parseObject(plan.getRawMessageGroupModel(), RawMessageGroupAndRuleModel.class));
        }
        // A failed delete is only logged, so the plan is found and sent again the next minute.
        deleteRecoverPlan(plan.getId());
        // Key is group identity, "@@@", then rule id; for example, group "g1" and rule "r9" give
        // "g1@@@r9".
        groupIdentityRecoverIgniteCache.put(plan.getGroupIdentity() + "@@@" + plan.getRecoverRuleId(), 0);
      }
    }
  }

  /**
   * anyMatch over sources and allMatch over criteria: an empty source list matches nothing, while
   * a source with no criteria matches anything.
   */
  private boolean matchCriteria(Map<String, Object> group, List<Source> sourceList) {
    return sourceList
        .stream()
        .anyMatch(
            source ->
                source
                    .getCriterias()
                    .stream()
                    .allMatch(
                        c -> {
                          // A criterion with a blank operator is skipped as passing; otherwise the
                          // lowercased operator is looked up in operatorMaps and evaluated against
                          // the raw data map.
                          if (StringUtils.isNotBlank(c.getOperator())) {
                            return ((Operator) Operator.operatorMaps.get(c.getOperator().toLowerCase()))
                                .calcResult(group, c);
                          } else return true;
                        }));
  }
}
