package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.RawMessage;

/**
 * 合并事故服务接口
 */
public interface IncidentMergeService {

  /**
   * 根据响应数据和合并规则，创建新事件
   *
   * @param rawMessage RawMessage
   * @return Incident
   */
  public Incident createIncident(RawMessage rawMessage);


  /**
   * 当前事故是否在聚合时间窗口
   *
   * @param incident 事故对象
   * @param rawMessage 最新原始消息
   * @return boolean true 在窗口内 false 不在窗口内
   */
  public boolean isInIncidentTimeWin(Incident incident, RawMessage rawMessage);

  /**
   * 当前时间是否在当前发生批次事件和最后一条原始消息的容忍事件范围之内
   *
   * @param incident 事件
   * @param current 最新的一条原始消息
   * @return boolean bool
   */
  public boolean isInToleranceTimeWin(Incident incident, RawMessage current);

  /**
   * 合并事故
   *
   * @param rawMessage RawMessage
   * @param incident appMgmtIncident
   */
  public void mergeIncident(RawMessage rawMessage, Incident incident);


  /**
   * 添加CI属性
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param incidentIdentity 事故标识
   * @param ciAttribute CI属性
   */
  public void addCiAttribute(
      String userId, String incidentId, String incidentIdentity, String ciAttribute,
      boolean userConfig);

}
