package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.assign.AssignInfoType;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentLogProcessStatus;
import com.ixnodor.doem.artemis.server.constant.IncidentLogType;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.GroupDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentLogDAO;
import com.ixnodor.doem.artemis.server.po.AlarmMode;
import com.ixnodor.doem.artemis.server.po.Group;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.SummaryVO;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.verticle.BatchDataSaveVerticle;
import com.ixnodor.doem.artemis.server.vo.ForwardVO;
import com.ixnodor.doem.artemis.server.vo.IncidentLogVO;
import com.ixnodor.doem.artemis.server.vo.ManualIncidentLogVo;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Incident logs (ES INCIDENTLOG) through IncidentLogDAO. Every method takes the account id first.
 * A log written by the system carries optionalData.userId "-1" and user name "自动"; a log is
 * listed only while deleteFlag is true.
 */
@Service("IncidentLogCacheServiceImpl")
@Primary
public class IncidentLogServiceImpl implements IncidentLogService {

    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    private static final String AUTO_USER_ID = "-1";
    private static final String AUTO_USER_NAME = "自动";
    /** type of a note added by hand, as IncidentLogDAO reads it */
    private static final String MANUAL_ADD = "MANUAL_ADD";

    /** what the log text says a user did, by log type */
    private static final Map<String, String> ACTIONS = ImmutableMap.<String, String>builder()
            .put(IncidentLogProcessStatus.CREATED.name(), "创建事件")
            .put(IncidentLogProcessStatus.PROCESSING.name(), "接手事件")
            .put(IncidentLogProcessStatus.CLOSED.name(), "解决事件")
            .put(IncidentLogProcessStatus.REOPENED.name(), "重新打开事件")
            .put(IncidentLogProcessStatus.EXPIRED.name(), "失效事件")
            .put(IncidentLogProcessStatus.AUTO_EXPIRED.name(), "失效事件")
            .put(IncidentLogType.FORWARD.name(), "转发事件给")
            .put(IncidentLogType.TRANSFER.name(), "转派事件给")
            .build();

    @Autowired
    private IncidentLogDAO incidentLogDAO;

    @Autowired
    private GroupDAO groupDAO;

    @Autowired
    private UserService userService;

    @Override
    public List<IncidentLog> getIncidentLogsByIncidentIds(String accountId, List<String> incidentIds) throws Exception {
        return incidentLogDAO.getIncidentLogsByIncidentIds(accountId, incidentIds);
    }

    @Override
    public Page<IncidentLogVO> pageIncidentLog(String accountId, String incidentId, int pageNo, int pageSize) throws Exception {
        Page<IncidentLogVO> page = incidentLogDAO.pageIncidentLog(accountId, incidentId, pageNo, pageSize);
        page.getList().stream().filter(vo -> vo.getTimestamp() != null).forEach(vo -> vo.setCreatetime(new Date(vo.getTimestamp())));
        return page;
    }

    /**
     * The newest SENT or SILENCE log of the incident and assign rule (receiver) since the given
     * open time, of any send type.
     */
    @Override
    public IncidentLog getLatestSendIncidentLog(String accountId, String incidentId, String assignRuleId, Long after) throws Exception {
        return incidentLogDAO.getLatestSendIncidentLog(accountId, incidentId, assignRuleId, after, null);
    }

