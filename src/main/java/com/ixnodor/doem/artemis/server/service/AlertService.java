package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.AlertVO;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.Alert;
import com.ixnodor.doem.artemis.server.vo.AlertWithRelevantAlert;
import com.ixnodor.doem.artemis.server.vo.RelevantAlertDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 告警列表
 *
 */
public interface AlertService {

    /**
     * 根据IncidentId 获取其下所有关联的告警并解析缓存获得的VO，达到预览时用分页缓存代替ES分页
     *
     * @return
     */
    Page<AlertVO> pageAlertsCacheByIncidentId(String userId, String incidentId, int pageNo, int pageSize) throws Exception;

    /**
     * 获取DOCM或者ADOC关联的告警列表
     */
    Page<AlertVO> pageAlertsCacheByIncidentIdForJH(String userId, String incidentId, int pageNo, int pageSize) throws Exception;

    /**
     * 根据IncidentId 获取其下所有关联的告警
     *
     * @return
     */
    Page<AlertVO> pageAlertsByIncidentId(String userId, String uuid, String key, String queryString, int page, int size) throws Exception;


    /**
     * 查询各个级别的告警数量
     * An incident that the account does not hold gives an empty list.
     *
     * @return
     */
    public List<AlertLevelAndCount> getAlertLevelAndCount(String accountId, String incidentId);

    /**
     * 根据id获取AlertMessage
     *
     * @param userId 用户信息
     * @param id     告警消息ID
     * @return 详细消息
     */
    MessageGroup getAlertById(String userId, String appKey, String id);

    /**
     * 判断当前告警是否有关联的告警 true：有
     *
     * @param uuid uuid
     * @param id   The result of calculates hash value of <event-detail-of-alert-message>, as represented
     *             by <event-key>.
     */
    public boolean hasRelevantAlertMatch(String userId, String uuid, String id) throws Exception;

    /**
     * @param uuid           uuid
     * @param messageGroupVo The result of calculates hash value of <event-detail-of-alert-message>, as represented
     *                       by <message-group>.
     */
    public RelevantAlertDetail getRelevantResult(String userId, String uuid, MessageGroup messageGroupVo) throws Exception;

    /**
     * 查询带关联关告警列表
     *
     * @return
     */
    public Page<AlertWithRelevantAlert> getAlertWithRelevantAlertList(String userId, String insightUUID, int page, int size) throws Exception;

    /**
     * Takes no userId and declares no checked exception, unlike the paging lookups above.
     */
    public List<Alert> getAlertList(String appKey, Incident incident);

    public Map<String, Object> getLastMsgInAlerts(Alert alert);

    /**
     * Counts are keyed by String with Long values. A missing key gives null from Map.get, and
     * unboxing that null throws.
     */
    public Map<String, Long> getAlertTotalCount() throws Exception;

    public Map<String, Long> getCurrentAlertCount() throws Exception;

    /**
     * type is a boxed Integer and may be null, unlike the primitive paging ints elsewhere.
     * checknames and dimensions each arrive as a single String, and the result is a raw Set.
     */
    Set listChecknamesOrDimensions(String userId, String insightUUID, Integer type, String checknames, String dimensions);

    /**
     * The date arrives as a String and the result is a boxed Long, so check it for null before
     * unboxing.
     */
    Long getDurationTime(String uuid, String sDateString);

    /**
     * Returns the concrete HashMap type, so implementations cannot return another Map type.
     */
    HashMap<String, Object> getDimensionAlertDetail(String uuid, String sDateString);

    /**
     * Looks up by a messageGroup string, whereas getAlertById takes an appKey and an id.
     */
    MessageGroup getAlert(String userId, String messageGroup);

}
