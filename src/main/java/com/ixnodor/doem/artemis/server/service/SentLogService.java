package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.SentLog;

/**
 * 发送日志服务接口
 */
public interface SentLogService {

  /**
   * 根据事故ID和用户ID获取发送日志
   *
   * @param incidentId 事故ID
   * @param userId 用户ID
   * @return SentLog
   */
  public SentLog getSentLog(String incidentId, String userId);

  /**
   * 根据用户ID和发送日志保存数据
   *
   * @param userId 用户ID
   * @param sentLog SentLog
   */
  public void saveSentLog(String userId, SentLog sentLog);
}
