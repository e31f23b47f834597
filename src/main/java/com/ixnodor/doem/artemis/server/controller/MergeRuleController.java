/*
 * Exposes HTTP endpoints under /v1/artemis/mergerule to create, name-check, list, read, edit,
 * start or stop, and delete merge rules, each scoped by the accountId request header. Each handler
 * checks its inputs, hands the work to MergeRuleService and wraps the result with
 * HttpResponseUtil. The four write endpoints (add, modify, status, delete) also look up the
 * calling user through UserService. They fill a LogInfoDTO audit record that LogCollectUtil prints
 * on success and on each failure path. An HttpException keeps its own HTTP code and message. Any
 * other exception is logged with its stack trace and becomes a generic 500 with code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;
import com.ixnodor.doem.artemis.server.vo.MergeRuleVO;
import com.ixnodor.doem.artemis.server.vo.StatusRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no request state beyond the two injected services, so one instance can serve concurrent
 * requests; each request builds its own LogInfoDTO locally.
 */
@Api(tags = "配置中心-合并规则")
@RestController
@RequestMapping(value = "/v1/artemis/mergerule")
public class MergeRuleController extends BaseController {
    /**
     * Every error line in this class begins with the same mergerule_error marker and fills its one
     * placeholder with the full stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(MergeRuleController.class);
    /**
     * Module label written into every audit record built by the write endpoints, so all merge-rule
     * operations are grouped under one module in the collected log.
     */
    private static final String MODULE = "事件中心/配置/合并策略";

    /**
     * MergeRuleService does the work behind every endpoint; UserService is used only by the write
     * endpoints to resolve the caller for the audit record.
     */
    @Autowired
    private MergeRuleService mergeRuleService;

    @Autowired
    private UserService userService;

