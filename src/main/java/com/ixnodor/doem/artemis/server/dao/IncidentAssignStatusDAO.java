/*
 * Declares storage for assignment statuses: listing by send id, batch save, and paged listing
 * filtered by account, type, id and rule names.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AssignStatus;

import java.util.List;

public interface IncidentAssignStatusDAO {

    List<AssignStatus> listAssignStatusesBySendId(String sendId) throws Exception;

    void batchSaveAssignStatus(List<AssignStatus> assignStatuses) throws Exception;

    Page<AssignStatus> listStatus(String accountId,String type,String id,int pageNo,int pageSize,String ruleNames);
}
