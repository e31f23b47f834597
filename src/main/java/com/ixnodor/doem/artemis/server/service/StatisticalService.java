package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AlertStatisticalRequest;
import com.ixnodor.doem.artemis.server.vo.AlertStatisticalVo;
import com.ixnodor.doem.artemis.server.vo.IncidentStatisticalRequest;
import com.ixnodor.doem.artemis.server.vo.IncidentStatisticalVo;

/**
 * 统计服务
 */
public interface StatisticalService {

  /**
   * 根据条件分页查询事故的维度统计信息
   * @param userId 用户ID
   * @param request IncidentStatisticalRequest
   * @param processExport boolean
   * @return 分页查询的结果
   * @throws Exception
   */
  public Page<IncidentStatisticalVo> getIncidentlist(String userId, IncidentStatisticalRequest request, boolean processExport) throws Exception;

  /**
   * 根据条件分页查询告警的维度统计信息
   * @param userId 用户ID
   * @param request AlertStatisticalRequest
   * @param processExport boolean
   * @return 分页查询的结果
   * @throws Exception
   */
  public Page<AlertStatisticalVo> getAlertlist(String userId, AlertStatisticalRequest request, boolean processExport ) throws Exception;

  /**
   * 事故信息导出
   *
   * @param userName UserName
   * @param incidentStatisticalRequest IncidentStatisticalRequest
   * @return String model id
   * @throws Exception
   */
  String incidentExport(String userName, IncidentStatisticalRequest incidentStatisticalRequest)
      throws Exception;

  /**
   * 告警信息导出
   *
   * @param userName UserName
   * @param alertStatisticalRequest AlertStatisticalRequest
   * @return String model id
   * @throws Exception
   */
  String alertExport(String userName, AlertStatisticalRequest alertStatisticalRequest)
      throws Exception;
}
