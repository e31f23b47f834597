/*
 * Provides two GET endpoints under /v1/artemis/user for looking up users. One lists the user
 * groups for an account and user id taken from request headers. The other runs a paged,
 * name-filtered query over all users of an account with status 1. Both delegate to UserService,
 * wrap the result with HttpResponseUtil.response and turn any exception into
 * HttpResponseUtil.throwException(500, 100001).
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.douc.dto.DubboRpcQueryParam;
import com.ixnodor.douc.dto.DubboRpcQueryParams;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"用户、用户组接口"})
@RequestMapping("/v1/artemis/user")
@RestController
public class UserController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);
    @Autowired
    private UserService userService;

    /**
     * 查询DOUC用户组
     */
    @RequestMapping(value = "/getUserGroupList", method = RequestMethod.GET)
    @ApiOperation("查询用户组")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<List<Map<String, Object>>> getUserGroupList(@ApiParam(name = "accountId", value = "账号id", example = "110", required = true) @RequestHeader String accountId,
                                                                    @ApiParam(name = "userId", value = "userId", example = "2", required = true) @RequestHeader String userId) {
        // Both ids arrive as header strings and are passed to UserService unchanged.
        try {
            List<Map<String, Object>> map = userService.getUserGroupList(accountId, userId);
            return HttpResponseUtil.response(map);
        } catch (Exception ex) {
            // The stack trace goes to standard error and only the message is logged before the
            // generic exception replaces the original.
            ex.printStackTrace();
            log.error("#%&user_error#%&查询DOUC用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * 分页查询DOUC用户
     */
    @RequestMapping(value = "/getUserListByParam", method = RequestMethod.GET)
    @ApiOperation("模糊查询DOUC全部用户")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<JSONObject> getUserListByParam(
            @ApiParam(name = "accountId", value = "账号id", example = "110", required = true) @RequestHeader String accountId,
            @ApiParam(name = "name", value = "姓名", example = "") @RequestParam(required = false) String name,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true) @RequestParam int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) @RequestParam int pageSize
    ) {
        try {
            DubboRpcQueryParams req = new DubboRpcQueryParams();
            // Long.valueOf throws on a non-numeric accountId header; the catch below reports that
            // as the generic error.
            req.setAccountId(Long.valueOf(accountId));
            req.setAllUser(true);
            //添加查询参数
            DubboRpcQueryParam queryParam = new DubboRpcQueryParam();
            // Only a non-empty name is decoded with UrlEncoderUtils.decodeParam; null or empty is
            // set unchanged.
            if (StringUtils.isNotEmpty(name)) {
                name = UrlEncoderUtils.decodeParam(name);
            }
            queryParam.setName(name);
            // The status filter is fixed at 1 for every query.
            queryParam.setStatus(1);
            // Page number and size are forwarded as given, with no range check here.
            queryParam.setCurrentPageNo(currentPage);
            queryParam.setPageSize(pageSize);
            req.setQueryParam(queryParam);

            // The request's user id is filled from the accountId header, as this endpoint reads no
            // userId header.
            req.setUserId(Long.valueOf(accountId));
            JSONObject data = userService.getUserListByParam(req);
            return HttpResponseUtil.response(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("#%&user_error#%&查询DOUC用户, " + ex.getMessage());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

}
