/*
 * Decides, for each incoming grouped alert, when recovery actions fire. An OK-level message
 * cancels every plan recorded for its group. Any other level looks up matching rules and either
 * fires at once or counts occurrences in a shared cache keyed by group identity and rule id. The
 * first counted alert schedules a delayed plan, and reaching the rule's raw count fires
 * immediately, deletes the plan and resets the counter to 0.
 */
package com.ixnodor.doem.artemis.recover;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;
import com.ixnodor.doem.artemis.server.cache.igniteCache.GroupIdentityRecoverIgniteCache;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.po.RecoverRule;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecoverJudger{
    private static final Logger log = LoggerFactory.getLogger(RecoverJudger.class);

    @Autowired
    GroupIdentityRecoverIgniteCache groupIdentityRecoverIgniteCache;

    private IRecoverService recoverService;

    @Autowired
    public RecoverJudger(IRecoverService recoverService){
        this.recoverService = recoverService;
    }

    public void addPlan(RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel){

        SeverityLevelEnum level = rawMessageGroupAndRuleModel.getLevel();

        String accountId = rawMessageGroupAndRuleModel.getAccountId();
        if(level == SeverityLevelEnum.OK){
            //恢复消息则删除恢复任务，以及缓存对象

            List<String> keys = groupIdentityRecoverIgniteCache.getAndDeleteKeysByGroupIdentity(rawMessageGroupAndRuleModel.getGroupIdentity());
            log.info("keys:{}", keys);
            for(String key : keys){
                // Keys are split back into group identity and rule id; any key that doesn't split
                // into exactly two parts is skipped.
                String[] keyArr = key.split("@@@");
                if(keyArr.length!=2) {
                    continue;
                }
                recoverService.deleteRecoverPlan(accountId, keyArr[1], keyArr[0]);
            }
            return;

        }
        String sourceId = rawMessageGroupAndRuleModel.getSourceId();
        Map<String, Object> rawData = rawMessageGroupAndRuleModel.getRawEventdata();

        List<RecoverRule> recoverRules = recoverService.getRecoverRuleList(accountId, level, sourceId,  rawData);

        log.info("addPlan getRecoverRuleList：{}, accounrId:{}, level:{}, sourceID:{}, rawData:{}", JSON.toJSONString(recoverRules), accountId, level, sourceId, rawData);
        for(RecoverRule recoverRule : recoverRules){

            int delayTime = recoverRule.getDelayTime();
            int rawCount = recoverRule.getRawCount();
            String key = rawMessageGroupAndRuleModel.getGroupIdentity()+ "@@@" +recoverRule.getId();
            //当不需要等待或者告警次数为1时，直接执行自愈脚本
            if(delayTime==0 || rawCount<=1){
                recoverService.sendMessage(accountId, "-1",recoverRule, rawMessageGroupAndRuleModel);
                recoverService.deleteRecoverPlan(accountId, recoverRule.getId(), rawMessageGroupAndRuleModel.getGroupIdentity());
                groupIdentityRecoverIgniteCache.put(key,0);
                continue;
            }
            //累计告警次数
            synchronized (this) {
                Integer count = groupIdentityRecoverIgniteCache.get(key);
                if(count==null || count==0){
                    // The first alert for this group and rule schedules a plan at now plus
                    // delayTime minutes; e.g. 5 gives now + 300000 ms.
                    count = 1;
                    //延后发送消息
                    recoverService.addRecoverPlan(accountId, recoverRule.getId(), System.currentTimeMillis()+recoverRule.getDelayTime()*60L*1000L, rawMessageGroupAndRuleModel.getGroupIdentity(),rawMessageGroupAndRuleModel);
                }else{
                    count++;

                }

                // With rawCount 3, alert one stores 1 and schedules the plan, and alert two stores
                // 2. Alert three reaches 3, fires, deletes the plan and stores 0, so a fourth
                // alert starts a new cycle.
                if(count >= rawCount){
                    recoverService.sendMessage(accountId, "-1", recoverRule, rawMessageGroupAndRuleModel);
                    recoverService.deleteRecoverPlan(accountId, recoverRule.getId(), rawMessageGroupAndRuleModel.getGroupIdentity());
                    groupIdentityRecoverIgniteCache.put(key,0);

                }else{
                    groupIdentityRecoverIgniteCache.put(key,count);
                }
            }



        }

    }
}
