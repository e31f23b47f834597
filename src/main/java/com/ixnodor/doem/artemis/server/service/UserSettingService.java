/*
 * Declares saving a user setting and reading back a setting's content by incident, type and name.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.UserSetting;

public interface UserSettingService {

  boolean saveUserSetting(UserSetting userSetting) throws Exception;

  Object getUserSettingContent(String incidentId, String type, String name) throws Exception;
}
