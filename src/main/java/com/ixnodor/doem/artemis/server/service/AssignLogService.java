package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AssignStatus;

import java.util.List;

/**
 * 协作运维Service
 *
 */
public interface AssignLogService {

    /**
     * 添加已到公单系统的流转日志到ES
     *
     * @param assignLog 流转日志
     * @throws Exception 异常
     */
    void add(AssignLog assignLog) throws Exception;

    /**
     * 加入流转日志
     *
     * @param assignLog
     * @throws Exception
     */
    public void addAssignLog(AssignLog assignLog) throws Exception;

    /**
     * 将协作运维的计划推到json队列中
     *
     * @param assignPlan
     * @throws Exception
     */
    public void addPlan(AssignPlan assignPlan) throws Exception;

    /**
     * 查询分配日志列表
     *
     * @param userId   用户信息
     * @param uuid     查询key
     * @param filter   过滤用的key
     * @param pageNo   当前页码
     * @param pageSize 分页大小
     * @return 协作运维列表
     * @throws Exception
     */
    public Page<AssignLog> list(String userId, String uuid, String filter, int pageNo, int pageSize) throws Exception;

    /**
     * 根据Incident查询s流转状态
     *
     * @param userId     用户信息
     * @param uuid       查询key
     * @param incidentId incidentId
     * @param pageNo     当前页码
     * @param pageSize   页面大小
     * @param sort       排序规则
     * @return Page<IncidentLog>
     * @throws Exception
     */
    public Page<IncidentLog> listStatus(String userId, String uuid, String incidentId, int pageNo, int pageSize, String sort) throws Exception;

    /**
     * 查询后更新单子的状态
     *
     * @param requsetCollection
     */
    public void updateAssignStatus(List<AssignStatus> requsetCollection) throws Exception;

}
