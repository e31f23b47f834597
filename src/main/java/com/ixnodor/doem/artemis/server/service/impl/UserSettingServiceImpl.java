/*
 * Spring service that saves a user's settings record through the DAO and reads back one part of
 * it, the column, search or refresh content, as chosen by the genre string.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.constant.column.UserSettingColumn;
import com.ixnodor.doem.artemis.server.dao.UserSettingDao;
import com.ixnodor.doem.artemis.server.po.UserSetting;
import com.ixnodor.doem.artemis.server.service.UserSettingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSettingServiceImpl implements UserSettingService {

    @Autowired
    UserSettingDao userSettingDao;

    @Override
    public boolean saveUserSetting(UserSetting userSetting) throws Exception {
        return userSettingDao.saveUserSetting(userSetting);
    }

    @Override
    public Object getUserSettingContent(String accountId, String userId, String genre) throws Exception {
        UserSetting userSetting = userSettingDao.getUserSetting(accountId, userId, genre);
        // The genre is matched case-insensitively against the enum constant names, so "Search"
        // returns getSearch(). Any other genre returns an empty string, but only after the DAO
        // lookup has already run.
        if (UserSettingColumn.column.name().equalsIgnoreCase(genre)) {
            return userSetting.getColumn();
        } else if (UserSettingColumn.search.name().equalsIgnoreCase((genre))) {
            return userSetting.getSearch();
        } else if (UserSettingColumn.refresh.name().equalsIgnoreCase((genre))) {
            return userSetting.getRefresh();
        }
        return "";
    }
}
