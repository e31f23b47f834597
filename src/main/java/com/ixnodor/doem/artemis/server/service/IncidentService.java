package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentMessageGroupRelationVo;
import com.ixnodor.doem.artemis.server.po.AlertCountVO;
import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentHandlerCount;
import com.ixnodor.doem.artemis.server.po.IncidentSumVO;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.vo.ForwardVO;
import com.ixnodor.doem.artemis.server.vo.HandleIncidentStatusVO;
import com.ixnodor.doem.artemis.server.vo.IncidentPage;
import com.ixnodor.doem.artemis.server.vo.IncidentPageCount;
import com.ixnodor.doem.artemis.server.vo.IncidentRequest;
import com.ixnodor.doem.artemis.server.vo.IncidentVO;
import com.ixnodor.doem.artemis.server.vo.ObjectIdentity;

import io.reactivex.Single;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * 事故服务
 */
public interface IncidentService {

  /**
   * 通过权限过滤incident，管理员根据状态过滤，处理人根据状态和权限过滤
   *
   * @param userId 用户ID
   * @param userName 用户名
   * @param authorities 权限集合
   * @param status 状态
   * @param types 类型
   * @param pageNo pageNo
   * @param pageSize pageSize
   * @return Page<IncidentVO>
   * @throws Exception
   */
  Page<IncidentVO> filterIncidentByAuthority(
      String userId,
      String userName,
      List<String> authorities,
      String status,
      List<String> types,
      int pageNo,
      int pageSize)
      throws Exception;

  /**
   * filter incident
   *
   * @param userId 用户ID
   * @param status 状态
   * @param type 类型
   * @param keyword 关键字
   * @param pageNo pageNo
   * @param pageSize pageSize
   * @return Page<IncidentVO>
   * @throws Exception
   */
  Page<IncidentVO> filterIncident(
      String userId, String status, String type, String keyword, int pageNo, int pageSize)
      throws Exception;

  /**
   * 过滤事故与工单id
   *
   * @param userId 用户ID
   * @param workOrderId 工单ID
   * @param page IncidentPage<IncidentVO>
   * @throws Exception
   */
  IncidentPage<IncidentVO> filterIncidentWorkOrderId(
      String userId, String workOrderId, IncidentPage<IncidentVO> page)
      throws Exception;

  /**
   * Single-record overload of filterIncidentWorkOrderId. Although the parameter is named page, it
   * is one IncidentVO, not an IncidentPage. The method returns an IncidentVO rather than a page.
   */
  IncidentVO filterIncidentWorkOrderId(
      String userId, String workOrderId, IncidentVO page)
      throws Exception;

  /**
   * 获取事故
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @return Incident
   */
  Incident getIncident(String userId, String incidentId);

  /**
   * 获得
   *
   * @param userId 用户ID
   * @return Incident
   */
  Incident getIncident(String userId);

  /**
   * 获得list
   *
   * @param userId 用户ID
   * @param incidentIdList 植入ID集合
   * @return List<Incident>
   */
  List<Incident> getIncidentList(String userId, List<String> incidentIdList, int batchSize);

  /**
   * 获取事件VO
   *
   * @param userId 用户ID
   * @param identity 身份
   * @return IncidentVO
   */
  IncidentVO getIncidentVO(String userId, String identity) throws Exception;

  /**
   * forwardIncident
   *
   * @param userId 用户ID
   * @param forwardVO ForwardVO
   * @param identity 身份
   * @throws Exception
   */
  void forwardIncident(String userId, ForwardVO forwardVO, String identity)
      throws Exception;

  /**
   * add incident handler
   *
   * @param userId 用户ID
   * @param identity 身份
   * @param forwardVO ForwardVO
   * @throws Exception
   */
  void addIncidentHandler(String userId, String identity, ForwardVO forwardVO) throws Exception;

  /**
   * 移除事故处理人信息
   *
   * @param userId 用户ID
   * @param incidentId 处人员标识
   * @param assignId 处人员标识
   */
  void removeIncidentAssigners(String userId, String incidentId, String assignId);

  /**
   * 移除事故的所有处理人
   *
   * @param userId 用户ID
   * @param identity 处人员标识
   */
  void removeIncidentAssigners(String userId, String identity);

  /**
   * 通过状态和权限获取事件
   *
   * @param userId 用户ID
   * @param status 状态
   * @param authorities 权限
   * @param statusList 事故状态列表
   * @param types 事故类型列表
   * @param page 页码
   * @param size 页面大小
   * @return Page<IncidentVO>
   * @throws Exception
   */
  Page<IncidentVO> listIncidentsByStatusAndAuthority(
      String userId, String status, List<String> authorities, List<String> statusList,
      List<String> types, int page,
      int size)
      throws Exception;

