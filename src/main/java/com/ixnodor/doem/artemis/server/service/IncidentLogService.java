package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.assign.AssignInfoType;
import com.ixnodor.doem.artemis.server.constant.IncidentLogType;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.SummaryVO;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.vo.ForwardVO;
import com.ixnodor.doem.artemis.server.vo.IncidentLogVO;
import com.ixnodor.doem.artemis.server.vo.ManualIncidentLogVo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 事故日志服务
 */
public interface IncidentLogService {

  /**
   * 获取事件日志集合
   *
   * @param userId 用户ID
   * @param incidentIds 事故IDS
   * @return List<IncidentLog>
   * @throws Exception
   */
  List<IncidentLog> getIncidentLogsByIncidentIds(String userId, List<String> incidentIds)
      throws Exception;

  /**
   * 事故日志查询
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param pageNo pageNo
   * @param pageSize pageSize
   * @return Page<IncidentLogVO>
   * @throws Exception
   */
  Page<IncidentLogVO> pageIncidentLog(String userId, String incidentId, int pageNo, int pageSize)
      throws Exception;

  /**
   * 获取最新发送的事件日志
   *
   * @param userId 用户ID
   * @param id ID
   * @param receiver 接收者
   * @param after after
   * @return IncidentLog
   * @throws Exception
   */
  IncidentLog getLatestSendIncidentLog(String userId, String id, String receiver, Long after)
      throws Exception;

  /**
   * 获取最新事件日志集合
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param after after
   * @return Set<String>
   * @throws Exception
   */
  Set<String> getLatestSendIncidentLogs(String userId, String incidentId, Long after)
      throws Exception;

  /**
   * 获取最新的事件日志
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param receiver 接收者
   * @param after after
   * @param assignInfoType 指定分配类型
   * @return IncidentLog
   * @throws Exception
   */
  IncidentLog getLatestSendIncidentLog(
      String userId, String incidentId, String receiver, Long after, AssignInfoType assignInfoType)
      throws Exception;

  /**
   * 添加事故日志
   *
   * @param id ID
   * @param header 表头
   * @param incidentId 事故ID
   * @param description 描述
   * @param receivers 接收者
   * @param triggerType 触发类型
   */
  void addIncidentLogByUserName(
      String id,
      String header,
      String incidentId,
      String description,
      List<String> receivers,
      String triggerType);

  /**
   * 添加事件日志
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param forwardVO ForwardVO
   * @param incidentLogType 事故记录类型
   * @throws Exception
   */
  void addIncidentLog(
      String userId, String incidentId, ForwardVO forwardVO,
      IncidentLogType incidentLogType)
      throws Exception;

  /**
   * 添加事件日志
   *
   * @param incidentLog 事故记录
   */
  void addIncidentLog(IncidentLog incidentLog);

  /**
   * 获取手动解决事故日志时间戳
   *
   * @param incidentId 事故ID
   * @return List<Long>
   */
  List<Long> getManualResolvedIncidentLogTimestamp(String incidentId);

  /**
   * 影响事故总数
   *
   * @param userId 用户ID
   * @return List<OccurValue> short 2 days
   * @throws Exception
   */
  List<OccurValue> getIncidentSumWithinTowDays(String userId) throws Exception;

  /**
   * 影响事故总数长日期范围
   *
   * @param userId 用户ID
   * @return List<OccurValue> long 7 days
   * @throws Exception
   */
  List<OccurValue> getIncidentSumWithinSevenDays(String userId) throws Exception;

  /**
   * 获取事件处理时间平均日期范围
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @return TwoDaysRecentProcessTimeAvg
   * @throws Exception
   */
  TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinTowDays(String userId,
      Integer incidentId)
      throws Exception;

  /**
   * 获取事件处理时间日期范围
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @return List<ProcessTimeAvg>
   * @throws Exception
   */
  List<ProcessTimeAvg> getIncidentProcessTimeAvgWithinSevenDays(String userId, String incidentId)
      throws Exception;

  /**
   * 构建日志
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param incident Incident
   * @param userName 分配人员名字
   * @param desp desp
   * @param header
   * @return IncidentLog
   * @throws Exception
   */
  IncidentLog builder(
      String userId,
      String incidentId,
      Incident incident,
      String userName,
      String desp,
      String header)
      throws Exception;

  /**
   * 构建日志
   *
   * @param senderId 发送者ID
   * @param userId 分配人员用户ID
   * @param incidentId 事故ID
   * @param incident Incident
   * @param userName 分配人员名字
   * @param desp desp
   * @param header
   * @return IncidentLog
   * @throws Exception
   */
  IncidentLog builder(
      String senderId,
      String userId,
      String incidentId,
      Incident incident,
      String userName,
      String desp,
      String header)
      throws Exception;

  /**
   * 手动添加事故日志
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @param logVo ManualIncidentLogVo

   */
  void manualAddIncidentLog(String userId, String incidentId, ManualIncidentLogVo logVo);

  /**
   * 删除事件日志
   *
   * @param userId 用户ID
   * @param id ID
   * @throws Exception
   */
  void deleteIncidentLog(String userId, String id) throws Exception;

  /**
   * 警报Msg TopTen
   *
   * @param userId 用户ID
   * @return Map<String, Integer>
   * @throws Exception
   */
  Map<String, Integer> alertMsgTopTen(String userId) throws Exception;

  /**
   * Summary keyed by string, one SummaryVO per key, for the given userId. Unlike the neighbouring
   * statistics it has no documented key set. Callers should treat a missing key as absent data
   * rather than as a zero count.
   */
  Map<String, SummaryVO> incidentResolved(String userId) throws Exception;

  /**
   * 获取事件通知数
   *
   * @param userId 用户ID
   * @return Map<String, Long>
   * @throws Exception
   */
  Map<String, Long> getNoticeCount(String userId) throws Exception;
}
