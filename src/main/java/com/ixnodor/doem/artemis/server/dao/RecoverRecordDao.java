package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.recover.RecoverRecord;

/**
 * 自愈记录dao
 */
public interface RecoverRecordDao {

	/**
	 * 保存自愈记录
	 * @param recoverRecord 自愈记录
	 * @return 是否保存成功
	 * @throws Exception java.lang.Exception
	 */
	boolean saveRecoverRecord(RecoverRecord recoverRecord) throws Exception;

	/**
	 * 删除自愈记录
	 * @param recoverRecordId 自愈记录ID
	 * @return 是否删除成功
	 * @throws Exception java.lang.Exception
	 */
	boolean deleteRecoverRecord(String recoverRecordId) throws Exception;

	/**
	 * 根据自愈记录ID(主键)获取自愈记录
	 * @param recoverRecordId 自愈记录ID
	 * @return 自愈记录
	 * @throws Exception java.lang.Exception
	 */
	RecoverRecord getRecoverRecord(String recoverRecordId) throws Exception;

	/**
	 * 根据规则执行ID获取自愈记录
	 * @param accountId 账户ID
	 * @param healingExecutionId 规则执行ID
	 * @return 自愈记录
	 * @throws Exception java.lang.Exception
	 */
	RecoverRecord getRecoverRecordByHealingId(String accountId, String healingExecutionId)  throws Exception;

}
