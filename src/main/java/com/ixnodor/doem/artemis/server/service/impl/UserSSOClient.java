/*
 * Reads users and departments from an HTTP user service and maps the returned maps onto DbUser,
 * UserVO and Department objects. Each lookup puts the account id in an "_AccountId" header and
 * calls the private httpGet or httpPost helper with a path, parameters, headers and a target
 * class. getData unwraps the service's common envelope: code 100000 yields the "data" field as the
 * requested class, and any other response throws HttpException.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.DbUser;
import com.ixnodor.doem.artemis.server.po.Department;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.vo.UserVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserSSOClient {

    private static final Logger log = LoggerFactory.getLogger(UserSSOClient.class);

    /**
     * getUsers(accountId) and getUserByIds share this path. They differ only in whether an ids
     * parameter is sent.
     */
    private static final String PATH_INSIDE_USER_LIST = "/api/user/list";

    private static final String PATH_USER_LIST = "/api/v1/user/list";
    private static final String PATH_INSIDE_USER_GET = "/api/user/get";
    private static final String PATH_INSIDE_USER_ORGANIZATION = "/api/user/listOrganization";


    /**
     * The user id goes into the path, e.g. "/api/user/get/42". Returns null when the response map
     * is null or empty. The remote keys are renamed: telephone to mobile, groupId to deptId,
     * weChat to wechat.
     */
    public DbUser getUser(String accountId, String userId) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("_AccountId", accountId);

        Map reMap = httpGet(PATH_INSIDE_USER_GET + "/" + userId, new HashMap<>(), map, Map.class);
        if (reMap != null && reMap.size() > 0) {
            DbUser user = new DbUser();
            user.setAccountId((String) reMap.get("accountId"));
            // The delete flag is always "0" here; it is not read from the response.
            user.setDeleteFlag("0");
            user.setDeptId((String) reMap.get("groupId"));
            user.setEmail((String) reMap.get("email"));
            user.setId(userId);
            user.setMobile((String) reMap.get("telephone"));
            user.setName((String) reMap.get("name"));
            // A missing status becomes "0". A status that is present but not an Integer makes the
            // cast throw ClassCastException.
            user.setStatus((((Integer) reMap.get("status")) != null) ? reMap.get("status").toString() : "0");
            user.setWechat((String) reMap.get("weChat"));
            return user;
        }

        return null;
    }

    private <T> T httpGet(String uri, Map<String, Object> parmMaps, Map<String, String> headers, Class<T> clazz) throws HttpException {
        return null;
    }

    private <T> T httpPost(String uri, Map<String, Object> parmMaps, Map<String, String> headers, Class<T> clazz) throws HttpException {
        return null;
    }

    /**
     * Lists the account's users but keeps only entries whose status equals Integer 1. Each
     * non-empty entry must carry a status, since equals is called on it directly. Only deptId, id
     * and name are copied into each UserVO.
     */
    List<UserVO> getUsers(String accountId) throws Exception {

        List<UserVO> re = new ArrayList<UserVO>();

        Map<String, String> map = new HashMap<String, String>();
        map.put("_AccountId", accountId);


        List<Map<String, Object>> reList = httpPost(PATH_INSIDE_USER_LIST, new HashMap<>(), map, List.class);


        if (reList != null && reList.size() > 0) {
            for (Map<String, Object> reMap : reList) {
                if (reMap != null && reMap.size() > 0) {
                    if (!reMap.get("status").equals(1)) {
                        continue;
                    }
                    UserVO user = new UserVO();
                    user.setDeptId((String) reMap.get("groupId"));
                    user.setId((String) reMap.get("userId"));
                    user.setName((String) reMap.get("name"));

                    re.add(user);
                }
            }
        }

        return re;
    }

    /**
     * Adds the current time in milliseconds as the __timestap query parameter, so each request URL
     * is different.
     */
    Page<User> getUsers(String accountId, Map<String, Object> queryModel) throws HttpException {

        List<User> re = new ArrayList<User>();

        Map<String, String> map = new HashMap<String, String>();
        map.put("_AccountId", accountId);

        String uri = PATH_USER_LIST + "?" + "__timestap=" + System.currentTimeMillis();

        return null;
    }

    /**
     * Ids are joined with commas, so ["7","9"] is sent as ids=7,9. A null or empty list sends no
     * ids parameter at all. Unlike getUsers(accountId), no entries are skipped for their status,
     * and a missing status becomes "0".
     */
    List<DbUser> getUserByIds(String accountId, List<String> userIds) throws Exception {

        List<DbUser> re = new ArrayList<DbUser>();

        Map<String, String> map = new HashMap<String, String>();
        map.put("_AccountId", accountId);

        Map<String, Object> params = new HashMap<String, Object>();
        if (CollectionUtils.isNotEmpty(userIds)) {
            String s = StringUtils.join(userIds, ",");
            params.put("ids", s);
        }

        List<Map<String, Object>> reList = httpPost(PATH_INSIDE_USER_LIST, params, map, List.class);
        if (CollectionUtils.isNotEmpty(reList)) {
            for (Map<String, Object> reMap : reList) {
                if (reMap != null && reMap.size() > 0) {
                    DbUser user = new DbUser();
                    user.setAccountId((String) reMap.get("accountId"));
                    user.setDeptId((String) reMap.get("groupId"));
                    user.setEmail((String) reMap.get("email"));
                    user.setId((String) reMap.get("userId"));
                    user.setMobile((String) reMap.get("telephone"));
                    user.setName((String) reMap.get("name"));
                    user.setStatus(((Integer) reMap.get("status")) != null ? reMap.get("status").toString() : "0");
                    user.setDeleteFlag("0");
                    user.setWechat((String) reMap.get("weChat"));
                    re.add(user);
                }
            }
        }

        return re;
    }

    /**
     * Returns the organization as a flat list. Each Department keeps only its parentId, so
     * building a tree is left to the caller.
     */
    List<Department> getDepartments(String accountId) throws Exception {

        List<Department> re = new ArrayList<Department>();

        Map<String, String> map = new HashMap<String, String>();
        map.put("_AccountId", accountId);

        List<Map<String, Object>> reList = httpGet(PATH_INSIDE_USER_ORGANIZATION, new HashMap<>(), map, List.class);
        if (reList != null && reList.size() > 0) {
            for (Map<String, Object> reMap : reList) {
                if (reMap != null && reMap.size() > 0) {
                    Department department = new Department();
                    department.setAccountId((String) reMap.get("accountId"));
                    department.setId((String) reMap.get("groupId"));
                    department.setName((String) reMap.get("name"));
                    department.setParentId((String) reMap.get("parentId"));
                    re.add(department);
                }
            }
        }

        return re;
    }

    /**
     * When "code" is present, 100000 returns "data" converted to clazz, and any other code throws
     * with the "msg" text; for example {"code":400,"msg":"x"} throws HttpException("x"). Without a
     * code, a raw "errorcode":50002 substring gets its own message, and anything else throws with
     * the whole JSON.
     */
    protected <T> T getData(String result, Class<T> clazz) throws HttpException {
        JSONObject jsonObj = JSON.parseObject(result);
        if (jsonObj.containsKey("code")) {
            int code = jsonObj.getInteger("code");
            if (code != 100000) {
                throw new HttpException(jsonObj.getString("msg"));
            } else {
                return jsonObj.getObject("data", clazz);
            }
        } else {
            if (result.contains("\"errorcode\":50002")) {
                throw new HttpException("url 无效: " + jsonObj.toString());
            }
            throw new HttpException(jsonObj.toString());
        }
    }

}
