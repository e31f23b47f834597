/*
 * Declares how alert messages of an alert source are written (by appKey or by an AlertSource,
 * tagged with an AlertMessageTypeEnum) and read back as pages, latest entries, single records or
 * field-value sets. All storage and error behaviour is left to implementations.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.constant.alertmessage.AlertMessageTypeEnum;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageBaseMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 处理告警源的历史告警数据
 *
 */
public interface AlertMsgDataService {

    /**
     * 处理告警源的历史告警数据(存ES)
     *
     * @param appKey   告警源appKey
     * @param msgMap   告警消息
     * @param cmdbFlag 告警消息类型
     * @return
     * @throws Exception
     */
    public int processAlertMsgData(String appKey, AlertMessageBaseMap<String, Object> msgMap,
                                   AlertMessageTypeEnum cmdbFlag) throws Exception;

    /**
     * 处理告警源的历史告警数据(数据放入kafka中)
     *
     * @param msgMap 告警信息
     * @return
     * @throws Exception
     */
    public int processAlertMsgDataForKafka(AlertSource alertSource, AlertMessageBaseMap<String, Object> msgMap,
                                           AlertMessageTypeEnum alertMessageType) throws Exception;

    public void putAlertMsgData(Map<String, Object> msg) throws Exception;

    /**
     * This overload adds a cmdbFlag String, where the two write methods above take an
     * AlertMessageTypeEnum instead.
     */
    public void putAlertMsgData(Map<String, Object> msg, String cmdbFlag) throws Exception;

    /**
     * Takes no arguments, so whatever it saves can only come from state the implementation already
     * holds.
     */
    public void saveAlertMsgData() throws Exception;

    public Page<Map> pageAlertMsgData(String userId, String uuid, String queryString, int pageNo, int pageSize) throws Exception;

    /**
     * Takes the same parameters as pageAlertMsgData, and both return pages of untyped Map records.
     */
    public Page<Map> pageAlertMsgDataForJH(String userId, String uuid, String queryString, int pageNo, int pageSize) throws Exception;

    public Map<String, Object> getLatestAlertMsg(String id);

    /**
     * Takes the alert id and level as long values, unlike the String ids used elsewhere in this
     * interface.
     */
    public Map<String, Object> getLatestAlertMsgWithSameLevelAsIncident(
            long alertId, long alertLevel, String uuid, String userId
    );

    public Map get(String userId, String uuid) throws Exception;

    public Set getFieldSet(String appKey, List<String> fields, int size) throws Exception;
}
