package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.IncidentCiAttributeRelation;

/**
 * 事故资产属性关系服务接口
 */
public interface IncidentCiAttributeRelationService {

  /**
   * 获得
   *
   * @param userId 用户ID
   * @param id ID
   * @return IncidentCiAttributeRelation
   * @throws Exception
   */
  IncidentCiAttributeRelation getIncidentCiAttributeRelation(String userId, String id)
      throws Exception;

  /**
   * 添加
   *
   * @param incidentCiAttributeRelation IncidentCiAttributeRelation
   * @return boolean
   * @throws Exception
   */
  boolean addIncidentCiAttributeRelation(IncidentCiAttributeRelation incidentCiAttributeRelation)
      throws Exception;
}
