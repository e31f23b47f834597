package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceStatusEnum;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AlertSilenceVO;

import java.util.List;
import java.util.Map;

/**
 * 告警屏蔽
 *
 */

public interface AlertSilenceService {

    /**
     * 新增或克隆告警屏蔽
     *
     * @param userId
     * @param alertSilence
     * @return
     */
    String addAlertSilence(String userId, AlertSilence alertSilence, boolean clone) throws Exception;

    /**
     * 修改告警屏蔽
     *
     * @param userId
     * @param alertSilence
     */
    void modifyAlertSilence(String userId, AlertSilence alertSilence) throws Exception;

    /**
     * 根据ID获取告警屏蔽策略
     *
     * @param userId
     * @param id
     * @return
     */
    AlertSilence getAlertSilence(String userId, String id) throws Exception;

    /**
     * 删除告警屏蔽
     *
     * @param userId
     * @param id
     */
    void deleteAlertSilence(String userId, String id) throws Exception;

    /**
     * 分页查询告警屏蔽
     *
     * @param userId
     * @param status
     * @param pageNo
     * @param pageSize
     * @param sort
     * @return
     * @throws Exception
     */
    Page<AlertSilenceVO> listAlertSilences(String userId, AlertSilenceStatusEnum status, int pageNo, int pageSize, String sort) throws Exception;

    /**
     * Overload of the paged listAlertSilences, told apart by parameter count. It filters by appKey
     * and returns every match without paging.
     */
    public List<AlertSilence> listAlertSilences(String userId, String appKey) throws Exception;

    /**
     * Same as the overload above without the appKey filter. It covers every appKey visible to the
     * user.
     */
    public List<AlertSilence> listAllAlertSilences(String userId) throws Exception;

    /**
     * 修改告警屏蔽状态
     *
     * @param userId
     * @param id
     * @throws Exception
     */
    void modifyAlertSilenceStatus(String userId, String id, String status, String operator) throws Exception;

    /**
     * 检查告警屏蔽名称
     *
     * @param userId
     * @param name
     * @param id
     * @throws Exception
     */
    void checkName(String userId, String name, String id) throws Exception;

    /**
     * 匹配告警屏蔽策略
     *
     * @param userId    用户信息
     * @param appKey    告警源appKey
     * @param msg       消息
     * @param timestamp 消息接收时间
     * @return
     */
    boolean matchAlertSilence(String userId, String appKey, Map<String, Object> msg, long timestamp);

    /**
     * 消息匹配告警屏蔽策略
     *
     * @param userId
     * @param msg          告警消息
     * @return
     */
    public List<AlertSilence> matchAlertSilenceForJH(String userId, String appKey, Map<String, Object> msg, long timestamp);

    /**
     * Unlike matchAlertSilence and matchAlertSilenceForJH, this takes no timestamp, so no receive
     * time is passed in for matching. It declares no checked exception.
     */
    public List<AlertSilence> matchSendAlertSilence(String userId, String appKey, Map<String, Object> msg);

    /**
     * 发送通知屏蔽策略
     *
     * @param msg 消息
     * @return
     */
    public boolean isAlertSilence(String userId, String appKey, Map<String, Object> msg);

}