  /**
   * 通过状态获取事件
   *
   * @param userId 用户ID
   * @param statusList List<String>
   * @param types 事故类型列表
   * @param page 页码
   * @param size 页面大小
   * @return Page<IncidentVO>
   * @throws Exception
   */
  Page<IncidentVO> listIncidentsByStatus(
      String userId, List<String> statusList, List<String> types, int page, int size)
      throws Exception;

  /**
   * 通过状态获取事件
   *
   * @param userId 用户ID
   * @param objectIdentity ObjectIdentity
   * @param page 页码
   * @param size 页面大小
   * @return Page<IncidentVO>
   * @throws Exception
   */
  Page<IncidentVO> listIncidentsByObjectIdentity(
      String userId, ObjectIdentity objectIdentity, int page, int size)
      throws Exception;

  /**
   * 获取全部事故总数统计
   *
   * @param userId 用户ID
   * @return IncidentSumVO
   * @throws Exception
   */
  IncidentSumVO getIncidentSumAndExcludeInvalid(String userId) throws Exception;

  /**
   * 获取全部事故总数统计
   *
   * @param userId 用户ID
   * @return IncidentSumVO
   * @throws Exception
   */
  IncidentSumVO getIncidentSum(String userId) throws Exception;

  /**
   * 获取当天事故总数统计
   *
   * @param userId 用户ID
   * @return IncidentSumVO
   * @throws Exception
   */
  IncidentSumVO getIncidentTodaySum(String userId) throws Exception;

  /**
   * 获取当天事故总数统计并排除无效事故
   *
   * @param userId 用户ID
   * @return IncidentSumVO
   * @throws Exception
   */
  IncidentSumVO getIncidentTodaySumAndExcludeInvalid(String userId) throws Exception;

  /**
   * 获取事件告警源TOP5
   *
   * @param userId 用户ID
   * @return List<AlertCountVO>
   * @throws Exception
   */
  List<AlertCountVO> getIncidentOfAlertSourceTOP5(String userId) throws Exception;

  /**
   * 通过状态获取事件
   *
   * @param userId 用户ID
   * @return List<IncidentHandlerCount>
   * @throws Exception
   */
  List<IncidentHandlerCount> getIncidentOfAlertSourceTOP5AndExcludeInvalid(String userId)
      throws Exception;

  /**
   * The incidents to handle arrive inside handleIncidentStatusVO rather than as an id list
   * parameter. desp and type go along with the operation for userId. It returns nothing, so
   * failure is reported only by throwing.
   */
  void handleAllIncidentIds(HandleIncidentStatusVO handleIncidentStatusVO, String userId,
      String desp, String type)
      throws Exception;

  /**
   * 通过identity查询事故 用作额外的缓存
   *
   * @param identity 身份
   * @return Map<String, Incident>
   */
  Map<String, Incident> listIncidentByIdentity(String identity);

  /**
   * 通过identity查询事故 用作额外的缓存
   *
   * @param identityList 身份集合
   * @return Incident Map<String, Incident>
   */
  Map<String, Incident> listIncidentByIdentity(List<String> identityList);

  /**
   * 根据合并规则ID获取该规则下的事故名称标识
   *
   * @param userId 用户ID
   * @param mergeRuleId 合并规则ID
   * @return Set<String>
   */
  Set<String> listIncidentNameIdentityByMergeRuleId(String userId, String mergeRuleId)
      throws Exception;

  /**
   * 通过事故ID获取告警
   *
   * @param userId 用户ID
   * @param incidentId 事故ID
   * @return List<MessageGroup>
   */
  List<MessageGroup> getAlertByIncidentId(String userId, String incidentId);

  /**
   * Cache-side counterpart of getAlertByIncidentId. It takes no userId, so the lookup is keyed by
   * incidentId alone, and the same incident id yields the same result for every user.
   */
  List<MessageGroup> getAlertByIncidentIdFromCache(String incidentId);

  /**
   * 通过事故ID获取告警级别分布和数量
   *
   * @param incidentId 事故ID
   * @return List<AlertLevelAndCount>
   */
  List<AlertLevelAndCount> getAlertCountByLevel(String incidentId);

  /**
   * 通过事故标识和告警标识获取告警详情
   *
   * @param userId 用户ID
   * @param incidentIdentity 事故标识
   * @param alertId 告警标识
   * @return MessageGroup
   */
  MessageGroup getAlertById(String userId, String incidentIdentity, String alertId);

