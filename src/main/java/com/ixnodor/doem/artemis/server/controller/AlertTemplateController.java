/*
 * REST endpoints under /v1/artemis/template for managing an account's alert templates: save or
 * edit, detail, paged and per-type listing, delete, start or stop, column lookup, name check and
 * usage check. Each endpoint reads the account from the accountId header and delegates the work to
 * AlertTemplateService. The save, delete and enable endpoints first build a LogInfoDTO audit
 * record from the caller headers, request IP and server host. They then add the user's alias and a
 * description once UserService returns the user, and print the record through LogCollectUtil on
 * both success and failure. Errors are logged and rethrown through HttpUtil.throwException, mostly
 * as status 500 with code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.AlertTemplateService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpResquestUtil;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.AlertTemplateEnabled;
import com.ixnodor.doem.artemis.server.vo.AlertTemplateVO;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;
import com.ixnodor.doem.artemis.server.vo.SimpleAlertTemplateVO;
import com.google.common.collect.Lists;

import io.advantageous.qbit.http.HttpStatusCodeException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 告警模板controller
 *
 */
@RequestMapping("/v1/artemis/template")
@Api(tags = { "配置中心-告警模板" })
@RestController
public class AlertTemplateController {

    private static final Logger log = LoggerFactory.getLogger(AlertTemplateController.class);
    // Module label written into every audit record built by the save, delete and enable endpoints.
    private static final String MODULE = "事件中心/配置/设置模板";

    // Performs all template reads and writes; every call passes the accountId header so results
    // stay scoped to that account.
    @Autowired
    private AlertTemplateService alertTemplateService;
    @Autowired
    private AlertSourceService alertSourceService;
    @Autowired
    private UserService userService;

