package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.constant.MetricFieldEnum;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.ObjectIdentity;
import com.ixnodor.doem.artemis.server.vo.WorkbenchIncidentVo;

import java.util.Map;

/**
 * 看板服务接口
 */
public interface WorkbenchService {

  /**
   * 查询事故各指标
   *
   * @param userId 用户ID
   * @param objectIdentity 对象标识
   * @param pageNo 当前页
   * @param pageSize 页面大小
   * @return Page<WorkbenchIncidentVo>
   */
  Page<WorkbenchIncidentVo> getIncidentModelVO(String userId, ObjectIdentity objectIdentity,
      int pageNo, int pageSize) throws Exception;

  /**
   * 查询事故各服务模块事故数
   *
   * @param userId 用户ID
   * @param status 事故状态
   * @return Map<String, String>
   */
  Map<String, String> serviceModule(String userId, MetricFieldEnum status) throws Exception;
}
