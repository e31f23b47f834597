/*
 * Declares one operation that writes an audit log entry from the acting user's name and IP, the
 * product, the operation and its targets, and a result map.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.vo.HandleIncidentStatusVO;

import java.util.List;
import java.util.Map;

public interface LogService {

  void printAuditLog(
      String userName,
      String userIp,
      String productName,
      OperateEnum operate,
      String schema,
      String key,
      String value,
      HandleIncidentStatusVO handleIncidentStatusVO,
      List<String> targetNameList,
      Map<String, Object> result);
}
