/*
 * Builds the workbench overview figures for one account and user from incident counts and average
 * processing and closing times. summary() counts incidents in a today window and a seven-day
 * window through OverviewDao, and takes the mean times from IncidentService.
 * incidentDistribution() asks OverviewDao for four seven-day distributions, by process status and
 * by alert level, each once for the user and once for the whole account. Both methods return maps
 * keyed by fixed strings, and the two methods share no state.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dao.OverviewDao;
import com.ixnodor.doem.artemis.server.po.IncidentDistribution;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.OverviewService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OverviewServiceImpl implements OverviewService {

    private static final Logger log = LoggerFactory.getLogger(OverviewServiceImpl.class);

    private final static String MODULE = "事件管理/工作台/概览";

    @Autowired
    private IncidentLogService incidentLogService;

    @Autowired
    private OverviewDao overviewDao;

    @Autowired
    private IncidentDAO incidentDAO;

    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Autowired
    private IncidentService incidentService;

    @Override
    public HashMap<String, Object> summary(String accountId, String userId) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        //今日,7天的起始终止时间
        long beginToday = LocalDateTime.of(LocalDate.parse((LocalDate.now().format(DateTimeFormatter
                .ofPattern("yyyy-MM-dd")))), LocalTime.of(0, 0)).atZone(ZoneId
                .systemDefault()).toInstant().toEpochMilli();
        // Midnight six days back, not seven, because end is midnight tomorrow: for today D the
        // window is [D-6 00:00, D+1 00:00), which is seven calendar days including today.
        long beginSevenDay = LocalDateTime.of(LocalDate.parse((LocalDate.now().minusDays(6).format
                (DateTimeFormatter.ofPattern("yyyy-MM-dd")))), LocalTime.of
                (0, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = LocalDateTime.of(LocalDate.parse((LocalDate.now().plusDays(1).format
                (DateTimeFormatter.ofPattern("yyyy-MM-dd")))), LocalTime.of
                (0, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<String> processStatusList = new ArrayList<>();
        for (IncidentProcessStatusEnum ipse : IncidentProcessStatusEnum.values() ) {
            processStatusList.add(ipse.toString());
        }
        List<String> levelList = new ArrayList<>();
        for (AlertLevel al : AlertLevel.values() ) {
            levelList.add(al.toString());
        }
        // todayTotal is limited to the user, while sevenDayAllTotal passes a null userId to count
        // the whole account.
        map.put("todayTotal", overviewDao.countIncidentsByTimeAndUser(accountId, beginToday, end, userId, null));
        map.put("sevenDayAllTotal", overviewDao.countIncidentsByTimeAndUser(accountId, beginSevenDay, end, null, null));
        map.put("sevenDayMyTotal", overviewDao.countIncidentsByTimeAndUser(accountId, beginSevenDay, end, userId, null));
        // The argument 7 selects the seven-day span; only the first entry of each returned list is
        // read below.
        TwoDaysRecentProcessTimeAvg twoDaysRecentProcessTimeAvg = incidentService.getIncidentProcessTimeAvgWithinTowDays(accountId, userId, 7);
        List<ProcessTimeAvg> processTimeAvgList = twoDaysRecentProcessTimeAvg.getProcessTimeAvgList();
        List<ProcessTimeAvg> closedTimeAvgList = twoDaysRecentProcessTimeAvg.getClosedTimeAvgList();
        Float sevenDayProcessTime = new Float(0);
        Float sevenDayClosedTime = new Float(0);
        // Mean equals the first entry's value divided by its time, e.g. value 300 and time 4 give
        // 75.0. A time of 0 skips the division and leaves 0, which avoids dividing by zero.
        if (CollectionUtils.isNotEmpty(processTimeAvgList)) {
            long time = processTimeAvgList.get(0).getTime();
            if (time != 0){
                sevenDayProcessTime = processTimeAvgList.get(0).getValue();
                sevenDayProcessTime = sevenDayProcessTime / time ;
            }
        }
        if (CollectionUtils.isNotEmpty(closedTimeAvgList)) {
            long time = closedTimeAvgList.get(0).getTime();
            if (time != 0){
                sevenDayClosedTime = closedTimeAvgList.get(0).getValue();
                sevenDayClosedTime = sevenDayClosedTime / time ;
            }
        }

        log.info("#%&overview_info#%&" + "processTimeAvgList.size：" + processTimeAvgList.size() + ",closedTimeAvgList.size：" + closedTimeAvgList.size());
        log.info("#%&overview_info#%&" + "sevenDayProcessTime：" + sevenDayProcessTime + ",sevenDayClosedTime：" + sevenDayClosedTime);

        // A non-empty list reports the mean truncated by intValue(), so 75.9 becomes 75; an empty
        // or null list reports "NaN" instead of 0.
        if (!CollectionUtils.isEmpty(processTimeAvgList)) {
            map.put("mtta", null == sevenDayProcessTime ? 0 : sevenDayProcessTime.intValue());
        } else {
            map.put("mtta", "NaN");
        }

        if (!CollectionUtils.isEmpty(closedTimeAvgList)) {
            map.put("mttr", null == sevenDayClosedTime ? 0 : sevenDayClosedTime.intValue());
        } else {
            map.put("mttr", "NaN");
        }
        return map;
    }

    @Override
    public Map<String, IncidentDistribution> incidentDistribution(String accountId, String userId) throws Exception {
        Map<String, IncidentDistribution> incidentDistribution = new HashMap<>();
        //我的 -- 按时间与流程状态分布
        IncidentDistribution myStatus = overviewDao.getIncidentSevenDayDistributionForProcessStatus(accountId, userId);
        incidentDistribution.put("myStatus", myStatus);
        //所有 -- 按时间与流程状态分布
        IncidentDistribution allStatus = overviewDao.getIncidentSevenDayDistributionForProcessStatus(accountId, null);
        incidentDistribution.put("allStatus", allStatus);
        //我的 -- 按时间与故障等级分布
        IncidentDistribution myLevel = overviewDao.getIncidentSevenDayDistributionForLevel(accountId, userId);
        incidentDistribution.put("myLevel", myLevel);
        //所有 -- 按时间与故障等级分布
        IncidentDistribution allLevel = overviewDao.getIncidentSevenDayDistributionForLevel(accountId, null);
        incidentDistribution.put("allLevel", allLevel);
        return incidentDistribution;
    }
}
