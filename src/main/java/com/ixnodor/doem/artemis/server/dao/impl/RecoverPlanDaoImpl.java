/*
 * Persists recovery plans in the RECOVER_PLAN index, reads them all back through a scroll, and
 * deletes them by id or by account, rule and group together. listRecoverPlan opens a match_all
 * scroll that returns 1000 hits per batch in _doc order. It then keeps calling continueScroll with
 * the newest scroll id until a batch comes back empty, collects every id it saw and clears them
 * all with stopScroll.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.ixnodor.doem.artemis.recover.RecoverPlan;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.RecoverPlanDao;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Primary
@Repository
public class RecoverPlanDaoImpl extends RestBaseDAOImpl<RecoverPlan> implements RecoverPlanDao {

    /**
     * Index name and type shared by every call in this class.
     */
    public static final String index = ESIndex.RECOVER_PLAN.getIndexName();

    public static final String type = ESIndex.RECOVER_PLAN.getType();

    @Autowired
    public RecoverPlanDaoImpl(EsQueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    @Override
    public boolean saveRecoverPlan(RecoverPlan recoverPlan) throws Exception {
        // Returns whatever the inherited save reports.
        return save(index, type, recoverPlan);
    }

    @Override
    public List<RecoverPlan> listRecoverPlan() {
        List<RecoverPlan> recoverPlans=Lists.newArrayList();
        Set<String> scrollIds=Sets.newHashSet();

        // Sorting by _doc is the cheapest order for a scroll. With 1000 per batch, 2500 plans
        // arrive as 1000, 1000 and 500, then an empty batch ends the loop after one start and
        // three continue calls.
        String query = "{\n"
                + "    \"query\": { \"match_all\": {}},\n"
                + "    \"sort\" : [\"_doc\"], \n"
                + "    \"size\":  1000\n"
                + "}";

        Map<String,Object> scrollResult = startScroll(index, type, query, RecoverPlan.class);
        // String concatenation turns a missing id into the text "null" instead of throwing.
        String scrollId = ""+scrollResult.get("scrollId");
        scrollIds.add(scrollId);

        List<RecoverPlan> returnPlans = (List<RecoverPlan>) scrollResult.get("result");

        while(returnPlans.size() > 0){

            recoverPlans.addAll(returnPlans);
            // Each request must use the scroll id returned by the previous one.
            scrollResult = continueScroll(scrollId, RecoverPlan.class);
            // 获取新的 scrollId，供下一次请求使用
            scrollId = ""+scrollResult.get("scrollId");
            // The set gathers every distinct scroll id, so stopScroll releases all of them even if
            // the id changed between batches.
            scrollIds.add(scrollId);
            returnPlans = (List<RecoverPlan>) scrollResult.get("result");

        }

        // 停止游标
        stopScroll(scrollIds);
        returnPlans.clear();
        return recoverPlans;
    }

    @Override
    public boolean deleteRecoverPlan(String id) throws Exception {
        return delete(index, type, id);
    }

    /**
     * Only plans whose accountId, recoverRuleId and groupIdentity all match are deleted.
     */
    @Override
    public boolean deleteRecoverPlan(String accountId, String recoverRuleId, String groupIdentity) throws Exception {
        List<QueryCondition> conditionList = Lists.newArrayList();
        QueryCondition condition1 = new QueryCondition("accountId", accountId, "must", "term", true);
        conditionList.add(condition1);

        QueryCondition condition2 = new QueryCondition("recoverRuleId", recoverRuleId, "must", "term", true);
        conditionList.add(condition2);

        QueryCondition condition3 = new QueryCondition("groupIdentity", groupIdentity, "must", "term", true);
        conditionList.add(condition3);

        return deleteByConditions(index, type, conditionList);
    }
}
