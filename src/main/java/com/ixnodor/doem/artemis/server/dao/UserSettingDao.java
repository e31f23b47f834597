package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.UserSetting;

/**
 * 用户设置dao
 */
public interface UserSettingDao {

	/**
	 * 保存用户设置
	 * @param userSetting 用户设置
	 * @return 是否保存成功
	 * @throws Exception java.lang.Exception
	 */
	boolean saveUserSetting(UserSetting userSetting) throws Exception;

	/**
	 * 根据用户id获取用户设置
	 * @param accountId 账户id
	 * @param userId 用户id
	 * @param settings 用户设置
	 * @return 用户设置
	 * @throws Exception java.lang.Exception
	 */
	UserSetting getUserSetting(String accountId, String userId, String settings) throws Exception;
}
