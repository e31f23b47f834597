/*
 * Exposes two REST endpoints under /v1/artemis/userSetting that save and read per-user custom
 * settings through UserSettingService. Both take the tenant and user ids from request headers,
 * reject an empty tenant id with a 400 HttpException, and otherwise delegate to the service.
 * Errors pass through the same two catch blocks. An HttpException keeps its own HTTP code and
 * message, while any other exception is logged and turned into a 500 with code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.UserSetting;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.UserSettingService;
import com.ixnodor.doem.artemis.server.util.HttpUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "用户自定义配置")
@RestController
@RequestMapping(value = "/v1/artemis/userSetting")
public class UserSettingController {
    private static final Logger log = LoggerFactory.getLogger(com.ixnodor.doem.artemis.server.controller.UserSettingController.class);

    @Autowired
    private UserSettingService userSettingService;

    @PostMapping(value = "/addUserSetting")
    @ApiOperation(value = "用户自定义配置保存")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    public SendResponse<String> addUserSetting(@ApiParam(name = "accountId",value = "租户id",example = "",required = true)@RequestHeader String accountId,
                                               @ApiParam(name = "userId",value = "用户id",example = "",required = true) @RequestHeader String userId,
                                               @RequestBody UserSetting userSetting){
        try {
            // Spring already rejects a request that lacks the header, because @RequestHeader is
            // required by default, so this check catches a header sent with an empty value.
            // Throwing here lets the HttpException branch below answer 400 with code 100003.
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // Header values overwrite whatever accountId and userId the body carried, so the
            // stored setting is always owned by the caller named in the headers.
            userSetting.setAccountId(accountId);
            userSetting.setUserId(userId);
            userSettingService.saveUserSetting(userSetting);
            return HttpResponseUtil.response(String.class,"success");
        } catch (HttpException e) {
            log.error("#%&userSetting_error#%&用户自定义设置失败。错误码：{}", ExceptionUtils.getStackTrace(e));
            // The exception is re-thrown with its own code so that a validation 400 is not masked.
            // This catch must stay ahead of the generic one, which would otherwise turn it into a
            // 500.
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&userSetting_error#%&用户自定义设置失败 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            // Any failure that is not an HttpException, including one raised inside the service,
            // reaches the client only as a 500 with code 100001. The stack trace goes to the log.
            throw HttpUtil.throwException(500, 100001);
        }
    }

    @GetMapping(value = "/getUserSetting")
    @ApiOperation(value = "获取用户自定义配置")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    public SendResponse<Object> getUserSetting(@ApiParam(name = "accountId",value = "租户id",example = "",required = true) @RequestHeader String accountId,
                                               @ApiParam(name = "userId",value = "用户id",example = "",required = true) @RequestHeader String userId,
                                               @ApiParam(name = "genre",value = "用户id",example = "",required = true)@RequestParam String genre){
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // Unlike addUserSetting, the service result is wrapped as-is through the
            // single-argument response call. The lookup is scoped by tenant, user and the required
            // genre query parameter.
            return HttpResponseUtil.response(userSettingService.getUserSettingContent(accountId,userId,genre));
        } catch (HttpException e) {
            log.error("#%&userSetting_error#%&用户自定义设置失败。错误码：{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&userSetting_error#%&用户自定义设置失败 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

}
