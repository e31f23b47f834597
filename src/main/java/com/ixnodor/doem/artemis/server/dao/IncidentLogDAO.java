/*
 * Declares reads and writes of incident logs for an account: lookups by incident ids, paged and
 * status-filtered listings, single, map-based and batch additions, and deletion. Much of it is
 * statistics over windows given as long start and end timestamps. These cover incident counts,
 * average processing times, per-minute figures for sets of open incident ids, top alert messages
 * and closed incidents. Overloads with a second start/end pair take a previous window alongside
 * the current one, and TwoDaysRecentProcessTimeAvg holds that paired result for processing time.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.vo.IncidentLogVO;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IncidentLogDAO {

    List<IncidentLog> getIncidentLogsByIncidentIds(String accountId, List<String> incidentIds) throws Exception;

    Page<IncidentLogVO> pageIncidentLog(String accountId, String queryString, int pageNo, int pageSize) throws Exception;

    Page<IncidentLog> pageIncidentLogByStatus(String accountId, String status, int pageNo, int pageSize, String sortField, String sortOrder) throws Exception;

    void addIncidentLog(IncidentLog incidentLog) throws Exception;

    void addIncidentLogAndRefresh(IncidentLog incidentLog) throws Exception;

    void addIncidentLog(Map<String, Object> incidentMap) throws Exception;

    void addIncidentLogList(List<IncidentLog> list) throws Exception;

    List<Long> getManualResolvedIncidentLogTimestamp(String accountId);

    List<OccurValue> getIncidentSumWithinSomeDays(String accountId, long startTime, long endTime) throws Exception;

    /**
     * Same sum as above, with an added previous start and end pair.
     */
    List<OccurValue> getIncidentSumWithinSomeDays(String accountId, long startTime, long endTime, long previousStartTime, long previousEndTime) throws Exception;

    List<ProcessTimeAvg> getIncidentProcessTimeAvgWithinSomeDays(String accountId, long startTime, long endTime, String flag) throws Exception;

    TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinSomeDays(String accountId, long startTime, long endTime, long previousStartTime, long previousEndTime) throws Exception;
    
    /**
     * Returns one log filtered by status, time and sort, while getLatestSendIncidentLogs below
     * drops the status and returns a list.
     */
    IncidentLog getLatestSendIncidentLog(String accountId, String id,String status,Long time,String sort) throws Exception;
    
    List<IncidentLog> getLatestSendIncidentLogs(String accountId, String id,Long time,String sort) throws Exception;

    Map<String, Long> getIncidentProcessTimeAvg(Set<String> openIncidentsId, String accountId) throws Exception;

    /**
     * Returns a bare int array, and like the two minute-window methods after it, declares no
     * checked exception.
     */
    int[] getIncidentNumInOneMinute(Set<String> openIncidentsId, String accountId, long minuteStartTime, long minuteEndTime);

    List<IncidentLog> getOpenedIncidentLogsByIncidentIds(List<String> openIncidentsId, long minuteStartTime, long minuteEndTime);

    List<IncidentLog> getHandledIncidentLogsByIncidentIds(List<String> oldIncidentsId, long minuteStartTime, long minuteEndTime);

    /**
     * Declares only IOException, unlike most methods here, which declare Exception.
     */
    Boolean deleteIncidentLog(String accountId, String id) throws IOException;

    Map<String, Integer> alertMsgTopTen(String accountId, long startTime, long endTime, String alertKey) throws Exception;

    List<IncidentLog> getClosedIncidentLog(String accountId,long startTime, long endTime) throws Exception;

    Map<String, Long> getNoticeCount(String accountId) throws Exception;
}