  /**
   * 新增工单
   *
   * @param incident 事故对象
   * @param userId 用户ID
   * @return Boolean
   */
  Boolean addIncidentWorkOrder(Incident incident, String userId);

  /**
   * 事故工单回调
   *
   * @param orderId 事故工单ID
   * @return Incident
   */
  Incident getIncidentByOrderId(String orderId) throws Exception;

  /**
   * 根据事故id获取ci信息
   *
   * @param userId 用户ID
   * @param id 事故id
   * @param incidentId 事故标识
   * @return ci信息集合
   */
  Single<List<Map>> getIncidentCiInfos(String userId, String id, String incidentId);

  /**
   * 过滤事故，管理员根据状态过滤，处理人根据状态和权限过滤
   *
   * @param status 状态
   * @param type 类型
   * @param userId 用户ID
   * @param keyword 关键字
   * @param statusList 状态列表
   * @param typeList 类型列表
   * @param startTime 开始时间
   * @param endTime 结束时间
   * @param incidentRequest IncidentRequest
   * @param pageNo 第几页
   * @param pageSize 每页大小
   * @return IncidentPage<IncidentVO>
   */
  IncidentPage<IncidentVO> listIncidents(
      String status, String type, String userId, String keyword, List<String> statusList,
      List<String> typeList, String startTime, String endTime, IncidentRequest incidentRequest,
      int pageNo, int pageSize);


  /**
   * screenlistIncidents
   *
   * @param incidentQO 查询条件
   * @return List<IncidentVO>
   */
  List<IncidentVO> screenListIncidents(
      IncidentQO incidentQO);

  /**
   * 获取事件信息
   *
   * @param status 状态
   * @param from 从
   * @param type 类型
   * @return IncidentPageCount
   */
  IncidentPageCount getIncidentPageCount(String status, String from, String type);

  /**
   * Takes no user, incident or work order id. Which work orders it deletes is decided entirely
   * inside the implementation.
   */
  void doDeleteWorkOrder();

  /**
   * The name is spelled udpate, and callers must use that exact spelling. It returns a boxed
   * Boolean, so check for null before unboxing. Only IOException is declared.
   */
  Boolean udpateIncidentWorkOrder(String userId, String incidentId) throws IOException;

  /**
   * Batch form of work-order deletion. There is one map entry per incident, and the map is keyed
   * as its name reads: incident ID to work order ID. An empty map gives nothing to delete.
   */
  void doExecuteDeleteWorkOrder(Map<String, String> incidentIDAndworkOrderIdMap);

  /**
   * Unlike most queries here, it takes no userId. Results are narrowed only by status and type,
   * and the name sets the intended size at ten.
   */
  List<IncidentVO> listTopTen(String status, String type) throws Exception;

  /**
   * Same name as the IncidentLogService method, but this one is scoped by status and type instead
   * of a userId. It declares no checked exception.
   */
  List<OccurValue> getIncidentSumWithinSevenDays(String status, String type);

  /**
   * Keeps the Tow spelling used in IncidentLogService. sumType is a boxed Integer, so null is a
   * possible argument.
   */
  TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinTowDays(
      String status, String type, Integer sumType)
      throws Exception;

  /**
   * Takes no arguments, so the counts are not limited to any user. The values are Long counts
   * keyed by string.
   */
  Map<String, Long> getCurrentIncidentCount() throws IOException;

  /**
   * Returns void, so response is the only channel for the exported data. The query criteria come
   * from incidentQO, the same type listIncident and screenListIncidents take.
   */
  void exportIncident(HttpServletResponse response, IncidentQO incidentQO) throws Exception;

  /**
   * 查询事故分页列表，返回总数，总页数等信息
   * @param incidentQO
   * @return
   */
  IncidentPage<IncidentVO> listIncident(IncidentQO incidentQO);

  /**
	 * 删除事故及事故对应的工单
	 *
	 * @param userId     用户ID
	 * @param incidentId 事故ID
	 */
  void removeIncidentById(String userId, String incidentId)  throws Exception;

  /**
   * Drops the cached alerts for incidentId that getAlertByIncidentIdFromCache reads. Unlike the
   * read side, it declares that it throws Exception.
   */
  void removeAlertByIncidentIdFromCache(String incidentId) throws Exception;


  /**
   * limit is a boxed Integer, so null is a possible argument. Like the cache methods, it takes no
   * userId, only incidentId and keyword.
   */
  List<IncidentMessageGroupRelationVo> getAlertList(String incidentId, String keyword,Integer limit);

}
