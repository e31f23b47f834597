/*
 * Declares the storage operations for alert message data: saving single maps or batches of queue
 * DTOs, updating entries, and reading them back by account, alert ids and time windows as lists,
 * maps, pages or counts. Several lookups share the same alert-id, start-time and minutes arguments
 * and differ in how the results are grouped or paged.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.dto.AlertMsgQueueDto;
import com.ixnodor.doem.artemis.server.po.AlertSourceReceiveTime;
import com.ixnodor.doem.artemis.server.po.AlertTimelineDetail;
import com.ixnodor.doem.artemis.server.po.LastMsgAndMsgCount;
import com.ixnodor.doem.artemis.server.po.Page;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AlertMsgDataDAO {

    public boolean saveAlertMsgData(Map<String, Object> data) throws Exception;

	public boolean saveAllAlertMsgData(List<AlertMsgQueueDto> data) throws Exception;

    public boolean updateAlertMsgData(Map<String, Object> data) throws IOException;

    public AlertSourceReceiveTime getReceiveMessageTime(String alertSourceId) throws Exception;

    /**
     * Takes a single accountId and alertId. The overload below takes a list of account ids and
     * returns a LastMsgAndMsgCount per string key instead of one raw map.
     */
    Map<String, Object> getLastMsgInAlert(String accountId, Long alertId, Long alertTime) throws Exception;

    Map<String, LastMsgAndMsgCount> getLastMsgInAlerts(List<String> accountId, Long alertId, Long alertTime) throws Exception;

    Map<String, List<AlertTimelineDetail>> getAlertTimeLineDetails(List<String> alertIds) throws Exception;

    List<AlertTimelineDetail> listAlertMsgDataByAlerts(List<String> alertId, long alertTime, long minutes);

    /**
     * Takes the same arguments as listAlertMsgDataByAlerts, but the details come back grouped
     * under string keys rather than as one flat list.
     */
    Map<String, List<AlertTimelineDetail>> mapAlertMsgDataByAlerts(List<String> alertId, long alertTime, long minutes);


    Map<String,List<AlertTimelineDetail>> timeLineAlertMsgDataByAlerts(List<String> alertId, long alertTime, long minutes);

    List<AlertTimelineDetail> listChangePointAlertMsgDataByAlerts(String alertId, long alertTime, long minutes,String eventType);

    AlertTimelineDetail getFirstAlertMsgData(String alertId, long alertTime);

    /**
     * Paged with startRow and pageRow. listRawEventdataByAlertForJH takes identical arguments and
     * returns the same Page of raw maps.
     */
    Page<Map> listRawEventdataByAlert(String alertId, long startTime, long minutes, int startRow, int pageRow) throws Exception;

    Page<Map> listRawEventdataByAlertForJH(String alertId, long startTime, long minutes, int startRow, int pageRow) throws Exception;

    /**
     * There are two overloads: this one also takes the account id, and the next looks an entry up
     * by id alone.
     */
    Map getAlertMsgDataById(String accountId, String id) throws Exception;

    Map<String, Object> getAlertMsgDataById(String id) throws Exception;

	/**
	 * 获取事件数量。
	 */
	Long getAlertMsgDataCount(List<String> accountId, long startTime, long minutes) throws Exception;

    Set<String> getAlertMsgGroupIdentities(String accountId, long start, long end);

    Map getLatestAlertMsgWithSameLevelAsIncident(Set<String> identities, long alertTime, long alertTimeLimit, String level);

    Map getLatestAlertMsgAsIncident(Set<String> identities, long alertTime, long alertTimeLimit);

    Map getNotOkLatestAlertMsgData(String accountId);

	List<Map> getLastMsgDataBySourceId(String accountId, String sourceId, long time) throws Exception;

	Set getFieldSet(String accountId, List<String> fields, int day) throws Exception;

    Map<String, Long> getAlertTotalCount() throws Exception;

    Map<String, Long> getCurrentAlertCount() throws Exception;

    Map<String, Object> getLastedMsgAndIsOK(String accountId, String alertId, Boolean sameTrafficAsIncident);
}
