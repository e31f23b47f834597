/*
 * REST endpoints under /v1/artemis/alertpretreatment for managing an account's alert pretreatment
 * rules: create, check a name, page through, fetch, update, delete, start or stop, and export or
 * import them as text templates. Each handler takes the account and user from request headers,
 * checks its inputs, hands the work to AlertPretreatmentService, and wraps the result with
 * HttpResponseUtil. Create and update first look up the calling user through UserService so its
 * name can be stamped on the rule. Errors follow one pattern in the JSON handlers: an
 * HttpException is logged and rethrown with its own HTTP code and message, and anything else
 * becomes a 500 with code 100001. The only state is the two injected services.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertPretreatmentService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.MessageUtils;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * Every log line in this controller starts with a "#%&...#%&" tag, so log filters can match on it;
 * keep that prefix when adding log statements.
 */
@Api(tags = "事件中心-告警消息预处理")
@RequestMapping(value = "/v1/artemis/alertpretreatment")
@RestController
public class AlertPretreatmentController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(AlertPretreatmentController.class);

    private static final String MODULE = "事件中心/配置/告警预处理";

    /**
     * Used only by add and modify, to turn the userId header into the display name stored on the
     * rule.
     */
    @Autowired
    private UserService userService;

    @Autowired
    private AlertPretreatmentService alertPretreatmentService;

    /**
     * Returns the id that the service assigns to the new rule. At creation the creator and the
     * modifier are both set to the calling user, so a new rule starts with matching creator and
     * modifier fields.
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ApiOperation(value = "增加告警预处理规则")
    @ApiResponse(code = 201, message = "OK")
    @ResponseBody
    public SendResponse<String> addAlertAlertPretreatment(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                          @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                                          @ApiParam(name = "alertPretreatment", value = "告警预处理请求体json", example = "", required = true) @RequestBody AlertPretreatment alertPretreatment,
                                                          HttpServletRequest request) {

        try {
            // A missing or empty accountId header is rejected with HTTP 400 and code 100003 before
            // any service call; userId is not checked here.
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }

            // If the lookup returns null, user.getName() throws a NullPointerException, which
            // falls into the generic catch below and becomes a 500.
            User user = userService.doGetUser(accountId, userId);
            // Any creator or modifier values sent in the request body are overwritten with the
            // server-side user.
            alertPretreatment.setCreator(user.getName());
            alertPretreatment.setCreatorId(userId);
            alertPretreatment.setModifier(user.getName());
            alertPretreatment.setModifierId(userId);
            String id = alertPretreatmentService.addAlertPretreatment(accountId, alertPretreatment);
            return HttpResponseUtil.response(String.class, id);
        } catch (HttpException e) {
            log.error("#%&alertpretreatment_error#%&新增告警预处理规则失败。错误码：" + e.getStatusCode(), e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&alertpretreatment_error#%&新增告警预处理规则 未处理异常。", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * The reply is always "success" when checkName returns normally, so any rejection of the name
     * has to reach the client as an exception from the service.
     */
    @RequestMapping(value = "/checkname", method = RequestMethod.POST)
    @ApiOperation(value = "校验名称是否重复")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> checkName(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                          @ApiParam(name = "request", value = "请求体json", example = "", required = true) @RequestBody CheckNameRequest request) {

        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // Both the name and the id from the request body are passed on; the id may be null,
            // and the controller does not check it.
            alertPretreatmentService.checkName(accountId, request.getName(), request.getId());
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&alertpretreatment_error#%&校验名称校验失败，失败码：" + e.getStatusCode(), e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&alertpretreatment_error#%&检查名称 未处理异常！！", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Returns one page of rules, optionally filtered by status and by name. currentPage and
     * pageSize are required int query parameters and are passed through without range checks.
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ApiOperation(value = "获取告警预处理规则列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> listAlertPretreatments(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                     @ApiParam(name = "status", value = "状态", example = "started|stopped") @RequestParam(required = false) String status,
                                                     @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true) @RequestParam int currentPage,
                                                     @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) @RequestParam int pageSize,
                                                     @ApiParam(name = "queryName", value = "根据名称查询", example = "") @RequestParam(required = false) String queryName) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // The status filter is validated only when present. It is case-insensitive because it
            // is upper-cased before StatusEnum.valueOf, so "Started" resolves to the STARTED
            // constant.
            if (StringUtils.isNotEmpty(status)) {
                StatusEnum statusEnum = null;
                try {
                    // valueOf throws IllegalArgumentException for a name that matches no constant;
                    // that exception is swallowed here so statusEnum stays null and the check
                    // below rejects it.
                    statusEnum = StatusEnum.valueOf(status.toUpperCase());
                } catch (IllegalArgumentException ignored) {
                    // unknown status, reported below
                }
                if (statusEnum == null) {
                    // An unknown status such as "paused" ends here with HTTP 400 and code 141017.
                    throw new HttpException(400, 141017);
                }
            }
            // The raw status string is passed on, not the resolved enum, so the service sees it in
            // the caller's casing, for example "Started".
            Page<AlertPretreatment> alertPretreatmentPage = alertPretreatmentService.listAlertPretreatments(accountId, status, currentPage, pageSize, queryName);
            // The whole page is serialized with fastjson for the info log, so log volume grows
            // with pageSize.
            log.info("#%&alertpretreatment_info#%&获取告警预处理规则列表:" + JSON.toJSONString(alertPretreatmentPage));
            return HttpResponseUtil.response(Page.class, alertPretreatmentPage);
        } catch (HttpException e) {
            log.error("#%&alertpretreatment_error#%&获取告警预处理规则列表失败。错误码：" + e.getStatusCode(), e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&alertpretreatment_error#%&获取告警预处理规则列表 未处理异常。", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Looks up one rule by the path id within the header's account; what happens when the id is
     * not found is left to the service.
     */
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "获取告警预处理规则")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<AlertPretreatment> getAlertPretreatment(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                                @ApiParam(name = "id", value = "告警预处理规则id", example = "", required = true) @PathVariable String id) {

        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            AlertPretreatment alertPretreatment = alertPretreatmentService.getAlertPretreatment(accountId, id);
            return HttpResponseUtil.response(AlertPretreatment.class, alertPretreatment);
        } catch (HttpException e) {
            log.error("#%&alertpretreatment_error#%&获取告警预处理规则失败。错误码：", e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&alertpretreatment_error#%&获取告警预处理规则 未处理异常。", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Updates the rule named by the path id. Only the modifier fields are stamped, so creator data
     * comes from the request body.
     */
    @RequestMapping(value = "/modify/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "更新告警预处理规则")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> modifyAlertPretreatment(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                        @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                                        @ApiParam(name = "id", value = "告警预处理规则id", example = "", required = true) @PathVariable String id,
                                                        @ApiParam(name = "alertPretreatment", value = "告警预处理规则请求体json", example = "", required = true) @RequestBody AlertPretreatment alertPretreatment,
                                                        HttpServletRequest request) {
        try {
            // This log runs before the accountId check, so even requests that are then rejected
            // are recorded with their full body.
            log.info("#%&alertpretreatment_info#%&alert pretreatment modifyAlertPretreatment id:{},AlertPretreatment:{}", id, JSON.toJSONString(alertPretreatment));

            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // The path id always replaces any id in the body, so the body cannot redirect the
            // update to another rule.
            alertPretreatment.setId(id);

            User user = userService.doGetUser(accountId, userId);
            alertPretreatment.setModifier(user.getName());
            alertPretreatment.setModifierId(userId);

            alertPretreatmentService.modifyAlertPretreatment(accountId, alertPretreatment);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&alertpretreatment_error#%&更新告警预处理规则失败。错误码：" + e.getStatusCode(), e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&alertpretreatment_error#%&更新告警预处理规则 未处理异常。", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Deletes by path id within the account. The userId header and the servlet request are
     * accepted but not passed to the service.
     */
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
    @ApiOperation(value = "删除告警预处理规则")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> deleteAlertPretreatment(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                        @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                                        @ApiParam(name = "id", value = "告警预处理规则id", example = "", required = true) @PathVariable String id,
                                                        HttpServletRequest request) {
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }

            log.info("#%&alertpretreatment_info#%&alert pretreatment delete id:{}", id);
            alertPretreatmentService.deleteAlertPretreatment(accountId, id);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&alertpretreatment_error#%&删除告警预处理规则失败。失败码：", e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&alertpretreatment_error#%&删除告警预处理规则 未处理异常。", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Switches a rule between the two states named in the path. Unlike the other JSON handlers, it
     * does not check the accountId header.
     */
    @RequestMapping(value = "/status/{id}/{status}", method = RequestMethod.POST)
    @ApiOperation(value = "设置告警预处理状态")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> doSetAlertPretreatmentStatus(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                             @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId,
                                                             @ApiParam(name = "id", value = "告警预处理配置id", example = "", required = true) @PathVariable String id,
                                                             @ApiParam(name = "status", value = "告警预处理配置状态", example = "status｜stopped", required = true) @PathVariable String status,
                                                             HttpServletRequest request
    ) {
        try {
            // 1. 入参校验
            if (id == null || "".equals(id)) {
                throw new HttpException(400, MessageUtils.getMsg(200009));
            }
            // The check passes only when the lower-cased path value equals the toString of STARTED
            // or STOPPED, so the path segment's casing does not matter to this check.
            if (!(StatusEnum.STARTED.toString().equals(status.toLowerCase()) || StatusEnum.STOPPED.toString().equals(status.toLowerCase()))) {
                throw new HttpException(400, MessageUtils.getMsg(200010));
            }

            // 2. 逻辑处理
            alertPretreatmentService.modifyAlertPretreatmentStatus(accountId, id, status, userId);
            // A successful status change returns an empty string, not "success" as the other write
            // endpoints do.
            return HttpResponseUtil.response(String.class, "");
        } catch (HttpException ex) {
            log.error("#%&alertPretreatment_error#%&设置告警预处理状态异常, {}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&alertPretreatment_error#%&设置告警预处理状态异常,{}", ExceptionUtils.getStackTrace(ex));
            ex.printStackTrace();
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Streams the export straight to the servlet response, so nothing is returned. Filters are
     * optional: template ids, a name, and a status.
     */
    @RequestMapping(value = "/export", method = RequestMethod.GET)
    @ApiOperation(value = "导出模版")
    public void exportTemplate(HttpServletResponse response,
                               @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                               @ApiParam(name = "templateId", value = "告警模板id", example = "") @RequestParam(required = false) String templateId,
                               @ApiParam(name = "queryName", value = "查询name", example = "") @RequestParam(required = false) String queryName,
                               @ApiParam(name = "status", value = "启动停止状态", example = "") @RequestParam(required = false) String status) {
        try {
            // queryName is URL-decoded again here before use; if it is absent, it stays null.
            if (StringUtils.isNotEmpty(queryName)) {
                queryName = UrlEncoderUtils.decodeParam(queryName);
            }
            String[] templateIds = null;
            // templateId is a comma-separated list; "a,b" becomes ["a","b"]. When it is absent or
            // empty, templateIds stays null.
            if (StringUtils.isNotEmpty(templateId)) {
                templateIds = templateId.split(",");
            }
            this.alertPretreatmentService.exportAlertPretreatmentTemplate(response, accountId, templateIds, queryName, status);
        } catch (Exception ex) {
            log.error("#%&template_error#%&导出模版异常, {}", ExceptionUtils.getStackTrace(ex));
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Takes an uploaded template file as multipart data and hands it, along with the response and
     * the account and user ids, to the service.
     */
    @RequestMapping(value = "/import", method = RequestMethod.POST)
    @ApiOperation(value = "导入模版")
    public SendResponse<String> importTemplate(HttpServletResponse response,
                                               MultipartFile file,
                                               @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                               @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId) {
        // The file-name checks run outside the try block, so their exceptions reach the client as
        // they are and are not logged.
        String fileName = file.getOriginalFilename();
        if (StringUtils.isEmpty(fileName)) {
            throw HttpUtil.throwException(500, "没有导入文件");
        }
        // The suffix is checked only when the name contains a dot, and the check is
        // case-sensitive: "rules.txt" and "a.b.txt" pass, "rules.TXT" is rejected, and "rules"
        // with no dot is accepted.
        if (fileName.lastIndexOf(".") != -1) {
            String lastName = fileName.substring(fileName.lastIndexOf("."));
            if (!".txt".equals(lastName)) {
                throw HttpUtil.throwException(500, "文件名格式不正确, 请使用后缀名为.txt的文件");
            }
        }
        try {
            // Any exception from the import, whatever its cause, is answered with a 500 and code
            // 100001.
            this.alertPretreatmentService.importAlertPretreatmentTemplate(response, accountId, userId, file);
            return HttpResponseUtil.response(String.class, "success");
        } catch (Exception ex) {
            log.error("#%&template_error#%&导入模版异常, {}", ExceptionUtils.getStackTrace(ex));
            throw HttpUtil.throwException(500, 100001);
        }
    }
}
