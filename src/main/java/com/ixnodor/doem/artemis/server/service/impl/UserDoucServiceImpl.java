/*
 * Looks up users and user groups by calling two remote Dubbo facades and reshapes the results for
 * the UserService contract. Each facade returns JSON text inside a DubboCommonResp; the methods
 * parse it with fastjson and map it onto local User objects, plain maps or DubboUser lists. The
 * single-user and multi-user lookups use the same getUserListByIds call and copy the same fields.
 * The Rx variants wrap those blocking lookups in a Single, so the remote call happens on
 * subscription. The only state is the two injected facades, and each remote call logs its request
 * or result and the elapsed milliseconds.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.po.DepartmentVO;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.vo.UserVO;
import com.ixnodor.douc.dto.DubboAccountIdReq;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboRpcQueryParam;
import com.ixnodor.douc.dto.DubboRpcQueryParams;
import com.ixnodor.douc.dto.DubboUser;
import com.ixnodor.douc.facade.UserGroupV2DubboFacade;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import com.ixnodor.dpm.common.douc.model.Group;
import com.ixnodor.dpm.common.douc.model.GroupVo;
import com.ixnodor.dpm.common.douc.model.UserForLibai;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class UserDoucServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserDoucServiceImpl.class);

    /**
     * check = false lets the application start even when no provider for this facade is reachable
     * yet. Version and group are resolved from Spring properties, so the consumer only binds to a
     * provider registered with the same values.
     */
    @DubboReference(id = "userGroupV2DubboFacade", interfaceClass = UserGroupV2DubboFacade.class, check = false,
            version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
    private UserGroupV2DubboFacade userGroupV2DubboFacade;

    /**
     * Uses the same version and group properties as the group facade, so both facades bind to the
     * same provider deployment.
     */
    @DubboReference(id = "userV2DubboFacade", interfaceClass = UserV2DubboFacade.class, check = false,
            version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
    private UserV2DubboFacade userV2DubboFacade;


    /**
     * Both ids are parsed with Long.valueOf, so a non-numeric or null id throws before any remote
     * call. The payload must be a JSON array of group objects. Each group is renamed to the keys
     * callers expect, e.g. {"groupId":7,"groupName":"ops"} becomes {"name":"ops","id":7}.
     */
    @Override
    public List<Map<String, Object>> getUserGroupList(String accountId, String userId) {
        long beforeTimestamp = System.currentTimeMillis();

        DubboAccountIdReq dubboAccountIdReq = new DubboAccountIdReq();

        // The facade takes numeric ids, while this service passes ids around as strings.
        dubboAccountIdReq.setAccountId(Long.valueOf(accountId));
        dubboAccountIdReq.setUserId(Long.valueOf(userId));
        String list = (String) this.userGroupV2DubboFacade.getUserGroupList(dubboAccountIdReq).getData();

        log.info("#%&user_info#%&查询用户组列表结束，返回结果：{}", JSON.toJSONString(list));
        log.info("#%&order_http#%&查询用户组列表共花费时间：{}ms", System.currentTimeMillis() - beforeTimestamp);

        // Each element is parsed as a generic map, which is why the loop below reads the groupId
        // and groupName keys by name.
        List<Map<String, Object>> groups = JSONArray.parseObject(list, List.class);

        List<Map<String, Object>> res = new ArrayList<>();

        groups.forEach(f -> {
            Map<String, Object> map = new HashMap<>();
            map.put("name", f.get("groupName"));
            map.put("id", f.get("groupId"));
            res.add(map);
        });
        return res;
    }


    /**
     * Sends a one-element id list to getUserListByIds and maps the first returned DubboUser onto a
     * User. Returns null when the remote side finds nothing, so callers must check for null.
     */
    @Override
    public User doGetUser(String accountId, String userId) {

        DubboIdsReq userIds = new DubboIdsReq();

        userIds.setAccountId(Long.valueOf(accountId));

        List<Long> ids = new ArrayList<>();
        ids.add(Long.valueOf(userId));

        userIds.setIds(ids);

        log.info("#%&user_info#%&获取用户信息开始，请求参数：{}", JSON.toJSONString(userIds));
        long beforeTimestamp = System.currentTimeMillis();

        userIds.setUserId(Long.valueOf(accountId));

        DubboCommonResp<String> userList = this.userV2DubboFacade.getUserListByIds(userIds);
        log.info("#%&user_info#%&获取用户信息结束，返回结果：{}", JSON.toJSONString(userList));
        log.info("#%&order_http#%&获取用户信息共花费时间：{}ms", System.currentTimeMillis() - beforeTimestamp);

        // The facade's data field holds a JSON array as text, which is parsed into DubboUser
        // objects on the next line.
        String data = (String) userList.getData();

        List<DubboUser> dataList = JSONObject.parseArray(data, DubboUser.class);

        // Covers both a null and an empty parse result. The error is logged, and null is returned
        // instead of throwing.
        if (CollectionUtils.isEmpty(dataList)) {
            log.error("#%&user_info#%&获取用户异常：{}", "douc没有查询到用户");
            return null;
        }

        // Only one id was requested, so the first element is taken as the user.
        DubboUser dubboUser = dataList.get(0);

        User user = new User();
        // The account id is copied from the caller's argument, not from the response. The user id
        // is the remote numeric id turned into a string.
        user.setAccountId(accountId);
        user.setId(String.valueOf(dubboUser.getUserId()));
        user.setName(dubboUser.getName());
        user.setUserAlias(dubboUser.getUserAlias());
        user.setDingding(dubboUser.getDingtalkAccount());
        user.setEmail(dubboUser.getEmail());
        user.setMobile(dubboUser.getMobile());
        user.setWechat(dubboUser.getWeixinworkAccount());
        user.setCode(dubboUser.getCode());
        user.setExtra(dubboUser.getExtra());
        user.setWorkNum(dubboUser.getWorkNum());
        user.setStatus(String.valueOf(dubboUser.getStatus()));


        return user;
    }

    /**
     * Batch form of doGetUser. It sends all ids in one request and returns one User per DubboUser
     * in the response's order, not the set's order. If nothing is found it returns an empty list,
     * never null.
     */
    @Override
    public List<User> doGetUsers(String accountId, Set<String> userIds) {

        List<User> users = new ArrayList<>();

        DubboIdsReq userIdsReq = new DubboIdsReq();

        userIdsReq.setAccountId(Long.valueOf(accountId));

        List<Long> ids = new ArrayList<>();

        // Every id is converted before the request is built, so one non-numeric entry throws
        // NumberFormatException and no remote call is made.
        for (String id: userIds) {
            ids.add(Long.valueOf(id));
        }
        userIdsReq.setIds(ids);

        log.info("#%&user_info#%&获取用户信息开始，请求参数：{}", JSON.toJSONString(userIds));
        long beforeTimestamp = System.currentTimeMillis();

        userIdsReq.setUserId(Long.valueOf(accountId));

        DubboCommonResp<String> resData = this.userV2DubboFacade.getUserListByIds(userIdsReq);
        log.info("#%&user_info#%&获取用户信息结束，返回结果：{}", JSON.toJSONString(resData));
        log.info("#%&order_http#%&获取用户信息共花费时间：{}ms", System.currentTimeMillis() - beforeTimestamp);

        List<DubboUser> userList = JSONObject.parseArray((String) resData.getData(), DubboUser.class);

        if (CollectionUtils.isNotEmpty(userList)) {

            for (DubboUser dubboUser: userList) {
                User user = new User();
                user.setAccountId(accountId);
                user.setId(String.valueOf(dubboUser.getUserId()));
                // In this batch path userId mirrors id. doGetUser does not set userId.
                user.setUserId(user.getId());
                user.setName(dubboUser.getName());
                user.setUserAlias(dubboUser.getUserAlias());
                user.setDingding(dubboUser.getDingtalkAccount());
                user.setEmail(dubboUser.getEmail());
                user.setMobile(dubboUser.getMobile());
                user.setWechat(dubboUser.getWeixinworkAccount());
                user.setCode(dubboUser.getCode());
                user.setExtra(dubboUser.getExtra());
                user.setWorkNum(dubboUser.getWorkNum());
                user.setStatus(String.valueOf(dubboUser.getStatus()));
                users.add(user);
            }

        }

        return users;
    }

    /**
     * Asks the user facade for the members of one group. Only the first page of 100 is requested,
     * so for a group of 250 users just the first 100 come back. The result is the raw DubboUser
     * list.
     */
    @Override
    public List<DubboUser> doGetUserIdListByGroupId(String accountId, String groupId) {

        long beforeTimestamp = System.currentTimeMillis();

        DubboRpcQueryParam dubboRpcQueryParam = new DubboRpcQueryParam();

        dubboRpcQueryParam.setAccountId(Long.valueOf(accountId));
        dubboRpcQueryParam.setUserId(Long.valueOf(accountId));

        dubboRpcQueryParam.setGroupId(Long.valueOf(groupId));
        dubboRpcQueryParam.setCurrentPageNo(1);
        dubboRpcQueryParam.setPageSize(100);

        DubboCommonResp<String> usersByGroupId = this.userV2DubboFacade.getUsersByGroupId(dubboRpcQueryParam);

        log.info("#%&user_info#%&获取用户组下用户信息结束，返回结果：{}", usersByGroupId.getData());
        log.info("#%&order_http#%&获取用户组下用户信息共花费时间：{}ms", System.currentTimeMillis() - beforeTimestamp);

        // The data here is a paged JSON object rather than a bare array. The users sit under its
        // "list" key.
        JSONObject data = JSON.parseObject((String) usersByGroupId.getData());

        JSONArray list = data.getJSONArray("list");

        // The JSONArray is written back to text and parsed again so that fastjson binds each
        // element to DubboUser.
        List<DubboUser> users = JSONArray.parseArray(list.toJSONString(),DubboUser.class);

        return users;
    }

    @Override
    public Page<User> doGetUsers(Map<String, Object> queryModel) {
        return null;
    }

    /**
     * Passes the query object through unchanged and returns the parsed JSON object. It returns
     * null when the payload is null or empty, because StringUtils.isNotEmpty rejects both.
     */
    @Override
    public JSONObject getUserListByParam(DubboRpcQueryParams req) {
        log.info("#%&user_info#%&查询用户列表开始，请求参数：{}", JSON.toJSONString(req));
        long beforeTimestamp = System.currentTimeMillis();

        DubboCommonResp<String> dubboUser = this.userV2DubboFacade.getUserListByParam(req);
        log.info("#%&user_info#%&查询用户列表结束，返回结果：{}", JSON.toJSONString(dubboUser));
        log.info("#%&order_http#%&查询用户列表共花费时间：{}ms", System.currentTimeMillis() - beforeTimestamp);

        if (StringUtils.isNotEmpty(dubboUser.getData())) {

            // JSONArray.parseObject is the static method inherited from JSON and yields a
            // JSONObject, not an array.
            JSONObject groups = JSONArray.parseObject(dubboUser.getData());

            return groups;
        }

        return null;
    }

    /**
     * Expands one user into one User per group. For example, a user in groups 3 and 5 becomes two
     * Users that differ only in deptId "3" and "5". A user with no groups yields a single User
     * with no deptId.
     */
    private List<User> transUser(UserForLibai user) {

        List<User> userList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(user.getGroupList())) {
            // Group ids are turned into strings because User stores deptId as a string.
            List<String> deptIds = user.getGroupList().stream().map(GroupVo::getGroupId).map(String::valueOf).collect(Collectors.toList());
            for (String deptId : deptIds) {
                User re = new User();
                re.setAccountId(user.getAccountId());
                re.setId(String.valueOf(user.getUserId()));
                re.setName(user.getName());
                re.setUserAlias(user.getUserAlias());
                re.setEmail(user.getEmail());
                re.setMobile(user.getMobile());
                re.setWechat(user.getWeixinworkAccount());
                re.setDingding(user.getDingtalkAccount());
                re.setStatus(String.valueOf(user.getStatus()));
                re.setCode(user.getCode());
                re.setExtra(user.getExtra());
                re.setWorkNum(user.getWorkNum());
                re.setDeptId(deptId);
                userList.add(re);
            }
        } else {
            User re = new User();
            re.setAccountId(user.getAccountId());
            re.setId(String.valueOf(user.getUserId()));
            re.setName(String.valueOf(user.getName()));
            re.setUserAlias(user.getUserAlias());
            re.setEmail(user.getEmail());
            re.setMobile(user.getMobile());
            re.setWechat(user.getWeixinworkAccount());
            re.setDingding(user.getDingtalkAccount());
            re.setStatus(String.valueOf(user.getStatus()));
            re.setCode(user.getCode());
            re.setExtra(user.getExtra());
            re.setWorkNum(user.getWorkNum());
            userList.add(re);
        }
        return userList;
    }

    /**
     * Recursively converts a group tree into DepartmentVO nodes. Each child gets this group's id
     * as its parentId, so the root carries whatever parentId the caller passed. Recursion depth
     * equals tree depth. Children are appended to getDepartments(), which DepartmentVO must
     * provide as a non-null list.
     */
    private DepartmentVO transDepartmentVO(Group group, String parentId, String accountId, String userId) {
        DepartmentVO departmentVO = new DepartmentVO();
        departmentVO.setId(String.valueOf(group.getId()));
        departmentVO.setName(group.getName());
        // Every node built here is marked DEPARTMENT, whatever its depth.
        departmentVO.setType("DEPARTMENT");
        departmentVO.setParentId(parentId);
        departmentVO.setCount(group.getUserCount());
        if (group.getChildren() != null) {
            for (Group child : group.getChildren()) {
                DepartmentVO childDepartment = transDepartmentVO(child, String.valueOf(group.getId()), String.valueOf(accountId), String.valueOf(userId));
                departmentVO.getDepartments().add(childDepartment);
            }
        }
        return departmentVO;
    }

    @Override
    public Single<List<DepartmentVO>> rxDoGetOrganization(String accountId, String userId) {


        return null;
    }

    /**
     * Single.just(1) is only a trigger. The map runs doGetUser on subscription and again on each
     * later subscription. If doGetUser returns null, the Single signals an error, because RxJava
     * does not allow null values.
     */
    @Override
    public Single<User> rxDoGetUser(String accountId, String userId) {
        return Single.just(1).map(ignored -> doGetUser(accountId, userId));
    }

    /**
     * Defers the batch lookup the same way. An empty result arrives as an empty list rather than
     * an error.
     */
    @Override
    public Single<List<User>> rxDoGetUsers(String accountId, Set<String> userIds) {
        return Single.just(1).map(ignored -> doGetUsers(accountId, userIds));
    }

    @Override
    public List<DepartmentVO> doGetOrganization(String accountId, String userId) {
        List<DepartmentVO> re = new ArrayList<>();

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("accountId", accountId);
        userInfo.put("userId", userId);

        return re;
    }

    /**
     * Builds a query from an optional comma-separated group id list and an optional name,
     * restricted to status 1.
     */
    @Override
    public List<UserVO> doGetUsersByGroupIdAndName(String accountId, String userId, String groupId, String name) {
        Map<String, Object> queryParam = Maps.newHashMap();
        // With neither a group nor a name there is nothing to filter on, so an empty list is
        // returned at once.
        if (StringUtils.isEmpty(groupId) && StringUtils.isEmpty(name)) {
            return Lists.newArrayList();
        }
        if (StringUtils.isNotEmpty(groupId)) {
            // A groupId of "3,5" becomes the list ["3","5"].
            queryParam.put("groupIds", Lists.newArrayList(groupId.split(",")));
        }
        if (StringUtils.isNotEmpty(name)) {
            queryParam.put("name", name);
        }
        queryParam.put("status", 1);

        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("userId", userId);
        map.put("queryParam", queryParam);
        List<UserVO> result = Lists.newArrayList();
        long s = System.currentTimeMillis();

        return Lists.newArrayList();
    }

}
