/*
 * Declares lookups of users, user groups and departments, each scoped by a caller's user ID; some
 * lookups come in both blocking and RxJava Single forms.
 */
package com.ixnodor.doem.artemis.server.service;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.po.DepartmentVO;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.vo.UserVO;
import com.ixnodor.douc.dto.DubboRpcQueryParams;
import com.ixnodor.douc.dto.DubboUser;

import io.reactivex.Single;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UserService {

  User doGetUser(String userId, String username);

  /**
   * Overloaded by doGetUsers(Map), which takes a query map and returns a Page instead of a plain
   * list.
   */
  List<User> doGetUsers(String userId, Set<String> username);

  /**
   * Returns DubboUser entries from the RPC user library rather than this server's own User type.
   */
  List<DubboUser> doGetUserIdListByGroupId(String userId, String groupId);

  List<Map<String, Object>> getUserGroupList(String userId, String groupId);

  /**
   * Single counterpart of doGetOrganization, delivering the department list through RxJava.
   */
  Single<List<DepartmentVO>> rxDoGetOrganization(String userId, String name);

  /**
   * rxDoGetUser
   *
   * @param userId userId
   * @param username username
   * @return Single<User>
   */
  Single<User> rxDoGetUser(String userId, String username);

  /**
   * rxDoGetUsers
   *
   * @param userId userId
   * @param usernames usernames
   * @return Single<List < User>>
   */
  Single<List<User>> rxDoGetUsers(String userId, Set<String> usernames);

  public List<DepartmentVO> doGetOrganization(String userId, String name);


  List<UserVO> doGetUsersByGroupIdAndName(
      String userId, String groupId, String name, String groupAcceptToUser);

  /**
   * doGetUsers
   *
   * @param query query
   * @return Page<User>
   */
  Page<User> doGetUsers(Map<String, Object> query);

  /**
   * Returns the raw result as a fastjson JSONObject rather than typed users.
   */
  JSONObject getUserListByParam(DubboRpcQueryParams rpcQueryParams);
}