    /**
     * The assign rules that sent notices for the incident since the given open time.
     */
    @Override
    public Set<String> getLatestSendIncidentLogs(String accountId, String incidentId, Long after) throws Exception {
        return incidentLogDAO.getLatestSendIncidentLogs(accountId, incidentId, after, null).stream()
                .map(IncidentLog::getAssignRuleId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    public IncidentLog getLatestSendIncidentLog(String accountId, String incidentId, String assignRuleId, Long after,
                                                AssignInfoType assignInfoType) throws Exception {
        return incidentLogDAO.getLatestSendIncidentLog(accountId, incidentId, assignRuleId, after, assignInfoType.name());
    }

    /**
     * A log of the given type, written now, that names the receivers.
     */
    @Override
    public void addIncidentLogByUserName(String accountId, String header, String incidentId, String description,
                                         List<String> receivers, String triggerType) {
        long now = System.currentTimeMillis();
        Map<String, Object> optionalData = optionalData(AUTO_USER_ID, AUTO_USER_NAME);
        optionalData.put("receivers", receivers);
        IncidentLog incidentLog = newLog(accountId, incidentId, triggerType, now, optionalData);
        incidentLog.setLog(format(now) + " " + header + " " + description + " " + String.join("、", receivers));
        addIncidentLog(incidentLog);
    }

    /**
     * One FORWARD or TRANSFER log per incident of the request, naming the user who did it, the
     * receiving users or groups and the channels.
     */
    @Override
    public void addIncidentLog(String accountId, String userId, ForwardVO forwardVO, IncidentLogType incidentLogType) throws Exception {
        User user = userService.doGetUser(accountId, userId);
        List<String> receivers;
        if (ReceiverTypeEnum.USER.name().equalsIgnoreCase(forwardVO.getType())) {
            receivers = userService.doGetUsers(accountId, Sets.newHashSet(forwardVO.getUserIds())).stream().map(User::getName).collect(Collectors.toList());
        } else {
            receivers = groupDAO.doGetGroups(accountId, forwardVO.getUserIds()).stream().map(Group::getName).collect(Collectors.toList());
        }
        List<String> channels = forwardVO.getChannels() == null ? Collections.emptyList()
                : forwardVO.getChannels().stream().map(AlarmMode::getType).collect(Collectors.toList());
        long now = System.currentTimeMillis();
        for (String incidentId : forwardVO.getIds()) {
            Map<String, Object> optionalData = optionalData(userId, user.getName());
            optionalData.put("receivers", receivers);
            optionalData.put("channels", channels);
            IncidentLog incidentLog = newLog(accountId, incidentId, incidentLogType.name(), now, optionalData);
            String text = format(now) + " " + user.getName() + " " + ACTIONS.get(incidentLogType.name()) + " " + String.join("、", receivers);
            if (!channels.isEmpty()) {
                text += "，通知方式: " + channels.stream().map(ContactEnum::translateIntoChinese).collect(Collectors.joining("、"));
            }
            incidentLog.setLog(text);
            incidentLogDAO.addIncidentLog(incidentLog);
        }
    }

    /**
     * Queued: BatchDataSaveVerticle stores the queue in batches every 100 ms, so a read right after
     * may not see it yet.
     */
    @Override
    public void addIncidentLog(IncidentLog incidentLog) {
        BatchDataSaveVerticle.INCIDENT_LOG_QUEUE.offer(incidentLog);
    }

    /**
     * Times of the CLOSED logs of the incident written by a user (not the system), earliest first.
     */
    @Override
    public List<Long> getManualResolvedIncidentLogTimestamp(String incidentId) {
        String query = "{\"query\":" + QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("incidentId.keyword", incidentId))
                .must(QueryBuilders.termQuery("type.keyword", IncidentLogProcessStatus.CLOSED.name()))
                .must(QueryBuilders.termQuery("deleteFlag", true))
                .mustNot(QueryBuilders.termQuery("optionalData.userId.keyword", AUTO_USER_ID))
                + ",\"sort\":[{\"timestamp\":{\"order\":\"asc\"}}]}";
        return incidentLogDAO.getManualResolvedIncidentLogTimestamp(query);
    }

    /**
     * Incidents created today (index 0) and yesterday (index 1). Today ends now, so the day
     * histogram stops at today.
     */
    @Override
    public List<OccurValue> getIncidentSumWithinTowDays(String accountId) throws Exception {
        long todayBegin = todayBegin();
        return incidentLogDAO.getIncidentSumWithinSomeDays(accountId, todayBegin, System.currentTimeMillis(), todayBegin - ONE_DAY, todayBegin);
    }

    /**
     * Incidents created per day over the last seven days, today included, newest first.
     */
    @Override
    public List<OccurValue> getIncidentSumWithinSevenDays(String accountId) throws Exception {
        long end = todayBegin() + ONE_DAY;
        return incidentLogDAO.getIncidentSumWithinSomeDays(accountId, end - 7 * ONE_DAY, end);
    }

    /**
     * Average response (PROCESSING) and repair (CLOSED) times per day over the last days
     * (2: yesterday and today), newest first. The day histogram leaves out a day without such
     * logs, while the overview reads today at index 0 and yesterday at 1: such a day gets an
     * entry without a value.
     */
    @Override
    public TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinTowDays(String accountId, Integer days) throws Exception {
        long begin = todayBegin() - ONE_DAY * (days - 1);
        long now = System.currentTimeMillis();
        TwoDaysRecentProcessTimeAvg avg = incidentLogDAO.getIncidentProcessTimeAvgWithinSomeDays(accountId, begin, now, begin, now);
        return new TwoDaysRecentProcessTimeAvg(everyDay(avg.getProcessTimeAvgList(), days), everyDay(avg.getClosedTimeAvgList(), days));
    }

    private static List<ProcessTimeAvg> everyDay(List<ProcessTimeAvg> found, int days) {
        List<ProcessTimeAvg> list = new ArrayList<>();
        for (int day = 0; day < days; day++) {
            ProcessTimeAvg none = new ProcessTimeAvg();
            none.setTime(LocalDate.now().minusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            list.add(found.stream().filter(a -> none.getTime().equals(a.getTime())).findFirst().orElse(none));
        }
        return list;
    }

    /**
     * Average processing time per day of the given log type (PROCESSING or CLOSED) over the last
     * seven days, today first.
     */
    @Override
    public List<ProcessTimeAvg> getIncidentProcessTimeAvgWithinSevenDays(String accountId, String processStatus) throws Exception {
        long end = todayBegin() + ONE_DAY;
        return incidentLogDAO.getIncidentProcessTimeAvgWithinSomeDays(accountId, end - 7 * ONE_DAY, end, processStatus);
    }

    @Override
    public IncidentLog builder(String accountId, String userId, Incident incident, String type, String userName, String solution) throws Exception {
        return builder(accountId, userId, incident.getId(), incident, type, userName, solution);
    }

    /**
     * A state-change log of the incident: written now (a CREATED log at the incident's creation),
     * timed from the incident's last open, with the user who did it (userId "-1": the system) and
     * the solution, if any.
     */
    @Override
    public IncidentLog builder(String accountId, String userId, String incidentId, Incident incident, String type,
                               String userName, String solution) throws Exception {
        boolean auto = AUTO_USER_ID.equals(userId);
        String name = auto ? AUTO_USER_NAME : userName;
        long time = IncidentLogProcessStatus.CREATED.name().equals(type) ? incident.getCreatedTime() : System.currentTimeMillis();
        Map<String, Object> optionalData = optionalData(userId, name);
        if (StringUtils.isNotBlank(solution)) {
            optionalData.put("solution", solution);
        }
        IncidentLog incidentLog = newLog(accountId, incidentId, type, time, optionalData);
        incidentLog.setCreatedTime(new Date(incident.getLastOpenTimestamp()));
        incidentLog.setProcessTime(time - incident.getLastOpenTimestamp());
        incidentLog.setLog(format(time) + " " + name + ACTIONS.getOrDefault(type, type)
                + (StringUtils.isNotBlank(solution) ? "，解决方案: " + solution : ""));
        return incidentLog;
    }

    @Override
    public void manualAddIncidentLog(String accountId, String userId, ManualIncidentLogVo logVo) {
        User user = userService.doGetUser(accountId, userId);
        IncidentLog incidentLog = newLog(accountId, logVo.getIncidentId(), MANUAL_ADD, System.currentTimeMillis(), optionalData(userId, user.getName()));
        incidentLog.setLog(logVo.getLog());
        addIncidentLog(incidentLog);
    }

    /**
     * Marks the log deleted (deleteFlag false); it stays stored.
     */
    @Override
    public void deleteIncidentLog(String accountId, String id) throws Exception {
        incidentLogDAO.deleteIncidentLog(accountId, id);
    }

    /**
     * Yesterday's ten applications with the most alert messages, most first.
     */
    @Override
    public Map<String, Integer> alertMsgTopTen(String accountId) throws Exception {
        long todayBegin = todayBegin();
        return incidentLogDAO.alertMsgTopTen(accountId, todayBegin - ONE_DAY, todayBegin - 1, AlertMsgDataColumnEnum.application.name());
    }

    /**
     * Incidents created and resolved today, under "manual" (resolved by a user) and "auto"
     * (resolved by the system), each compared with yesterday.
     */
    @Override
    public Map<String, SummaryVO> incidentResolved(String accountId) throws Exception {
        long todayBegin = todayBegin();
        Map<String, Integer> today = countResolved(accountId, todayBegin, todayBegin + ONE_DAY - 1);
        Map<String, Integer> yesterday = countResolved(accountId, todayBegin - ONE_DAY, todayBegin - 1);
        Map<String, SummaryVO> result = new HashMap<>();
        for (String key : today.keySet()) {
            SummaryVO summaryVO = new SummaryVO();
            summaryVO.setValue(today.get(key));
            summaryVO.setCompareRate(compareRate(today.get(key), yesterday.get(key)));
            result.put(key, summaryVO);
        }
        return result;
    }

    /**
     * Sent-notice counts of the given status ("success" or "failed") per account and alarm mode.
     */
    @Override
    public Map<String, Long> getNoticeCount(String status) throws Exception {
        return incidentLogDAO.getNoticeCount(status);
    }

    private Map<String, Integer> countResolved(String accountId, long begin, long end) throws Exception {
        Map<String, Integer> counts = Maps.newHashMap(ImmutableMap.of("manual", 0, "auto", 0));
        for (IncidentLog closed : incidentLogDAO.getClosedIncidentLog(accountId, begin, end)) {
            boolean auto = closed.getOptionalData() != null && AUTO_USER_ID.equals(closed.getOptionalData().get("userId"));
            counts.merge(auto ? "auto" : "manual", 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Percent change against the day before with one decimal, e.g. 15 against 12 gives "25.0";
     * "NaN" when the day before is 0.
     */
    private String compareRate(int today, int yesterday) {
        if (yesterday == 0) {
            return "NaN";
        }
        return new BigDecimal(today).divide(new BigDecimal(yesterday), 5, RoundingMode.HALF_UP)
                .subtract(BigDecimal.ONE).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP).toString();
    }

    private IncidentLog newLog(String accountId, String incidentId, String type, long time, Map<String, Object> optionalData) {
        IncidentLog incidentLog = new IncidentLog();
        incidentLog.setId(UUID.randomUUID().toString());
        incidentLog.setAccountId(accountId);
        incidentLog.setIncidentId(incidentId);
        incidentLog.setType(type);
        incidentLog.setTimestamp(time);
        incidentLog.setDeleteFlag(true);
        incidentLog.setOptionalData(optionalData);
        return incidentLog;
    }

    private Map<String, Object> optionalData(String userId, String userName) {
        Map<String, Object> optionalData = Maps.newHashMap();
        optionalData.put("userId", userId);
        optionalData.put("userName", userName);
        return optionalData;
    }

    private static String format(long time) {
        return new SimpleDateFormat("MM月dd日 HH:mm:ss").format(time);
    }

    /** today's local midnight in epoch milliseconds */
    private static long todayBegin() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
