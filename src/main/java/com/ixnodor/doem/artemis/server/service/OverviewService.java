package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.IncidentDistribution;

import java.util.HashMap;
import java.util.Map;

/**
 * 概览
 */
public interface OverviewService {

  /**
   * 获取概览摘要信息
   *
   * @param userId 用户ID
   * @param type 概览面板显示的数据类型(1,元素统计，2，消息统计，3事故流转逻辑，4，信息流转逻辑)
   * @return 概览摘要信息以及分布图
   * @throws Exception
   */
  HashMap<String, Object> summary(String userId, String type) throws Exception;

  /**
   * 获得事件分布列表
   *
   * @param userId 用户ID
   * @param type 概览面板显示的数据类型(1,告警源，2，服务模块，3事故级别)
   * @return Map<String, IncidentDistribution>
   * @throws Exception
   */
  Map<String, IncidentDistribution> incidentDistribution(String userId, String type)
      throws Exception;
}
