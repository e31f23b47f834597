/*
 * Holds queries over analysis models, built on RestBaseDAOImpl with an injected EsQueryCreator.
 * getAllAnalysisModels turns an account id into a list of QueryCondition objects plus an
 * updateTime sort entry. It passes them, with from and size of 0, to this class's own
 * four-argument search method and returns that method's result unchanged.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.server.constant.AnalysisModelStatusEnum;
import com.ixnodor.doem.artemis.server.dao.AnalysisModelDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.AnalysisModel;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AnalysisModelDAOImpl extends RestBaseDAOImpl<AnalysisModel> implements AnalysisModelDAO {

    @Autowired
    public AnalysisModelDAOImpl(EsQueryCreator queryCreator) {
        // The inherited queryCreator field is filled here, so it is set before any query method
        // runs.
        this.queryCreator = queryCreator;
    }

    @Override
    public boolean save(AnalysisModel analysisModel) throws Exception {

        return false;

    }

    @Override
    public AnalysisModel get(String accountId, String id) throws Exception {
        return null;

    }

    @Override
    public boolean delete(String accountId, String id) throws Exception {

        return false;

    }

    @Override
    public Page<AnalysisModel> filterByNameAndStatus(String accountId, String name, String status, int currentPage, int pageSize) throws Exception {
        return null;

    }

    @Override
    public List<AnalysisModel> getAllAnalysisModels(String accountId) throws Exception {

        List<QueryCondition> match = new ArrayList<QueryCondition>();
        // A null or empty accountId adds no account condition, so models from every account are
        // eligible.
        if (!Strings.isNullOrEmpty(accountId)) {
            QueryCondition accountCondition = new QueryCondition("accountId", accountId, "must", "term", true);
            match.add(accountCondition);
        }
        // Models whose status term equals DELETED are excluded in every case, whatever the account
        // filter.
        QueryCondition statusCondition = new QueryCondition("status", AnalysisModelStatusEnum.DELETED.name(), "mustNot", "term", true);
        match.add(statusCondition);
        // LinkedHashMap keeps the sort keys in insertion order. There is only updateTime here, and
        // its false flag is the same flag value that the template queries turn into descending
        // order.
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
        sort.put("updateTime", false);
        List<AnalysisModel> analysisModels = search(match, sort, 0, 0);

        return analysisModels;

    }

    @Override
    public long sumAnalysisModelsByAccountId(String accountId) throws Exception {
        return -1;

    }

    @Override
    public int getAnalysisModelByName(String accountId, String ignoreCaseName, String modelId) {
        return -1;

    }

    @Override
    public List<AnalysisModel> search(List<QueryCondition> queryConditions, LinkedHashMap<String, Boolean> sort, int from, int size) throws Exception {
        return null;

    }

}
