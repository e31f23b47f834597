/*
 * Declares storage for assign plans: save, list all, delete by id or by account, id and group, and
 * count by account and name with either a plan type or a rule list.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.assign.AssignPlanTypeEnum;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;

import java.util.List;

public interface AssignPlanDao {

	boolean saveAssignPlan(AssignPlan ap) throws Exception;

	List<AssignPlan> listAssignPlan();

	long countAssignPlan(String accountId, String name, String exclude, AssignPlanTypeEnum type, long value) throws Exception;

	long countAssignPlan(String accountId, String name, String exclude, List<String> rules, long value) throws Exception;

	boolean deleteAssignPlan(String id) throws Exception;

	boolean deleteAssignPlan(String accountId, String id, String groupId) throws Exception;

}
