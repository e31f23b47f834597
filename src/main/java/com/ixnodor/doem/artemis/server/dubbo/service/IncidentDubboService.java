package com.ixnodor.doem.artemis.server.dubbo.service;

import com.ixnodor.doem.artemis.server.dubbo.qo.AlertQO;
import com.ixnodor.doem.artemis.server.dubbo.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentMessageGroupRelationVo;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;
import com.ixnodor.doem.artemis.server.dubbo.vo.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * Dubbo调用端
 **/
public interface IncidentDubboService {
    /**
     * 根据事件ids获取事件名称
     * @param accountId 租户id
     * @param incidentIds 事件id集合
     * @return 事件Map<事件id,事件名称>
     */
    Map<String, String> getIncidentList(String accountId, List<String> incidentIds) throws Exception;

    /**
     * 根据异常ciId获取事件
     * @param accountId
     * @param ciId
     * @return
     * @throws Exception
     */
    List<IncidentVo> getIncidentDetailByCiId(String accountId, String ciId) throws Exception;

    /**
     * @param accountId
     * @param sessionId
     * @return
     * @throws Exception
     */
    Map<String, String> getIncidentList(String accountId, String sessionId) throws Exception;

    /**
     * 获取事件详情
     * @param accountId
     * @param sessionId
     * @param incidentId
     * @return
     * @throws Exception
     */
    List<IncidentVo> getIncidentDetail(String accountId, String sessionId, String incidentId) throws Exception;

    /**
     * 根据异常id和mergeRuleId获取异常告警
     * @param accountId
     * @param sessionId
     * @param mergeRuleId
     * @param startTime
     * @param endTime
     * @return
     * @throws Exception
     */
    List<IncidentMessageGroupRelationVo> getAlertDetailBetweenTime(String accountId, String sessionId, String mergeRuleId, long startTime, long endTime) throws Exception;

    /**
     * 事件分页查询
     * @param qo
     * @return
     */
    PageInfo<IncidentVo> getIncidentPage(IncidentQO qo);

    /**
     * 异常分页查询
     * @param qo
     * @return
     */
    PageInfo<IncidentMessageGroupRelationVo> getAlertPage(AlertQO qo);
}
