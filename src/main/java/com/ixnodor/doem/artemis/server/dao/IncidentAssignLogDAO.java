/*
 * Declares storage for incident assignment logs: paged search by account, type and query string,
 * single and batch saves, lookup by id within a named index, and a status update by id.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.Page;

import java.util.List;

public interface IncidentAssignLogDAO {

    Page<AssignLog> getIncidentAssignLogsByQueryStr(String accountId, String type, int pageNo, int pageSize, String queryStr) throws Exception;

    void addIncidentAssignLog(AssignLog assignLog) throws Exception;

    void saveIncidentAssignLog(List<AssignLog> assignLogs) throws Exception;

    AssignLog getAssignLogById(String assignLogId, String index) throws Exception;

    void updateAssignStatus(String id,String status) throws Exception;
}
