package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.recover.RecoverPlan;

import java.util.List;

/**
 * 自愈方案Dao
 */
public interface RecoverPlanDao {
	
	/**
	 * 保存自愈方案
	 * @param recoverPlan 自愈方案
	 * @return 是否保存成功
	 * @throws Exception java.lang.Exception
	 */
	boolean saveRecoverPlan(RecoverPlan recoverPlan) throws Exception;
	
	/**
	 * 获取自愈方案列表
	 * @return 自愈方案列表
	 */
	List<RecoverPlan> listRecoverPlan();
	
	/**
	 * 删除自愈方案
	 * @param recoverPlanId 自愈方案Id
	 * @return 是否删除成功
	 * @throws Exception java.lang.Exception
	 */
	boolean deleteRecoverPlan(String recoverPlanId) throws  Exception;

	/**
	 * 删除自愈方案
	 * @param accountId 账户id
	 * @param userId 用户id
	 * @param recoverPlanId  自愈方案id
	 * @return 是否删除成功
	 * @throws Exception java.lang.Exception
	 */
	boolean deleteRecoverPlan(String recoverPlanId, String accountId, String userId) throws Exception;
}
