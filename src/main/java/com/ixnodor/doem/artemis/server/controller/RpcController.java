/*
 * Exposes GET endpoints under /v1/artemis/rpc that pass a tenant's request on to remote Dubbo
 * services for CMDB configuration items, users and user groups, or to the local AssignRuleService
 * and UserService. Each handler reads the tenant id from a request header, and on most user
 * endpoints a caller user id as well. It then builds the request object the remote facade expects
 * and returns the answer unchanged, parsed from its JSON data string, or filtered into User
 * objects. The handlers share no state beyond the injected clients, and every one turns any
 * exception into the same 500 error through HttpResponseUtil.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.UpRelationCiRequestVo;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.douc.dto.DubboAccountIdReq;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboRpcQueryParam;
import com.ixnodor.douc.dto.DubboRpcQueryParams;
import com.ixnodor.douc.dto.DubboUser;
import com.ixnodor.douc.dto.DubboUserAliasReq;
import com.ixnodor.douc.facade.UserGroupV2DubboFacade;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import com.google.common.collect.Lists;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "RPC-测试接口")
@RequestMapping("/v1/artemis/rpc")
@RestController
public class RpcController {

    private static final Logger log = LoggerFactory.getLogger(RpcController.class);

    /**
     * Remote CMDB client. With check = false, the application starts even when no provider is
     * available, so a missing provider shows up only when a handler calls it and falls into that
     * handler's 500 path. Version and group are resolved from configuration properties.
     */
    @DubboReference(id = "ciRpcService", interfaceClass = CiRpcService.class, check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
    private CiRpcService ciRpcService;

    @Autowired
    private AssignRuleService assignRuleService;

    /**
     * Remote user facade, resolved with its own version and group properties and shared by the
     * alias, id, group and fuzzy-search handlers.
     */
    @DubboReference(id = "userV2DubboFacade", interfaceClass = UserV2DubboFacade.class, check = false, version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
    private UserV2DubboFacade userV2DubboFacade;

    /**
     * Remote user-group facade, used here only by getUserGroupList.
     */
    @DubboReference(id = "userGroupV2DubboFacade", interfaceClass = UserGroupV2DubboFacade.class, check = false, version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
    private UserGroupV2DubboFacade userGroupV2DubboFacade;

    @Autowired
    private UserService userService;

    @RequestMapping(value = "/getUpRelationCi", method = RequestMethod.GET)
    @ApiOperation("根据ciId获取负责人")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    public ResponseMessage getUpRelationCi(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "ciId", value = "ciId", example = "", required = true)
            @RequestParam String ciId
    ) {
        try {
            // Asks for the upstream relations of exactly one CI: the id list holds just ciId, and
            // the model and filter lists are sent empty rather than null.
            UpRelationCiRequestVo upRelationCiRequestVo = new UpRelationCiRequestVo();
            upRelationCiRequestVo.setCiIds(Lists.newArrayList(ciId));
            upRelationCiRequestVo.setModelIds(Lists.newArrayList());
            upRelationCiRequestVo.setFilterStr(Lists.newArrayList());

            // The second argument is passed as null, and the remote ResponseMessage goes back to
            // the caller as received.
            return ciRpcService.getUpRelationCi(accountId, null, upRelationCiRequestVo);
        } catch (Exception ex) {
            log.error("根据ciId获取负责人产生异常：{}" + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @RequestMapping(value = "/getCiDetail", method = RequestMethod.GET)
    @ApiOperation("根据ciId获取负责人")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    public ResponseMessage getCiDetail(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "ciId", value = "ciId", example = "", required = true)
            @RequestParam String ciId
    ) {
        try {
            // The fixed second argument and the null third argument are passed through as they
            // stand, and the remote response is returned without change.
            return ciRpcService.getCiDetail(accountId, "2", null, ciId);
        } catch (Exception ex) {
            log.error("根据ciId获取负责人产生异常：{}" + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @RequestMapping(value = "/getCmdbOperator", method = RequestMethod.GET)
    @ApiOperation("根据ciId获取负责人")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    @ResponseBody
    public Set<User> getCmdbOperator(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "ciId", value = "ciId", example = "", required = true)
            @RequestParam String ciId
    ) {
        try {
            // Hands the whole lookup to AssignRuleService. Unlike the two CI handlers above, this
            // one logs the full stack trace before raising the 500 error.
            return assignRuleService.getCMDBOperator(ciId, accountId);
        } catch (Exception ex) {
            log.error("根据ciId获取负责人产生异常：{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/getUsersByAliasList")
    @ResponseBody
    public Object test(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId,

            @ApiParam(name = "useralias", value = "useralias", example = "", required = true)
            @RequestParam List<String> useralias
    ) {
        try {
            DubboUserAliasReq req = new DubboUserAliasReq();
            // accountId and userId arrive as header strings. A non-numeric value makes
            // Long.valueOf throw NumberFormatException, which the catch below turns into the 500
            // error.
            req.setAccountId(Long.valueOf(accountId));
            req.setUseralias(useralias);
            req.setUserId(Long.valueOf(userId));
            DubboCommonResp<String> usersByAliasList = userV2DubboFacade
                    .getUsersByAliasList(req);

            HashSet<User> userset = new HashSet<>();
            // A null data string yields an empty set rather than an error.
            if (usersByAliasList.getData() != null) {
                String userJsonData = usersByAliasList.getData();
                // The data field holds a JSON array of user objects, which fastjson parses into
                // User instances.
                List<User> userList = JSONArray.parseArray(userJsonData, User.class);

                if (CollectionUtils.isNotEmpty(userList)) {
                    for (User user : userList) {
                        // Only users whose status equals "1", ignoring case, are kept. Each kept
                        // user gets id copied from userId and wechat copied from
                        // weixinworkAccount, so callers can read those fields directly. Duplicates
                        // collapse only as far as User's equals and hashCode allow.
                        if ("1".equalsIgnoreCase(user.getStatus())) {
                            user.setId(user.getUserId());
                            user.setWechat(user.getWeixinworkAccount());
                            userset.add(user);
                        }
                    }
                }
            }

            // The set is empty when no alias matched or when no matched user has status "1".
            return userset;
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("查询DOUC用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/getUserListByIds")
    @ResponseBody
    public Object getUserListByIds(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId,

            @ApiParam(name = "userIds", value = "用户IDs", example = "", required = true)
            @RequestParam List<Long> userIds
    ) {
        try {
            DubboIdsReq req = new DubboIdsReq();
            req.setAccountId(Long.valueOf(accountId));
            req.setIds(userIds);
            req.setUserId(Long.valueOf(userId));
            DubboCommonResp<String> userListByIds = userV2DubboFacade
                    .getUserListByIds(req);
            // Returns the whole DubboCommonResp wrapper, with its data still a JSON string rather
            // than parsed users.
            return userListByIds;
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("查询DOUC用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/getUsersByGroupId")
    @ResponseBody
    public Object getUsersByGroupId(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId,

            @ApiParam(name = "groupId", value = "用户组IDs", example = "", required = true)
            @RequestParam String groupId
    ) {
        try {
            DubboRpcQueryParam dubboRpcQueryParam = new DubboRpcQueryParam();
            dubboRpcQueryParam.setAccountId(Long.valueOf(accountId));
            dubboRpcQueryParam.setUserId(Long.valueOf(userId));
            dubboRpcQueryParam.setGroupId(Long.valueOf(groupId));

            // Requests only page 1 with 10 entries per page; no further pages are fetched here.
            dubboRpcQueryParam.setCurrentPageNo(1);
            dubboRpcQueryParam.setPageSize(10);
            DubboCommonResp<String> usersByGroupId = userV2DubboFacade
                    .getUsersByGroupId(dubboRpcQueryParam);

            String data = usersByGroupId.getData();
            // The data string is parsed into a JSONObject and returned in that form, so the caller
            // sees the remote page structure as JSON.
            JSONObject jsonObject = JSONObject.parseObject(data);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("查询用户组用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/getUserListByParam")
    @ResponseBody
    public Object getUserListByParam(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId,

            @ApiParam(name = "param", value = "模糊参数", example = "", required = true)
            @RequestParam Map<String, Object> param
    ) {
        try {

            DubboRpcQueryParams dubboRpcQueryParams = new DubboRpcQueryParams();
            dubboRpcQueryParams.setAccountId(Long.valueOf(accountId));
            DubboRpcQueryParam dubboRpcQueryParam = new DubboRpcQueryParam();

            // Of the query map, only the name key is read. When name is absent, the name filter
            // stays unset.
            Object name = param.get("name");
            if (Objects.nonNull(name)) {
                dubboRpcQueryParam.setName(String.valueOf(name));
            }
            dubboRpcQueryParams.setQueryParam(dubboRpcQueryParam);
            dubboRpcQueryParams.setUserId(Long.valueOf(userId));

            // Requests page 1 with 5 entries per page.
            dubboRpcQueryParam.setCurrentPageNo(1);
            dubboRpcQueryParam.setPageSize(5);
            DubboCommonResp<String> userListByParam = userV2DubboFacade
                    .getUserListByParam(dubboRpcQueryParams);

            String data = userListByParam.getData();
            JSONObject jsonObject = JSONObject.parseObject(data);
            // Returns the response wrapper, whose data is still an unparsed JSON string.
            return userListByParam;
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("查询用户组用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/getUserGroupList")
    @ResponseBody
    public Object getUserGroupList(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId
    ) {
        try {

            log.info("UserGroupList start accountId:{}", accountId);
            DubboAccountIdReq dubboAccountIdReq = new DubboAccountIdReq();
            dubboAccountIdReq.setAccountId(Long.valueOf(accountId));
            dubboAccountIdReq.setUserId(Long.valueOf(userId));
            // Lists the account's user groups through the group facade, passing the caller's
            // userId, and returns the wrapper as received.
            DubboCommonResp<String> userGroupList = userGroupV2DubboFacade
                    .getUserGroupList(dubboAccountIdReq);
            String data = userGroupList.getData();
            JSONObject.parseArray(data);
            return userGroupList;
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("查询DOUC用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/doGetUser")
    @ResponseBody
    public Object doGetUser(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId,

            @ApiParam(name = "id", value = "用户id", example = "1", required = true)
            @RequestParam String id
    ) {
        try {
            // Looks the user up through UserService with the tenant id and the requested id. On
            // failure the stack trace is printed and the 500 error is raised, with no error log
            // entry.
            User user = userService.doGetUser(accountId, id);
            return user;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/doGetUsers")
    @ResponseBody
    public Object doGetUsers(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "userId", value = "用户组id", example = "4", required = true)
            @RequestHeader String userId,

            @ApiParam(name = "ids", value = "用户id集合", example = "1", required = true)
            @RequestParam Set<String> ids
    ) {
        try {
            // Spring binds repeated or comma-separated ids parameters into a Set, so a repeated id
            // is passed on only once.
            List<User> users = userService.doGetUsers(accountId, ids);
            return users;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @RequestMapping(value = "/doGetUserIdListByGroupId", method = RequestMethod.GET)
    @ApiOperation("doGetUserIdListByGroupId")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    @ResponseBody
    public Object doGetUserIdListByGroupId(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "groupId", value = "用户组ID", example = "4", required = true)
            @RequestParam String groupId
    ) {
        try {
            // Returns the DubboUser list that UserService produces for the group, unchanged.
            List<DubboUser> dubboUsers = userService.doGetUserIdListByGroupId(accountId, groupId);
            return dubboUsers;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }
}
