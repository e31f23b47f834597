/*
 * Exposes HTTP endpoints under /v1/artemis/assign that create, check names of, read, list, update,
 * start or stop, and delete assign rules for an account, and hands each one to AssignRuleService.
 * The add, modify, status and delete endpoints build a LogInfoDTO audit record before the service
 * call. They fill in the user name and description from UserService and print the record once
 * through LogCollectUtil, with result true on success or false with the exception message. Modify
 * and delete also send a JSON change notice to the Vert.x event bus address incident_handler, but
 * only after the service call returns. Every endpoint keeps the status and message of an
 * HttpException and turns any other exception into a 500 with code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.assign.IncidentHandlerChangeTypeEnum;
import com.ixnodor.doem.artemis.assign.dto.AlertGroupUserChangeInfo;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpResquestUtil;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.AssignRuleFront;
import com.ixnodor.doem.artemis.server.vo.AssignRuleRequest;
import com.ixnodor.doem.artemis.server.vo.AssignRuleVO;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;
import com.ixnodor.dpm.common.util.CommonUtils;

import io.advantageous.qbit.http.HttpStatusCodeException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "配置中心-处置策略")
@RestController
@RequestMapping("/v1/artemis/assign")
public class AssignRuleController {

    private static final Logger log = LoggerFactory.getLogger(AssignRuleController.class);
    /**
     * Module label written into every audit record this controller prints.
     */
    private static final String MODULE = "事件中心/配置/处置策略";

    @Autowired
    private AssignRuleService assignRuleService;
    @Autowired
    private UserService userService;

    /**
     * Creates a rule. The result is only the "success" string; the service's own outcome is not
     * returned.
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ApiOperation(value = "新增处置策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> addAssignRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
            @RequestHeader String userId,
            @ApiParam(name = "roles", value = "角色", example = "")
            @RequestHeader(required = false) String roles,
            @RequestBody AssignRule assignRule,
            HttpServletRequest request) {
        // The client IP is taken from the request and stored in the audit record next to this
        // server's host name and IP.
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        // The record is built before the try block so that both catch blocks can mark it failed
        // and print it. Parameters hold the whole request body as JSON.
        logInfoDTO.setAccountId(accountId).setUserId(userId)
                .setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_CREATE.name())
                .setModule(MODULE).setParamaters(JSON.toJSONString(assignRule))
                .setURI("/v1/artemis/assign/add").setTimestamp(System.currentTimeMillis());
        try {
            // The user lookup runs before the empty-account check, so a request with no account
            // still reaches doGetUser first. A null user would throw a NullPointerException on the
            // next line, and the generic catch turns that into a 500.
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName()+"新建处置策略"+assignRule.getName());
            // isEmpty rejects null and "" with a 400, but an account made only of spaces passes.
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "账号为空");
            }
            // roles is an optional header, so it may be null here.
            assignRuleService.add(accountId, roles, assignRule);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&添加处置策略发生异常！{}", ExceptionUtils.getStackTrace(e));
            // HttpUtil.throwException returns the exception rather than throwing it, so the throw
            // here is what ends the request with the service's status.
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&添加处置策略发生异常！{}", ExceptionUtils.getStackTrace(e));
            // Any non-HTTP failure hides its message from the client behind a 500 and code 100001.
            // The full stack trace goes only to the log.
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }

    /**
     * Succeeds only when assignRuleService.checkName returns without throwing; no boolean is
     * returned. Writes no audit record.
     */
    @RequestMapping(value = "/checkname", method = RequestMethod.POST)
    @ApiOperation(value = "校验名称是否重复")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> checkName(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @RequestBody CheckNameRequest request) {
        try {
            assignRuleService.checkName(accountId, request.getName(), request.getId());
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&assignrule_error#%&校验名称重复发生错误。",e);
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (HttpStatusCodeException e) {
            log.error("#%&assignrule_error#%&校验名称重复发生错误。",e);
            throw HttpUtil.throwException(e.code(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignrule_error#%&校验名称重复发生错误。",e);
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }


    /**
     * Read-only lookup of one rule by path id, with no audit record.
     */
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "获取处置策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<AssignRuleVO> getAssignRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "id", value = "告警源id", example = "", required = true)
            @PathVariable String id) {
        try {
            AssignRuleVO assignRule = assignRuleService.getAssignRuleVO(accountId, id);
            return HttpResponseUtil.response(AssignRuleVO.class, assignRule);
        } catch (HttpException e) {
            log.error("#%&assignrule_error#%&查询处置策略发生异常！{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignrule_error#%&查询处置策略发生异常！{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }

    /**
     * Paged listing. currentPage and pageSize are required primitive ints, so Spring rejects a
     * request that omits them before this method runs.
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ApiOperation(value = "获取处置策略列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> listAssignRules(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "roles", value = "角色", example = "")
            @RequestHeader(required = false) String roles,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true)
            @RequestParam int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true)
            @RequestParam int pageSize,
            @ApiParam(name = "name", value = "查询条件", example = "")
            @RequestParam(required = false) String name,
            @ApiParam(name = "mergeRuleIds", value = "合并策略", example = "")
            @RequestParam(required = false) String mergeRuleIds) {
        try {
            // The name filter is URL-decoded only when present and non-empty. A null name is
            // passed on unchanged.
            if (StringUtils.isNotEmpty(name)){
                name = UrlEncoderUtils.decodeParam(name);
            }
            // mergeRuleIds is forwarded as the raw string; any splitting is left to the service.
            Page<AssignRuleFront> result = assignRuleService.list(accountId, roles, currentPage,pageSize, name, mergeRuleIds);
            return HttpResponseUtil.response(Page.class, result);
        } catch (HttpException e) {
            log.error("#%&assignrule_error#%&获取处置策略列表发生异常!" + "{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignrule_error#%&获取处置策略列表发生异常!" + "{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }

    /**
     * Updates a rule and tells the incident handler about it. The audit URI includes the path id.
     */
    @RequestMapping(value = "/modify/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "更新处置策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> modifyAssignRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "id", value = "告警源id", example = "", required = true)
            @PathVariable String id,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
            @RequestHeader String userId,
            @RequestBody AssignRule assignRule,
            HttpServletRequest request) {
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId)
                .setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_UPDATE.name())
                .setModule(MODULE).setParamaters(JSON.toJSONString(assignRule))
                .setURI("/v1/artemis/assign/modify/" + id).setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias())
                    .setDescription(user.getName()+"编辑处置策略"+assignRule.getName());
            // The path id overwrites any id in the body, so the URL alone decides which rule is
            // changed.
            assignRule.setId(id);
            assignRuleService.modify(accountId, assignRule);
            // The notice is built and sent only after modify returns. A failed modify jumps to a
            // catch block and sends nothing.
            AlertGroupUserChangeInfo userChangeInfo = new AlertGroupUserChangeInfo();
            userChangeInfo.setAccountId(accountId);
            userChangeInfo.setAssignRule(assignRule);
            userChangeInfo.setChangeType(IncidentHandlerChangeTypeEnum.ASSIGN_RULE_UPDATE);
            // send is a point-to-point Vert.x event-bus delivery with no reply handler, so the
            // HTTP response does not wait for the incident handler. The whole updated rule travels
            // as JSON.
            CommonUtils.getVertx().eventBus().send("incident_handler", JSON.toJSONString(userChangeInfo));
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&更新处置策略发生异常!" + "{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&更新处置策略发生异常!" + "{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }

    /**
     * Starts or stops a rule. The operate type is left unset until the requested status is known.
     */
    @RequestMapping(value = "/status/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "更新处置策略状态")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> updateStatus(@ApiParam(name = "accountId", value = "账号id", example = "", required = true)
                                             @RequestHeader String accountId,
                                             @ApiParam(name = "userId", value = "用户id", example = "", required = true)
                                             @RequestHeader String userId,
                                             @ApiParam(name = "id", value = "告警源id", example = "", required = true)
                                             @PathVariable String id,
                                             @RequestBody AssignRuleRequest action,
                                             HttpServletRequest request) {
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId)
                .setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp())
                .setModule(MODULE).setURI("/v1/artemis/assign/status/" + id)
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias());
            String desc = user.getName();
            // A missing body or a blank status gives a 400. Because the user lookup runs first,
            // the record already carries the user name when it is printed as failed.
            if (action == null || StringUtils.isBlank(action.getStatus())) {
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "策略状态不能为空");
            }
            // Only "started", in any letter case, counts as a start. Any other non-blank value,
            // such as "stopped" or "paused", is audited as a stop and still passed unchanged to
            // modifyStatus.
            if (action.getStatus().equalsIgnoreCase("started")){
                logInfoDTO.setOperateType(OperateEnum.COMMON_START.name());
                desc += "启动处置策略";
            }else {
                logInfoDTO.setOperateType(OperateEnum.COMMON_STOP.name());
                desc += "停止处置策略";
            }
            // The rule is read first so that its name can go into the description. Unlike modify
            // and delete, this endpoint sends no incident_handler notice.
            AssignRule assignRule = assignRuleService.get(accountId,id);
            logInfoDTO.setDescription(desc+assignRule.getName());
            // userId is passed to the service as well, along with the raw status string.
            assignRuleService.modifyStatus(accountId, userId, id, action.getStatus());
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&更新处置策略状态发生异常!" + "{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&更新处置策略状态发生异常!" + "{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }

    /**
     * Deletes a rule and notifies the incident handler. The audit parameters hold only the id.
     */
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "删除处置策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> deleteAssignRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
            @RequestHeader String userId,
            @ApiParam(name = "id", value = "告警源id", example = "", required = true)
            @PathVariable String id,
            HttpServletRequest request) {
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId)
                .setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_DELETE.name())
                .setModule(MODULE).setParamaters(id)
                .setURI("/v1/artemis/assign/delete/" + id).setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId,userId);
            // The rule is read before it is deleted so that the description can include its name.
            // If this lookup throws, nothing is deleted.
            AssignRuleVO assignRuleVO = assignRuleService.getAssignRuleVO(accountId, id);
            logInfoDTO.setUserName(user.getUserAlias())
                        .setDescription(user.getName()+"删除处置策略"+assignRuleVO.getName());
            assignRuleService.delete(accountId, id);
            AlertGroupUserChangeInfo userChangeInfo = new AlertGroupUserChangeInfo();
            userChangeInfo.setAccountId(accountId);
            // The delete notice carries a rule object with only its id set. No other rule fields
            // are sent.
            AssignRule assignRuleWithOnlyId = new AssignRule();
            assignRuleWithOnlyId.setId(id);
            userChangeInfo.setAssignRule(assignRuleWithOnlyId);
            userChangeInfo.setChangeType(IncidentHandlerChangeTypeEnum.ASSIGN_RULE_DEL);
            // Sent only after delete returns; the handler receives ASSIGN_RULE_DEL with that
            // id-only rule as JSON.
            CommonUtils.getVertx().eventBus().send("incident_handler", JSON.toJSONString(userChangeInfo));
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&删除处置策略发生异常!,{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&assignrule_error#%&删除处置策略发生异常!,{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 100001);
        }
    }


}
