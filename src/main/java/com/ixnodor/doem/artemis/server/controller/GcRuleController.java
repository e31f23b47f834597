/*
 * Exposes REST endpoints under /v1/artemis/gcrule for creating, checking, listing, reading,
 * editing, starting or stopping, and deleting GC rules, plus snapshot backup, restore, listing and
 * deletion, and a manual GC run. Each endpoint reads the account and user from request headers,
 * checks them, and delegates the real work to GcRuleService, with UserService used to resolve the
 * caller's display names. The create, modify, status and delete endpoints also build a LogInfoDTO
 * audit record before their try block and print it through LogCollectUtil on both the success and
 * the failure path. Failures are turned into HTTP errors: an HttpException keeps its own status
 * and message, while any other exception becomes a 500 with code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.constant.TimeUnitEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.EsSnapshotVO;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.GcRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;
import com.ixnodor.doem.artemis.server.vo.GcRuleVO;
import com.ixnodor.doem.artemis.server.vo.StatusRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Swagger groups these endpoints under one tag, and every mapping below is relative to the
 * /v1/artemis/gcrule base path.
 */
@Api(tags = "配置中心-GC策略")
@RestController
@RequestMapping("/v1/artemis/gcrule")
public class GcRuleController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(GcRuleController.class);
    /**
     * Module label written into every audit record this controller produces, so all of its
     * operations are grouped under one module.
     */
    private static final String MODULE = "事件中心/配置/GC策略";

    /**
     * Does all rule storage, validation of names and status changes, snapshots and manual GC runs
     * for the endpoints below.
     */
    @Autowired
    private GcRuleService gcRuleService;

    /**
     * Resolves the accountId and userId headers into a User, whose alias and name fill the audit
     * record's user name and description.
     */
    @Autowired
    private UserService userService;

    @RequestMapping(value = {"/add"}, method = {RequestMethod.POST})
    @ApiOperation("新增GC策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> addGCRule(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId, @ApiParam(name = "userIp", value = "用户ip", example = "", required = false) @RequestHeader(value = "X-Forwarded-For",required = false) String userIp, @RequestBody GcRule gcRule) {
        // The audit record is built before the try block so that both catch branches can still
        // mark it failed and print it; the timestamp is taken at request start, not at completion.
        LogInfoDTO logInfoDTO= new LogInfoDTO();
        // The raw request body is serialized with fastjson into the parameters field here, before
        // any validation, so even rejected bodies appear in the audit log.
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_CREATE.name())
                .setModule(MODULE).setParamaters(JSON.toJSONString(gcRule)).setURI("/v1/artemis/gcrule/add")
                .setTimestamp(System.currentTimeMillis());
        try {
            // An absent or empty account header is rejected with 400 and code 100003 before any
            // service call.
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), 100003);
            }
            // The null check must come first because toUpperCase would throw on a null unit;
            // upper-casing lets a lowercase value such as "days" be checked as "DAYS" against
            // TimeUnitEnum.isContain.
            if (gcRule.getGcTimeUnit() == null || !TimeUnitEnum.isContain(gcRule.getGcTimeUnit().toUpperCase())) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), "GC时间单位不符合规则");
            }

            // The user lookup runs only after validation passes, so a rejected request carries no
            // user name or description in its audit record.
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName()+"新建GC策略"+gcRule.getName());

            // The id returned by the service becomes the response body; the literal false is
            // passed through to the service unchanged.
            String id = gcRuleService.addGCRule(accountId, gcRule, false);
            // The result flag is set and the record printed only after the service call returns,
            // so a thrown exception skips straight to a catch branch instead.
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, id);
        } catch (HttpException e) {
            // An HttpException raised above, including the validation ones, keeps its own HTTP
            // status and message when it is rethrown.
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&新建GC策略失败。错误码：{}",ExceptionUtils.getStackTrace(e));

            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        }catch (Exception e){
            // Any other exception is recorded with its message in the audit log but reaches the
            // client only as a generic 500 with code 100001.
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&新建GC策略 未处理异常。{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @RequestMapping(value = {"/checkname"}, method = {RequestMethod.POST})
    @ApiOperation("校验名称是否重复")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> checkName(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @RequestBody CheckNameRequest request) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), 100003);
            }
            // The request id is passed along with the name; success is returned only if the
            // service call completes without throwing.
            gcRuleService.checkName(accountId, request.getName(), request.getId());
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&gcrule_error#%&校验名称校验失败，失败码：{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&检查名称 未处理异常！！{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @RequestMapping(value = {"/list"}, method = {RequestMethod.GET})
    @ApiOperation("获取gc策略列表")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Page> listGCRules(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true) @RequestParam int currentPage, @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) @RequestParam int pageSize, @ApiParam(name = "queryName", value = "根据名称查询", example = "") @RequestParam(required = false) String queryName, @ApiParam(name = "status", value = "状态", example = "") @RequestParam(required = false) String status) {
        try {
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), 100003);
            }

            // queryName is URL-decoded only when it is non-empty, so a null or empty filter
            // reaches the service unchanged.
            if(StringUtils.isNotEmpty(queryName)) {
                queryName = UrlEncoderUtils.decodeParam(queryName);
            }
            // The typed page from the service is returned under the raw Page class token that the
            // response helper expects.
            Page<GcRuleVO> gcRules = gcRuleService.listGcRules(accountId, currentPage, pageSize, queryName, status);
            return HttpResponseUtil.response(Page.class, gcRules);
        } catch (HttpException e) {
            log.error("#%&gcrule_error#%&获取GC策略列表失败。错误码：{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&获取GC策略列表 未处理异常。{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @RequestMapping(value = {"/get/{id}"}, method = {RequestMethod.GET})
    @ApiOperation("获取GC策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<GcRule> getGCRule(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "id", value = "GC策略id", example = "", required = true) @PathVariable("id") String gcRuleId) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), 100003);
            }
            // Whatever the service returns, including null for an unknown id, is wrapped as the
            // response body without further checks.
            GcRule gcRule = gcRuleService.getGCRule(accountId, gcRuleId);
            return HttpResponseUtil.response(GcRule.class, gcRule);
        } catch (HttpException e) {
            log.error("#%&gcrule_error#%&获取GC策略失败。错误码：{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&获取GC策略 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @RequestMapping(value = {"/modify/{id}"}, method = {RequestMethod.POST})
    @ApiOperation("更新GC策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> modifyGCRule(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId, @ApiParam(name = "userIp", value = "用户ip", example = "", required = false) @RequestHeader(value = "X-Forwarded-For",required = false) String userIp, @ApiParam(name = "id", value = "GC策略id", example = "", required = true) @PathVariable String id, @RequestBody GcRule gcRule) {
        // Unlike the add endpoint, the parameters field is not filled here; the body is instead
        // logged through the application logger a few lines below.
        LogInfoDTO logInfoDTO= new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_UPDATE.name())
                .setModule(MODULE).setURI("/v1/artemis/gcrule/modify/"+id)
                .setTimestamp(System.currentTimeMillis());
        try {
            // The user lookup runs before the accountId check in this method, so an empty
            // accountId is first passed to doGetUser, and a failure there surfaces through
            // whichever catch branch matches its type.
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName()+"编辑GC策略"+gcRule.getName());
            log.info("gc rule modifyGCRule id:{},gcRule:{}", id, JSON.toJSONString(gcRule));
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), 100003);
            }

            // Same time-unit rule as on create: a null unit, or one that fails
            // TimeUnitEnum.isContain after upper-casing, is rejected with 400.
            if (gcRule.getGcTimeUnit() == null || !TimeUnitEnum.isContain(gcRule.getGcTimeUnit().toUpperCase())) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), "GC时间单位不符合规则");
            }

            // The path id overwrites any id carried in the body, so the path alone decides which
            // rule is updated.
            gcRule.setId(id);
            gcRuleService.modifyGCRule(accountId, gcRule);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class,"success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&更新GC策略失败。失败码：{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&更新GC策略 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @RequestMapping(value = {"/status/{id}"}, method = {RequestMethod.POST})
    @ApiOperation("更新GC策略状态")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> updateStatus(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId, @ApiParam(name = "userIp", value = "用户ip", example = "", required = false) @RequestHeader(value = "X-Forwarded-For",required = false) String userIp, @ApiParam(name = "id", value = "GC策略id", example = "", required = true) @PathVariable String id, @RequestBody StatusRequest action) {
        // The operate type is left unset here because it depends on the requested status, which is
        // only examined inside the try block.
        LogInfoDTO logInfoDTO= new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setModule(MODULE)
                .setURI("/v1/artemis/gcrule/status")
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias());
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(HttpStatus.BAD_REQUEST.value(), 100003);
            }
            String desc="";
            // The match is case-insensitive, so "started" and "STARTED" both record COMMON_START
            // with a description such as "<name>启动GC策略"; every other value, null included, records
            // COMMON_STOP.
            if ("started".equalsIgnoreCase(action.getStatus())){
                logInfoDTO.setOperateType(OperateEnum.COMMON_START.name());
                desc=(user.getName()+"启动GC策略");
            }
            else{
                logInfoDTO.setOperateType(OperateEnum.COMMON_STOP.name());
                desc=(user.getName()+"停止GC策略");
            }
            // The rule is loaded before the status change so that a missing id can be reported and
            // the rule's name added to the audit description.
            GcRule gcRule=gcRuleService.getGCRule(accountId, id);
            if(gcRule==null){
                // For a missing rule the description gets the raw id followed by a not-found note,
                // because there is no rule name to show.
                logInfoDTO.setDescription(desc+id+",该条数据不存在");
                throw HttpUtil.throwException(HttpStatus.BAD_REQUEST.value(), "GC策略不存在!");
            }
            assert gcRule != null;
            logInfoDTO.setDescription(desc+gcRule.getName());

            log.info("gc rule updateStatus id:{},status:{}", id, action.getStatus());
            // The blank-status check runs after the audit description is built, so a blank status
            // is recorded as a stop attempt before it is rejected with 400.
            if (StringUtils.isBlank(action.getStatus())) {
                throw HttpUtil.throwException(HttpStatus.BAD_REQUEST.value(), "状态参数设置错误!");
            }
            // The caller's userId is passed to the service together with the new status.
            gcRuleService.modifyGCRuleStatus(accountId, id, action.getStatus(),userId);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class,"success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&更新GC策略状态失败。失败码：{}",ExceptionUtils.getStackTrace(e));
            // In this endpoint an HttpException becomes an error response body returned normally,
            // rather than a thrown HTTP error as in the other endpoints.
            return HttpResponseUtil.responseError(String.class, e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&更新GC策略状态 未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @RequestMapping(value = {"/delete/{id}"}, method = {RequestMethod.POST})
    @ApiOperation("删除gc策略")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> deleteGCRule(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId, @ApiParam(name = "userIp", value = "用户ip", example = "", required = false) @RequestHeader(value = "X-Forwarded-For",required = false) String userIp, @ApiParam(name = "id", value = "GC策略id", example = "", required = true) @PathVariable String id) {
        LogInfoDTO logInfoDTO= new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_DELETE.name())
                .setModule(MODULE).setURI("/v1/artemis/gcrule/delete/"+id)
                .setTimestamp(System.currentTimeMillis());
        try {
            // Only the user alias is set up front; the description waits until the rule has been
            // loaded and deleted.
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias());
            // The rule is fetched before deletion both to reject ids that no longer exist and to
            // capture its name, which is gone once deleteGCRule has run.
            GcRule gcRule=gcRuleService.getGCRule(accountId, id);
            if(gcRule==null){
                throw HttpUtil.throwException(HttpStatus.BAD_REQUEST.value(),"GC策略已被删除!");
            }
            log.info("gc rule delete id:{}", id);
            gcRuleService.deleteGCRule(accountId, id);
            // The description is set only after deleteGCRule returns, so an audit record for a
            // failed deletion carries no description.
            logInfoDTO.setDescription(user.getName()+"删除GC策略"+gcRule.getName());
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class,"success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&删除GC策略失败。失败码：{}",ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&gcrule_error#%&删除GC策略未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @RequestMapping(value = {"/backup"}, method = {RequestMethod.POST})
    @ApiOperation("备份")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> backup(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId) {
        try {
            // The accountId and userId headers serve only to resolve the user whose name is stored
            // with the snapshot, together with a fixed label.
            User user = userService.doGetUser(accountId, userId);
            gcRuleService.createSnapshot(user.getName(),"备份数据");
            return HttpResponseUtil.response(String.class,"success");
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&删除GC策略未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @RequestMapping(value = {"/restore/{name}"}, method = {RequestMethod.POST})
    @ApiOperation("恢复")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> restore(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId, @ApiParam(name = "name", value = "备份快照名称", example = "", required = true) @PathVariable String name) {
        try {
            // The service reports success as a boolean; on false the thrown error is caught by the
            // generic branch below, logged, and rethrown with the same 500 status and code.
            if (!gcRuleService.restoreSnapshot(name)) {
                throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
            }
            return HttpResponseUtil.response(String.class,"success");
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&删除GC策略未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @RequestMapping(value = {"/snapshotList"}, method = {RequestMethod.POST})
    @ApiOperation("备份快照列表")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<List> snapshotList() {
        try {
            // The list is returned under the raw List class token expected by the response helper.
            List<EsSnapshotVO> list=gcRuleService.getSnapshotList();
            return HttpResponseUtil.response(List.class,list);
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&删除GC策略未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @RequestMapping(value = {"/deleteSnapshot/{name}"}, method = {RequestMethod.POST})
    @ApiOperation("删除备份快照")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> deleteSnapshot(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId, @ApiParam(name = "name", value = "备份快照名称", example = "", required = true) @PathVariable String name) {
        try {
            // The snapshot is chosen by the name path variable alone, and any exception from the
            // service becomes a generic 500 with code 100001.
            gcRuleService.deleteSnapshot(name);
            return HttpResponseUtil.response(String.class,"success");
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&删除GC策略未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @RequestMapping(value = {"/gc/{id}"}, method = {RequestMethod.POST})
    @ApiOperation("手动GC归档事件")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> gcIncident(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,@ApiParam(name = "userIp", value = "用户ip", example = "", required = false) @RequestHeader(value = "X-Forwarded-For",required = false) String userIp, @ApiParam(name = "id", value = "GC策略id", example = "", required = true) @PathVariable String id) {
        try {
            // Runs the rule identified by the path id for the header account immediately through
            // the service; there is no audit record, and every failure is reported as a 500 with
            // code 100001.
            gcRuleService.maunalExeGcRule(accountId,id);
            return HttpResponseUtil.response(String.class,"success");
        } catch (Exception e) {
            log.error("#%&gcrule_error#%&删除GC策略未处理异常。{}", ExceptionUtils.getStackTrace(e));
            throw HttpUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


}
