/*
 * Declares persistence for analysis models within an account: save, fetch and delete by id, page
 * by name and status, search with raw query conditions and an ordered sort map, a long total per
 * account, a full listing, and a count by name.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.AnalysisModel;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.LinkedHashMap;
import java.util.List;

public interface AnalysisModelDAO {
    boolean save(AnalysisModel analysisModel) throws Exception;
    AnalysisModel get(String accountId, String id) throws Exception;
    boolean delete(String accountId, String id) throws Exception;
    Page<AnalysisModel> filterByNameAndStatus(String accountId, String name, String status, int pageSize, int pageIndex) throws Exception;
    List<AnalysisModel> search(List<QueryCondition> conditions, LinkedHashMap<String,Boolean> sort, int start, int limit) throws Exception;
    long sumAnalysisModelsByAccountId(String accountId) throws Exception;
    List<AnalysisModel> getAllAnalysisModels(String accountId) throws Exception;
    int getAnalysisModelByName(String accountId,String name,String id)throws Exception;
}