    /**
     * Creates a merge rule for the account and returns the new rule's id from the service. userIp
     * is read from the optional X-Forwarded-For header, so the audit record may carry a null IP.
     */
    @RequestMapping(value = "/add", method = {RequestMethod.POST})
    @ApiOperation("新增合并规则")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> addMergeRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
            @ApiParam(name = "userIp", value = "用户ip", example = "", required = true)
            @RequestHeader(value = "X-Forwarded-For", required = false) String userIp,
            @RequestBody MergeRule mergeRule) {

        // The audit record is filled before the try block so both catch branches can mark it
        // failed and print it; its timestamp is therefore the request start, not the completion
        // time.
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        // Only this endpoint stores the serialized request body as the audit parameters; modify,
        // status and delete record just the URI.
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName()).setServerIp(IPUtil.getLocalIp())
                .setOperateType(OperateEnum.COMMON_CREATE.name()).setModule(MODULE)
                .setParamaters(JSON.toJSONString(mergeRule)).setURI("/v1/artemis/mergerule/add")
                .setTimestamp(System.currentTimeMillis());

        try {
            // A null or empty accountId is rejected with HTTP 400 and code 100003 before any
            // service call; most other handlers repeat the same check and code.
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // The user is fetched only to fill the audit record's user name and a description
            // built from the user's name and the rule name.
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "新建合并规则" + mergeRule.getName());
            // The returned id becomes the response body; the audit record is marked successful
            // only after this call returns, so a failure inside the service is logged as a failed
            // create.
            String id = mergeRuleService.addMergeRule(accountId, mergeRule, false);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, id);
        } catch (HttpException httpe) {
            // An HttpException from validation or the service is audited with its message, then
            // rethrown through HttpUtil so the client sees the original HTTP code and message.
            logInfoDTO.setResult(false).setExceptions(httpe.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&新增合并规则失败。错误码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            // Any other exception is audited with its raw message, but the client only receives
            // HTTP 500 with code 100001; the details stay in the server log as the full stack
            // trace.
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&新增合并规则 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Passes the request's name and id to MergeRuleService for the account and answers "success"
     * when the service returns without throwing, so a rejection can only arrive as an exception;
     * no audit record is written for this check.
     */
    @RequestMapping(value = "/checkname", method = {RequestMethod.POST})
    @ApiOperation("校验名称是否重复")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> checkName(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @RequestBody CheckNameRequest request) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            mergeRuleService.checkName(accountId, request.getName(), request.getId());
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException httpe) {
            log.error("#%&mergerule_error#%&校验名称校验失败，失败码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            log.error("#%&mergerule_error#%&检查名称 未处理异常！！{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Returns one page of merge rules. type and queryName are optional filters, currentPage and
     * pageSize are bound from query parameters, and isAlgorithm is a required request parameter
     * passed through as a string.
     */
    @RequestMapping(value = "/list", method = {RequestMethod.GET})
    @ApiOperation("获取合并规则列表")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Page> listMergeRules(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "type", value = "类型", example = "") Long type,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true) int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) int pageSize,
            @ApiParam(name = "queryName", value = "根据名称查询", example = "") String queryName,
            @ApiParam(name = "isAlgorithm", value = "是否算法合并", example = "", required = true) @RequestParam String isAlgorithm) {
        try {
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(400, 100003);
            }
            // queryName is URL-decoded only when non-empty, so a null or empty filter reaches the
            // service unchanged.
            if (StringUtils.isNotEmpty(queryName)) {
                queryName = UrlEncoderUtils.decodeParam(queryName);
            }
            // The service's Page is returned under the raw Page class, so the element type
            // MergeRuleVO is not carried in the response type.
            Page<MergeRuleVO> mergeRuleList = mergeRuleService.listMergeRules(accountId, type, currentPage, pageSize, queryName, isAlgorithm);
            return HttpResponseUtil.response(Page.class, mergeRuleList);
        } catch (HttpException httpe) {
            log.error("#%&mergerule_error#%&获取合并规则列表失败。错误码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            log.error("#%&mergerule_error#%&获取合并规则列表 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Returns all of the account's merge rules as one list, with no paging or filters, and writes
     * no audit record.
     */
    @RequestMapping(value = "/listAll", method = {RequestMethod.GET})
    @ApiOperation("获取所有合并规则列表")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<List> listAllMergeRules(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            List<MergeRule> mergeRuleList = mergeRuleService.listAllMergeRules(accountId);
            return HttpResponseUtil.response(List.class, mergeRuleList);
        } catch (HttpException httpe) {
            log.error("#%&mergerule_error#%&获取合并规则列表失败。错误码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            log.error("#%&mergerule_error#%&获取合并规则列表 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Looks up one rule by the id path variable within the account; whatever the service returns,
     * including null, is passed to the response without a check in this handler.
     */
    @RequestMapping(value = "/get/{id}", method = {RequestMethod.GET})
    @ApiOperation("获取合并规则")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<MergeRule> getMergeRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "id", value = "合并规则id", example = "", required = true) @PathVariable("id") String mergeRuleId) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, mergeRuleId);
            return HttpResponseUtil.response(MergeRule.class, mergeRule);
        } catch (HttpException httpe) {
            log.error("#%&mergerule_error#%&获取合并规则失败。错误码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            log.error("#%&mergerule_error#%&获取合并规则 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Updates the rule named by the path id with the body's fields and answers "success". The
     * audit record stores the URI with the id but not the body; the body goes to the info log as
     * JSON instead.
     */
    @RequestMapping(value = "/modify/{id}", method = {RequestMethod.POST})
    @ApiOperation("更新合并规则")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> modifyMergeRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
            @ApiParam(name = "userIp", value = "用户ip", example = "", required = true)
            @RequestHeader(value = "X-Forwarded-For", required = false) String userIp,
            @ApiParam(name = "id", value = "合并规则id", example = "", required = true) @PathVariable String id,
            @RequestBody MergeRule mergeRule) {
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName()).setServerIp(IPUtil.getLocalIp())
                .setOperateType(OperateEnum.COMMON_UPDATE.name()).setModule(MODULE)
                .setURI("/v1/artemis/mergerule/modify/" + id)
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "编辑合并规则" + mergeRule.getName());
            // The body is logged before the accountId check, so even a rejected update leaves its
            // JSON in the info log.
            log.info("merge rule modifyMergeRule id:{},mergeRule:{}", id, JSON.toJSONString(mergeRule));
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // The path id overwrites any id in the body, so the rule updated is always the one in
            // the URL.
            mergeRule.setId(id);

            // Success is recorded only after the service returns; a failure in modifyMergeRule
            // falls into one of the catch branches and is audited as a failed update.
            mergeRuleService.modifyMergeRule(accountId, mergeRule);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException httpe) {
            logInfoDTO.setResult(false).setExceptions(httpe.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&更新合并规则失败。失败码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&更新合并规则 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Starts or stops a rule according to the status in the body. The audit operate type is chosen
     * from that status later, not set when the record is built.
     */
    @RequestMapping(value = "/status/{id}", method = {RequestMethod.POST})
    @ApiOperation("更新合并规则状态")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> updateStatus(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
            @ApiParam(name = "userIp", value = "用户ip", example = "", required = true)
            @RequestHeader(value = "X-Forwarded-For", required = false) String userIp,
            @ApiParam(name = "id", value = "合并规则id", example = "", required = true) @PathVariable String id,
            @RequestBody StatusRequest action) {
        // Unlike the other write endpoints, the recorded URI omits the rule id; the id appears in
        // the description only when the rule is not found.
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName()).setServerIp(IPUtil.getLocalIp())
                .setModule(MODULE)
                .setURI("/v1/artemis/mergerule/status")
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias());
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            String desc = "";
            // The comparison ignores case and anything other than "started" counts as stop:
            // "STARTED" gives COMMON_START, while "stopped", "paused" or a null status give
            // COMMON_STOP with a stop description.
            if ("started".equalsIgnoreCase(action.getStatus())) {
                logInfoDTO.setOperateType(OperateEnum.COMMON_START.name());
                desc = user.getName() + "启动合并规则";
            } else {
                logInfoDTO.setOperateType(OperateEnum.COMMON_STOP.name());
                desc = user.getName() + "停止合并规则";
            }

            // The rule is read only to name it in the audit description; a missing rule does not
            // end the request here, it is noted in the description with its id and the status
            // change still goes on to the service.
            MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, id);
            if (mergeRule == null) {
                logInfoDTO.setDescription(desc + id + ",该条数据不存在");
            } else {
                logInfoDTO.setDescription(desc + mergeRule.getName());
            }
            log.info("merge rule updateStatus id:{},status:{}", id, action.getStatus());
            // A blank status is rejected with HTTP 400 before the service is called.
            if (action == null || StringUtils.isBlank(action.getStatus())) {
                throw HttpUtil.throwException(400, "状态参数设置错误!");
            }
            // userId is passed along with the new status, so the service receives who made the
            // change.
            mergeRuleService.modifyMergeRuleStatus(accountId, id, action.getStatus(), userId);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException httpe) {
            logInfoDTO.setResult(false).setExceptions(httpe.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&更新合并规则状态失败。失败码：{}", ExceptionUtils.getStackTrace(httpe));
            // In this handler an HttpException is not rethrown: it becomes an error response body
            // through HttpResponseUtil.responseError with the exception's message, while other
            // exceptions still become a thrown 500.
            return HttpResponseUtil.responseError(String.class, httpe.getMessage());

        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&更新合并规则状态 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Deletes the rule with the path id after confirming it exists, and answers "success".
     */
    @RequestMapping(value = "/delete/{id}", method = {RequestMethod.POST})
    @ApiOperation("删除合并规则")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> deleteMergeRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
            @ApiParam(name = "userIp", value = "用户ip", example = "", required = true)
            @RequestHeader(value = "X-Forwarded-For", required = false) String userIp,
            @ApiParam(name = "id", value = "合并规则id", example = "", required = true) @PathVariable String id) {

        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName()).setServerIp(IPUtil.getLocalIp())
                .setOperateType(OperateEnum.COMMON_DELETE.name()).setModule(MODULE)
                .setURI("/v1/artemis/mergerule/delete/" + id)
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias());
            // The rule is loaded before deletion because its name is needed for the audit
            // description afterwards; a null result means there is nothing to delete, so the
            // request is refused with HTTP 400.
            MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, id);
            if (mergeRule == null) {
                throw HttpUtil.throwException(400, "合并规则已被删除!");
            }
            log.info("merge rule delete id:{}", id);
            mergeRuleService.deleteMergeRule(accountId, id);
            // The description is set only after deletion succeeds, from the rule loaded earlier;
            // on any failure the audit record carries no description.
            logInfoDTO.setDescription(user.getName() + "删除合并规则" + mergeRule.getName());
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException httpe) {
            logInfoDTO.setResult(false).setExceptions(httpe.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&删除合并规则失败。失败码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&mergerule_error#%&删除合并规则未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Returns the merge fields the service collects for the account as a Set, so each field name
     * appears once; no audit record is written.
     */
    @GetMapping("/listAllMergeField")
    @ApiOperation("获取所有合并字段")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Set> listAllMergeField(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            Set<String> mergeFieldSet = mergeRuleService.listAllMergeField(accountId);
            return HttpResponseUtil.response(Set.class, mergeFieldSet);
        } catch (HttpException httpe) {
            log.error("#%&mergerule_error#%&获取合并规则列表失败。错误码：{}", ExceptionUtils.getStackTrace(httpe));
            throw HttpUtil.throwException(httpe.getHttpCode(), httpe.getMessage());
        } catch (Exception e) {
            log.error("#%&mergerule_error#%&获取合并规则列表 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(500, 100001);
        }
    }
}
