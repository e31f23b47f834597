/*
 * Runnable that deletes the incidents selected by a GC rule in a single DAO call. run builds four
 * "must" conditions: an updatedTime range bounded by the cutoff, processStatus CLOSED, the rule's
 * accountId, and any of the rule's merge rule ids. It then passes them to
 * gcRuleDAO.removeByGcRule, and any failure is logged, not thrown.
 */
package com.ixnodor.doem.artemis.server.executors;

import com.ixnodor.doem.artemis.server.constant.GcTimeUnitEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.dao.GcRuleDAO;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import lombok.Data;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class GcRuleTaskRunner implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GcRuleTaskRunner.class);
    private GcRule gcRule;
    private GcRuleDAO gcRuleDAO;

    public GcRuleTaskRunner(GcRule gcRule, GcRuleDAO gcRuleDAO) {
        this.gcRule = gcRule;
        this.gcRuleDAO = gcRuleDAO;
    }

    @Override
    public void run() {
        log.info("执行gc策略" + new Date());
        // 删除逻辑
        List<QueryCondition> queryConditions = Lists.newArrayList();
        try {
            // Computed first, so a bad unit or amount aborts before any condition is built and
            // lands in the catch below.
            Date gcTime = getGcTime(gcRule);
            // 时间（updateTime）
            queryConditions.add(new QueryCondition(IncidentColumn.updatedTime.name(),
                    null,
                    Long.valueOf(gcTime.getTime()),
                    "must", "range"));
            // 状态（关闭）
            List<String> processStatusList = Collections.singletonList(IncidentProcessStatusEnum.CLOSED.toString());
            queryConditions.add(new QueryCondition(IncidentColumn.processStatus.name(),
                    processStatusList,
                    "must", "terms", true));
            // 账号与聚合规则
            queryConditions.add(new QueryCondition(IncidentColumn.accountId.name(), gcRule.getAccountId(), "must", "term", true));
            queryConditions.add(new QueryCondition(IncidentColumn.mergeRuleId.name(),
                    gcRule.getRules().stream().map(Rule::getMergeRuleId).collect(Collectors.toList()), "must", "terms", true));
            gcRuleDAO.removeByGcRule(queryConditions);
        } catch (Exception e) {
            log.error("执行gc策略失败，异常信息：{}", ExceptionUtils.getStackTrace(e));
        }
    }


    /**
     * Subtracts the rule's amount, in its unit, from the current time using Calendar. Example:
     * gcTime 2 with unit WEEK goes back 14 days. Unit matching ignores case, and any unrecognised
     * unit is treated as months. Math.toIntExact throws ArithmeticException when the product
     * leaves int range, and a null amount or unit throws NullPointerException; run catches both.
     */
    private Date getGcTime(GcRule gcRule) throws Exception {
        Long gcTime = gcRule.getGcTime();
        String gcTimeUnit = gcRule.getGcTimeUnit();
        Calendar calendar = Calendar.getInstance();
        if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.MONTH.name())) {
            calendar.add(Calendar.MONTH, Math.toIntExact(-1L * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.WEEK.name())) {
            calendar.add(Calendar.DATE, Math.toIntExact(-7L * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.DAY.name())) {
            calendar.add(Calendar.DATE, Math.toIntExact(-1L * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.HOUR.name())) {
            calendar.add(Calendar.HOUR_OF_DAY, Math.toIntExact(-1L * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.MINUTE.name())) {
            calendar.add(Calendar.MINUTE, Math.toIntExact(-1L * gcTime));
        } else {
            calendar.add(Calendar.MONTH, Math.toIntExact(-1L * gcTime));
        }
        Date time = calendar.getTime();
        return time;
    }



}
