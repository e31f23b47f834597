/*
 * Declares Single-returning counterparts of the SSO client lookups: one user, an account's users,
 * users by id, and departments. getUserByIds first joins the ids with commas.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.po.DbUser;
import com.ixnodor.doem.artemis.server.po.Department;
import com.ixnodor.doem.artemis.server.vo.UserVO;

import io.reactivex.Single;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSSOService {

    private static final Logger log = LoggerFactory.getLogger(UserSSOService.class);


    public Single<DbUser> getUser(String accountId, String userId) {
        return null;
    }

    Single<List<UserVO>> getUsers(String accountId) {
        return null;
    }

    /**
     * For null or empty input, ids stays an empty string; otherwise ["7","9"] gives "7,9".
     */
    Single<List<DbUser>> getUserByIds(String accountId, List<String> userIds) {
        String ids = "";
        if (userIds != null && userIds.size() > 0) {
            ids = StringUtils.join(userIds, ",");
        }
        return null;
    }

    Single<List<Department>> getDepartments(String accountId) {
        return null;
    }

    public static void main(String[] args) {
        UserSSOService userService = new UserSSOService();
    }
}