    // Handles both create and edit: the audit record starts as COMMON_CREATE and becomes
    // COMMON_UPDATE when the body already carries a template id.
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    @ApiOperation(value = "新增告警模板")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> addTemplate(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
            @RequestBody AlertTemplateVO alertTemplateVO,
            HttpServletRequest request) {
        // The caller IP is resolved from the servlet request and goes only into the audit record.
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        // The record is filled before the try block so both catch blocks can still print it if the
        // user lookup or the save fails; the full request body is stored as JSON in its
        // parameters.
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_CREATE.name())
                .setModule(MODULE).setParamaters(JSON.toJSONString(alertTemplateVO))
                .setURI("/v1/artemis/template/save").setTimestamp(System.currentTimeMillis());
        try {
            // If this lookup throws, the failure record is printed without user name or
            // description.
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "新增告警模板" + alertTemplateVO.getTemplateName());
            // A non-blank templateId marks an edit, so a null, "" or "   " id stays a create; the
            // description is rewritten to say edit rather than add.
            if (Strings.isNotBlank(alertTemplateVO.getTemplateId())) {
                logInfoDTO.setOperateType(OperateEnum.COMMON_UPDATE.name());
                logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "编辑告警模板" + alertTemplateVO.getTemplateName());
            }

            log.info("告警模板保存接口入参:{}", alertTemplateVO);
            // The VO is converted into an AlertTemplate before saving, and the choice between
            // insert and update is left to the service.
            alertTemplateService.saveTemplate(accountId, new AlertTemplate(alertTemplateVO));
            // Success is recorded only after saveTemplate returns without throwing.
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (BaseException ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&template_error#%&保存或编辑自定义模版异常,{}", ex.getMessage(), ex);
            throw HttpUtil.throwException(ex.getCode(), ex.getMessage());
        } catch (Exception ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&template_error#%&保存或编辑自定义模版异常 {}", ex.getMessage(), ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Read-only, so no audit record is built; any exception from the lookup or the VO conversion
    // is reported as 500 with code 100001.
    @RequestMapping(value = "/detail", method = RequestMethod.GET)
    @ApiOperation(value = "查看告警模板详情")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<AlertTemplateVO> detailTemplate(
            @ApiParam(name = "templateId", value = "模板ID", example = "", required = true) @RequestParam String templateId,
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            AlertTemplate alertTemplate = alertTemplateService.detailTemplate(accountId, templateId);
            // The stored entity is converted back into the VO shape that the save endpoint
            // accepts.
            return HttpResponseUtil.response(AlertTemplateVO.class, new AlertTemplateVO(alertTemplate));
        } catch (Exception ex) {
            log.error("#%&template_error#%&获取自定义模版异常,{}", ex.getMessage(), ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Paged search where queryName and type are optional and passed to the service as-is when
    // absent, so they may be null.
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public SendResponse<Page> listTemplate(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "queryName", value = "查询name", example = "") @RequestParam(required = false) String queryName,
            @ApiParam(name = "type", value = "模板类型", example = "") @RequestParam(required = false) String type,
            @ApiParam(name = "currentPage", value = "当前页", example = "", required = true) @RequestParam int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) @RequestParam int pageSize) {
        try {
            // Only a non-empty queryName is URL-decoded; null or "" goes to the service unchanged.
            if (StringUtils.isNotEmpty(queryName)) {
                queryName = UrlEncoderUtils.decodeParam(queryName);
            }
            // The service returns a typed Page, but the response is built with the raw Page class.
            Page<SimpleAlertTemplateVO> simpleAlertTemplateVOs = alertTemplateService.listTemplate(accountId, currentPage, pageSize, queryName, type);
            return HttpResponseUtil.response(Page.class, simpleAlertTemplateVOs);
        } catch (Exception ex) {
            log.error("#%&template_error#%&获取自定义模版异常,{}", ex.getMessage(), ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Deletes a template and audits the deletion under COMMON_DELETE, recording only the id as
    // parameters and in the URI.
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
    public SendResponse<String> deleteTemplateById(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                   @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                                   @ApiParam(name = "id", value = "告警模板id", example = "", required = true) @PathVariable String id,
                                                   HttpServletRequest request) {
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_DELETE.name())
                .setModule(MODULE).setParamaters(id)
                .setURI("/v1/artemis/template/delete/" + id).setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            // The template is loaded before deletion so the audit description can still name it;
            // if this lookup throws, deleteTemplate is never called and a failed record is
            // printed.
            AlertTemplate alertTemplate = alertTemplateService.detailTemplate(accountId, id);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "删除告警模板" + alertTemplate.getTemplateName());
            alertTemplateService.deleteTemplate(accountId, id);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (Exception be) {
            logInfoDTO.setResult(false).setExceptions(be.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&template_error#%&删除模板异常 ,{}", be.getMessage(), be);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Starts or stops a template; the operation type is left unset at construction because it
    // depends on the requested state.
    @RequestMapping(value = "/enabled", method = RequestMethod.PUT)
    public SendResponse<String> enabledTemplate(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                                @RequestBody AlertTemplateEnabled enabled,
                                                HttpServletRequest request) {
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        // If the user or template lookup throws, the failure record is printed with no operation
        // type or description.
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setModule(MODULE)
                .setURI("/v1/artemis/template/enabled")
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            logInfoDTO.setUserName(user.getUserAlias());
            String desc = user.getName();
            // The template is fetched only so its name can be appended to the audit description.
            AlertTemplate alertTemplate = alertTemplateService.detailTemplate(accountId, enabled.getTemplateId());
            // 1为启动，其他为停止
            if (enabled.getEnabled() == 1) {
                // Only the value 1 counts as a start; any other value, such as 0 or 2, is audited
                // as COMMON_STOP.
                logInfoDTO.setOperateType(OperateEnum.COMMON_START.name());
                desc += "启动告警模板";
            } else {
                logInfoDTO.setOperateType(OperateEnum.COMMON_STOP.name());
                desc += "停止告警模板";
            }
            // For example, a user named ops stopping template cpu gets the description
            // "ops停止告警模板cpu".
            desc += alertTemplate.getTemplateName();
            logInfoDTO.setDescription(desc);

            // A false result from the service is not an HTTP error: the caller gets a normal
            // response with body "failed", and the audit record is marked failed with an empty
            // exception text.
            if (alertTemplateService.enabledTemplate(accountId, enabled)) {
                logInfoDTO.setResult(true);
                LogCollectUtil.printLog(logInfoDTO);
                return HttpResponseUtil.response(String.class, "success");
            } else {
                logInfoDTO.setResult(false).setExceptions("");
                LogCollectUtil.printLog(logInfoDTO);
                return HttpResponseUtil.response(String.class, "failed");
            }

        } catch (Exception ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&template_error#%&修改或编辑自定义模版异常 ,{}", ex.getMessage(), ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Returns the column descriptors for a template type as a list of string maps.
    @RequestMapping(value = "/alertColumns", method = RequestMethod.GET)
    public SendResponse<List> alertColumns(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                           @ApiParam(name = "type", value = "类型", example = "", required = true) @RequestParam String type) {
        try {
            // A null, empty or whitespace-only type returns an empty list without calling the
            // service.
            if (Strings.isBlank(type)) {
                return HttpResponseUtil.response(List.class, Lists.newArrayList());
            }
            List<Map<String, String>> list = alertTemplateService.getAlertTemplateColumns(accountId, type);
            return HttpResponseUtil.response(List.class, list);
        } catch (Exception ex) {
            log.error("#%&template_error#%&修改或编辑自定义模版异常 ,{}", ex.getMessage(), ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Name uniqueness check: the service returns false when the name is already taken for the
    // account, and "" is passed as its third argument.
    @RequestMapping(value = "/checkname", method = RequestMethod.POST)
    public SendResponse<String> checkNameUnique(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                @RequestBody CheckNameRequest request) {
        try {
            if (!alertTemplateService.checkNameDuplicate(accountId, request.getName(), "")) {
                // This exception is caught by the catch block below and rethrown through HttpUtil,
                // so the client sees status 500 with the duplicate-name message.
                throw new HttpStatusCodeException(500, "模板名称重复");
            }
            return HttpResponseUtil.response(String.class, "ok");
        } catch (Exception e) {
            // Because the catch covers every exception, a service failure is also reported to the
            // client as "模板名称重复".
            log.error("#%&template_error#%&模板名称唯一校验发生错误,{}", e.getMessage(), e);
            throw HttpUtil.throwException(500, "模板名称重复");
        }
    }

    // Returns every template of one type without paging; unlike alertColumns, the type is not
    // checked for blank before the service call.
    @RequestMapping(value = "/listByType", method = RequestMethod.GET)
    public SendResponse<List> listTemplateByType(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "type", value = "模板类型", example = "") @RequestParam String type) {
        try {
            List<SimpleAlertTemplateVO> simpleAlertTemplateVOs = alertTemplateService.listAllTemplateByType(accountId, type);
            return HttpResponseUtil.response(List.class, simpleAlertTemplateVOs);
        } catch (Exception ex) {
            log.error("#%&template_error#%&获取自定义模版异常,{}", ex.getMessage(), ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    // Asks the service whether a template is in use before a pause or delete action, with the
    // action passed in the type path segment; the service's string answer is returned unchanged.
    @RequestMapping(value = "/ckeckUsed/{type}/{id}", method = RequestMethod.GET)
    public SendResponse<String> ckeckUsed(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                          @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                          @ApiParam(name = "id", value = "告警模板id", example = "", required = true) @PathVariable String id,
                                          @ApiParam(name = "type", value = "按钮类型暂停或删除", example = "", required = true) @PathVariable String type) {
        try {
            String result = alertTemplateService.ckeckUsed(accountId, type, id);
            return HttpResponseUtil.response(String.class, result);
        } catch (Exception ex) {
            log.error("#%&template_error#%&校验模版被使用的情况,{}", ex.getMessage(), ex);
            // Unlike the other read endpoints, the exception message is passed through as the 500
            // error text instead of code 100001.
            throw HttpUtil.throwException(500, ex.getMessage());
        }
    }
}
