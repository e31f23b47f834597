/*
 * Stores, lists, deletes and counts assignment plans in one Elasticsearch index through the
 * generic REST DAO it extends, and every method passes the same index and type constants. Lookups
 * for a given owner are built as lists of must/term conditions on accountId, incidentId and
 * assignRuleId, then handed to the inherited count or deleteByConditions. Listing reads the whole
 * index with a scroll: start it, continue until a page comes back empty, then release every scroll
 * id seen.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.assign.AssignPlanTypeEnum;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.impl.RestBaseDAOImpl;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AssignPlanDaoImpl extends RestBaseDAOImpl<AssignPlan> implements AssignPlanDao {

    /**
     * Index name and type are read from ESIndex once at class load and shared by every method
     * below.
     */
    public final static String index = ESIndex.ASSIGN_PLAN.getIndexName();
    public final static String type = ESIndex.ASSIGN_PLAN.getType();

    @Autowired
    public AssignPlanDaoImpl(EsQueryCreator queryCreator) {
        // Stores the injected creator in the field inherited from RestBaseDAOImpl, since this
        // class declares no field of its own for it.
        this.queryCreator = queryCreator;
    }

    @Override
    public boolean saveAssignPlan(AssignPlan assignPlan) throws Exception {
        return save(index, type, assignPlan);
    }

    @Override
    public List<AssignPlan> listAssignPlan() {

        List<AssignPlan> assignPlans = Lists.newArrayList();
        Set<String> scrollIds = Sets.newHashSet();

        // The query matches every document, sorted by _doc, which is the cheapest order for a
        // scroll, and fetches up to 1000 plans per page.
        String query = "{\n" +
                "    \"query\": { \"match_all\": {}},\n" +
                "    \"sort\" : [\"_doc\"], \n" +
                "    \"size\":  1000\n" +
                "}";
        Map scrollResult = startScroll(index, type, query, AssignPlan.class);
        // Appending an empty string turns whatever object the map holds under scrollId into text.
        String scrollId = scrollResult.get("scrollId") + "";
        // Ids go into a set, so a scroll id returned more than once is kept and later released
        // only once.
        scrollIds.add(scrollId);
        List<AssignPlan> returnPlans = (List<AssignPlan>) scrollResult.get("result");
        // Loops until a page is empty. For 2500 plans the start page holds 1000, continuations
        // return 1000, 500 and then 0, so three continueScroll calls run and all 2500 plans are
        // collected.
        while (returnPlans.size() > 0) {
            assignPlans.addAll(returnPlans);
            // Each continuation uses the newest scroll id, which replaces the one used before.
            scrollResult = continueScroll(scrollId, AssignPlan.class);
            scrollId = scrollResult.get("scrollId") + "";
            scrollIds.add(scrollId);
            returnPlans = (List<AssignPlan>) scrollResult.get("result");
        }

        // Releases every scroll id gathered, including the one whose page came back empty.
        stopScroll(scrollIds);
        returnPlans.clear();
        return assignPlans;
    }

    @Override
    public boolean deleteAssignPlan(String id) throws Exception {
        return delete(index, type, id);
    }

    @Override
    public boolean deleteAssignPlan(String accountId, String incidentId, String assignRuleId) throws Exception {
        List<QueryCondition> conditionList = Lists.newArrayList();
        // All three ids are must conditions, so only plans matching the account, incident and rule
        // together are deleted.
        QueryCondition condition1 = new QueryCondition("accountId", accountId, "must", "term", true);
        conditionList.add(condition1);
        QueryCondition condition2 = new QueryCondition("incidentId", incidentId, "must", "term", true);
        conditionList.add(condition2);
        QueryCondition condition3 = new QueryCondition("assignRuleId", assignRuleId, "must", "term", true);
        conditionList.add(condition3);
        return deleteByConditions(index, type, conditionList);
    }

    @Override
    public long countAssignPlan(String accountId, String incidentId, String assignRuleId, AssignPlanTypeEnum apType, long incidentLastOpenTimestamp) throws Exception {
        List<QueryCondition> conditionList = Lists.newArrayList();
        QueryCondition condition1 = new QueryCondition("accountId", accountId, "must", "term", true);
        conditionList.add(condition1);
        QueryCondition condition2 = new QueryCondition("incidentId", incidentId, "must", "term", true);
        conditionList.add(condition2);
        QueryCondition condition3 = new QueryCondition("assignRuleId", assignRuleId, "must", "term", true);
        conditionList.add(condition3);
        // The timestamp is sent as its decimal string, and its last flag is false, unlike the id
        // conditions. Only plans whose incidentLastOpenTimestamp equals this value exactly are
        // counted.
        QueryCondition condition4 = new QueryCondition("incidentLastOpenTimestamp", incidentLastOpenTimestamp + "", "must", "term", false);
        conditionList.add(condition4);
        // A null type adds no type filter, so plans of every type are counted.
        if (apType != null) {
            QueryCondition condition5 = new QueryCondition("type", apType.name(), "must", "term", true);
            conditionList.add(condition5);
        }
        return count(index, type, conditionList);
    }

    @Override
    public long countAssignPlan(String accountId, String incidentId, String assignRuleId, List<String> apTypes, long incidentLastOpenTimestamp) throws Exception {
        List<QueryCondition> conditionList = Lists.newArrayList();
        QueryCondition condition1 = new QueryCondition("accountId", accountId, "must", "term", true);
        conditionList.add(condition1);
        QueryCondition condition2 = new QueryCondition("incidentId", incidentId, "must", "term", true);
        conditionList.add(condition2);
        QueryCondition condition3 = new QueryCondition("assignRuleId", assignRuleId, "must", "term", true);
        conditionList.add(condition3);
        QueryCondition condition4 = new QueryCondition("incidentLastOpenTimestamp", incidentLastOpenTimestamp + "", "must", "term", false);
        conditionList.add(condition4);
        // The whole list goes into one terms condition instead of one condition per type. Unlike
        // the enum overload, this one has no null check first.
        QueryCondition condition5 = new QueryCondition("type", apTypes, "must", "terms", true);
        conditionList.add(condition5);
        return count(index, type, conditionList);
    }

}
