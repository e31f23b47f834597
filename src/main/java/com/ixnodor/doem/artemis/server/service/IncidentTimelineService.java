package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.IncidentTimeline;

/**
 * 事故时间轴接口
 */
public interface IncidentTimelineService {

  /**
   * 获取事故时间轴信息
   *
   * @param userId
   * @param incidentId 事故ID
   * @param page 分页页
   * @param size 分页大小
   * @return IncidentTimeline 事故时间轴对象
   * @throws Exception
   */
  IncidentTimeline getTimeline(String userId, String incidentId, Integer page, Integer size)
      throws Exception;
}
