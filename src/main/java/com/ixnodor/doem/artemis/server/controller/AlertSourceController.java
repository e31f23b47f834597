/*
 * Spring REST controller that lists, creates, edits, starts or stops, deletes, views, name-checks
 * and recycles or restores alert sources for the account given in the accountId header. Each write
 * endpoint builds a LogInfoDTO audit record first, fills in the user from UserService, validates
 * the request, hands the work to AlertSourceService, then marks the record true or false and
 * prints it through LogCollectUtil on both the success and the failure path. Validation failures
 * are raised as HttpException, mostly with 400, and any other exception becomes a 500 with message
 * code 100001. AlertPretreatmentService is used only when viewing a source, to turn its
 * pretreatment ids into names.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.constant.AlertSourceTypeEnum;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.LevelMapping;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertPretreatmentService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpResquestUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.MessageUtils;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRequest;
import com.ixnodor.doem.artemis.server.vo.AlertSourceResponse;
import com.ixnodor.doem.artemis.server.vo.AlertSourceStatusRequest;
import com.ixnodor.doem.artemis.server.vo.AlertSourceUpdateRequest;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * All endpoints sit under /v1/artemis/alertsource and take the account from the accountId request
 * header, so every service call is scoped to that account.
 */
@Api(tags = "配置中心-告警源")
@RequestMapping(value = "/v1/artemis/alertsource")
@RestController
public class AlertSourceController extends BaseController {

    /**
     * Every error log written by this class starts with the same "#%&alertsource_error#%&" prefix,
     * followed by the full stack trace from ExceptionUtils.
     */
    private static final Logger log = LoggerFactory.getLogger(AlertSourceController.class);
    /**
     * Module label copied into every audit record built here, so all alert source operations are
     * grouped under one module.
     */
    private static final String MODULE = "事件中心/配置/告警源";

    /**
     * Read only by saveAlertSource, which looks up per-type keys such as "tsb.compressed" and
     * "tsb.mergeField" to fill the field lists when algorithm merging is off.
     */
    @Autowired
    private Config config;
    @Autowired
    private UserService userService;
    @Autowired
    private AlertSourceService alertSourceService;
    @Autowired
    private AlertPretreatmentService alertPretreatmentService;

    /**
     * The SpEL expression splits the raw property on commas, so a value of "a,b" becomes a
     * two-element list; an empty property still yields a list holding one empty string.
     */
    @Value("#{'${kafka.compressed}'.split(',')}")
    private List<String> kafkaCompressed;
    @Value("#{'${kafka.mergeField}'.split(',')}")
    private List<String> kafkaMergeField;

    /**
     * 告警源列表
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ApiOperation(value = "告警源列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> listAlertSource(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                              @ApiParam(name = "name", value = "查询条件", required = false, example = "") @RequestParam(required = false) String name,
                                              @ApiParam(name = "currentPage", value = "当前页码", required = true, example = "") @RequestParam int currentPage,
                                              @ApiParam(name = "pageSize", value = "每页条目数", required = true, example = "") @RequestParam int pageSize,
                                              @ApiParam(name = "isAlgorithm",value="是否算法合并",required=true,example="") @RequestParam String isAlgorithm,
                                              @ApiParam(name = "isRecovered", value = "是否为回收列表", required = false, example = "") @RequestParam(required = false) Boolean isRecovered,
                                              @ApiParam(name = "types", value = "告警源类型", required = false, example = "逗号分割") @RequestParam(required = false) String types) {
        // Paged listing; the service does the filtering and paging, and this method only checks
        // the account, decodes the name and wraps the page.
        try {
            // A missing or empty account header is rejected with 400 before any query runs.
            if (accountId == null || "".equals(accountId)) {
                throw new HttpException(400, MessageUtils.getMsg(100003));
            }
            // The name filter arrives URL-encoded and is decoded only when non-empty, so null or
            // "" reaches the service unchanged.
            if (StringUtils.isNotEmpty(name)) {
                name = UrlEncoderUtils.decodeParam(name);
            }
            // isRecovered and types pass through untouched, so null means no filter and types
            // stays one comma-separated string for the service to split.
            Page<AlertSource> result = alertSourceService.listAlertSourceByRecovery(name, accountId, currentPage, pageSize, isAlgorithm, isRecovered, types);
            return HttpResponseUtil.response(Page.class, result);
        } catch (HttpException ex) {
            log.error("#%&alertsource_error#%&查询告警源列表异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&alertsource_error#%&查询告警源列表异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    //获取appkey
    @RequestMapping(value = "/appKey", method = RequestMethod.GET)
    @ApiOperation(value = "获取appKey")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> getAppKey() {
        // Each call returns a fresh random UUID string; nothing is saved here, so the key only
        // matters if the client later submits it as the appKey when adding a source.
        return HttpResponseUtil.response(String.class, UUID.randomUUID().toString());
    }


    /**
     * 保存告警源
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ApiOperation(value = "保存告警源")
    @ApiResponse(code = 201, message = "资源被正确的创建")
    @ResponseBody
    public Object saveAlertSource(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                  @ApiParam(name = "userId", value = "用户id", required = true, example = "") @RequestHeader String userId,
                                  @RequestBody AlertSourceRequest alertSourceVO,
                           HttpServletRequest request) {
        //日志收集相关
        String userIp = HttpResquestUtil.getIpAddr(request);
        // The audit record is built before the try block so that every catch branch can complete
        // and print it; the request body is serialized into it as the parameters.
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId)
                .setUserId(userId)
                .setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp())
                .setOperateType(OperateEnum.COMMON_CREATE.name())
                .setModule(MODULE)
                .setURI("/v1/artemis/alertsource/add")
                .setParamaters(JSON.toJSONString(alertSourceVO))
                .setTimestamp(System.currentTimeMillis());
        try {
            // The user is looked up first because the audit description needs the user name and
            // alias, even on paths that later fail validation.
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "新建告警源" + alertSourceVO.getName());
            String name;
            // The name is assigned inside the condition; a null body, null name or empty name is
            // rejected with 400.
            if (alertSourceVO == null || (name = alertSourceVO.getName()) == null || "".equals(name)) {
                log.error("#%&alertsource_error#%&保存告警源异常:告警源名称为空");
                throw new HttpException(400, MessageUtils.getMsg(200005));
            }
            // For the RESTAPI type, matched case-insensitively, a blank appKey is rejected; this
            // check runs before the general type validation below.
            if (AlertSourceTypeEnum.RESTAPI.getSourceName().equalsIgnoreCase(alertSourceVO.getType())
                    && Strings.isBlank(alertSourceVO.getAppKey())) {
                log.error("#%&alertsource_error#%&保存告警源异常:AppKey为空");
                throw new HttpException(400, MessageUtils.getMsg(200004));
            }

            //判断告警源类型是否合法
            String type;
            // The type must be non-blank and accepted by AlertSourceTypeEnum.valideType, otherwise
            // the request fails with a fixed 400 message.
            if ((type = alertSourceVO.getType()) == null
                    || StringUtils.isBlank(type)
                    || !AlertSourceTypeEnum.valideType(type)) {
                log.error("#%&alertsource_error#%&保存告警源异常:告警源类型错误, type:{}", type);
                throw new HttpException(400, "告警源类型错误!");
            }

            //算法合并关闭时，按告警源类型使用配置中的压缩字段和消息合并字段
            if (Strings.isBlank(alertSourceVO.getIsAlgorithm())
                    || "0".equalsIgnoreCase(alertSourceVO.getIsAlgorithm())) {
                // Runs only when isAlgorithm is blank or "0": for types tsb, jkb and ves the
                // submitted compressed and merge fields are replaced by the config lists; the
                // switch compares exactly, so any other type keeps what the client sent.
                switch (type) {
                    case "tsb":
                        alertSourceVO.setCompressedFields(config.getStringList("tsb.compressed"));
                        alertSourceVO.setMergeField(config.getStringList("tsb.mergeField"));
                        break;
                    case "jkb":
                        alertSourceVO.setCompressedFields(config.getStringList("jkb.compressed"));
                        alertSourceVO.setMergeField(config.getStringList("jkb.mergeField"));
                        break;
                    case "ves":
                        alertSourceVO.setCompressedFields(config.getStringList("ves.compressed"));
                        alertSourceVO.setMergeField(config.getStringList("ves.mergeField"));
                        break;
                }
            }
            String tokenFromOtherOS = null;
            // Types flagged by validateTypeExistToken must carry a non-blank tokenFromOtherOS, and
            // the 400 message names the type.
            if (AlertSourceTypeEnum.validateTypeExistToken(type)) {
                tokenFromOtherOS = alertSourceVO.getTokenFromOtherOS();
                if (StringUtils.isBlank(tokenFromOtherOS)) {
                    log.error("#%&alertsource_error#%&保存告警源异常:告警源{}的token为空错误", type);
                    throw new HttpException(400, "告警源" + type + "的token为空错误");
                }
            }
            // Kafka sources need both an ipPort and a topic; either blank fails with 400 before
            // anything is saved.
            if (type.equals(AlertSourceTypeEnum.KAFKA.getSourceName())) {
                if (StringUtils.isBlank(alertSourceVO.getIpPort())) {
                    log.error("#%&alertsource_error#%&保存告警源异常:告警源{}的IpPort为空错误", type);
                    throw new HttpException(400, "告警源" + type + "的IpPort为空错误");
                }
                if (StringUtils.isBlank(alertSourceVO.getTopic())) {
                    log.error("#%&alertsource_error#%&保存告警源异常:告警源{}的Topic为空错误", type);
                    throw new HttpException(400, "告警源" + type + "的Topic为空错误");
                }
            } else if (type.equals(AlertSourceTypeEnum.PROMETHEUS.getSourceName()) && CollectionUtils.isNotEmpty(alertSourceVO.getLevelMappings())) {
                // For Prometheus, every comma-separated level across all mappings must be unique;
                // for example, mappings "critical,high" and "high" fail because "high" is added to
                // the set twice. Values are not trimmed, so "high" and " high" count as different.
                Set<String> valueSet = new HashSet<>();
                for (LevelMapping levelMapping : alertSourceVO.getLevelMappings()) {
                    if (StringUtils.isNotEmpty(levelMapping.getPrometheusLevel())) {
                        String[] levels = levelMapping.getPrometheusLevel().split(",");
                        for (int i = 0; i < levels.length; i++) {
                            if (!valueSet.add(levels[i])) {
                                log.error("#%&alertsource_error#%&保存告警源异常:告警源{}的告警级别配置重复", type);
                                throw new HttpException(400, "告警源" + type + "的告警级别配置重复");
                            }
                        }
                    }
                }
            }

            // Only after every check passes is the source saved; the audit record is then printed
            // as successful and the saved entity is returned.
            AlertSource alertSource = alertSourceService.saveAlertSource(accountId, alertSourceVO);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(AlertSource.class, alertSource);
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&保存告警源异常:{}", ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
            return HttpResponseUtil.responseErrorWithMsg(String.class, null, e.getMessage());
        } catch (BaseException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&保存告警源异常:{}", ExceptionUtils.getStackTrace(e));
            return HttpResponseUtil.responseErrorWithMsg(String.class, null, e.getMessage());
        } catch (Exception e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&保存告警源异常:{}", ExceptionUtils.getStackTrace(e));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * 修改告警源信息
     *
     * @param accountId     账号id
     * @param id            告警源id
     */
    @RequestMapping(value = "/modify/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "修改告警源")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> modifyAlertSource(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                                  @ApiParam(name = "userId", value = "用户id", required = true, example = "") @RequestHeader String userId,
                                                  @ApiParam(name = "id", value = "告警源id", required = true, example = "") @PathVariable String id,
                                                  @RequestBody AlertSourceUpdateRequest alertSourceVO,
                                                  HttpServletRequest request) {
        //日志收集相关
        String userIp = HttpResquestUtil.getIpAddr(request);
        // The audit record's URI includes the path id, so each edit is logged against the source
        // it targets.
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId)
                .setUserId(userId)
                .setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp())
                .setOperateType(OperateEnum.COMMON_UPDATE.name())
                .setModule(MODULE)
                .setURI("/v1/artemis/alertsource/modify/" + id)
                .setParamaters(JSON.toJSONString(alertSourceVO))
                .setTimestamp(System.currentTimeMillis());
        try {
            // As in save, the user is fetched before validation so the description can name both
            // the user and the submitted source name.
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "编辑告警源" + alertSourceVO.getName());
            // Edits check the account, body, name, type and token only; the appKey, Kafka and
            // Prometheus checks and the config field overwrite from save do not run here.
            if (accountId == null || "".equals(accountId)) {
                throw new HttpException(400, MessageUtils.getMsg(100003));
            }
            if (alertSourceVO == null) {
                throw new HttpException(400, MessageUtils.getMsg(200005));
            }
            String name = alertSourceVO.getName();
            if (name == null || "".equals(name)) {
                throw new HttpException(400, MessageUtils.getMsg(200005));
            }
            //判断告警源类型是否合法
            String type;
            if ((type = alertSourceVO.getType()) == null
                    || StringUtils.isBlank(type)
                    || !AlertSourceTypeEnum.valideType(type)) {
                log.error("#%&alertsource_error#%&保存告警源异常:告警源类型错误");
                throw new HttpException(400, "告警源类型错误!");
            }
            String tokenFromOtherOS = null;
            if (AlertSourceTypeEnum.validateTypeExistToken(type)) {
                tokenFromOtherOS = alertSourceVO.getTokenFromOtherOS();
                if (StringUtils.isBlank(tokenFromOtherOS)) {
                    log.error("#%&alertsource_error#%&保存告警源异常:告警源{}的token为空错误", type);
                    throw new HttpException(400, "告警源" + type + "的token为空错误");
                }
            }
            // The service receives the path id and the whole update body, and the response is the
            // fixed string "success".
            alertSourceService.modifyAlertSource(accountId, id, alertSourceVO);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            // Besides LogCollectUtil, the full audit record is also written to the application log
            // at info level.
            log.info("LogCollectUtil.printLog:"+JSON.toJSONString(logInfoDTO));
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            logInfoDTO.setResult(false).setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&保存告警源异常{}", ExceptionUtils.getStackTrace(e));
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&保存告警源异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * 设置告警源状态
     */
    @RequestMapping(value = "/status/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "设置告警源状态")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> doSetAlertSourceStatus(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                                       @ApiParam(name = "userId", value = "用户id", required = true, example = "") @RequestHeader String userId,
                                                       @ApiParam(name = "id", value = "告警源id", required = true, example = "") @PathVariable String id,
                                                       @RequestBody AlertSourceStatusRequest alertSource,
                                                       HttpServletRequest request) {
        //日志收集相关
        String userIp = HttpResquestUtil.getIpAddr(request);
        // Status is read from the body before the try block, and the operate type is left unset
        // until the status decides it below.
        String status = alertSource.getStatus();
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId)
                .setUserId(userId)
                .setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp())
                .setModule(MODULE)
                .setURI("/v1/artemis/alertsource/status/" + id)
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias());
            // An empty id is rejected, then a blank status, each with its own message code.
            if (id == null || "".equals(id)) {
                throw new HttpException(400, MessageUtils.getMsg(200009));
            }
            if (StringUtils.isBlank(status)) {
                throw new HttpException(400, MessageUtils.getMsg(200010));
            }
            String desc = "";
            // Only "started", in any case, is logged as a start; every other non-blank value is
            // logged as a stop, so "paused" is recorded as COMMON_STOP and sent to the service as
            // "PAUSED".
            if (status.equalsIgnoreCase("started")) {
                logInfoDTO.setOperateType(OperateEnum.COMMON_START.name());
                desc = user.getName() + "启动告警源";
            } else {
                logInfoDTO.setOperateType(OperateEnum.COMMON_STOP.name());
                desc = user.getName() + "停止告警源";
            }
            // The lookup only supplies the name for the audit description; when the source is
            // missing, the id and a not-found note are logged instead and the status change is
            // still attempted.
            AlertSource alertSourceVO = alertSourceService.doGetAlertSource(accountId, id);
            if (alertSourceVO == null) {
                logInfoDTO.setDescription(desc + id + ", " + "该条数据不存在");
            } else {
                logInfoDTO.setDescription(desc + alertSourceVO.getName());
            }
            // Status is upper-cased before storing, so "started" and "Started" both reach the
            // service as "STARTED".
            alertSourceService.doSetAlertSourceStatus(accountId, id, status.toUpperCase());
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "");
        } catch (HttpException ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&设置告警源状态异常, {}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&设置告警源状态异常,{}", ExceptionUtils.getStackTrace(ex));
            ex.printStackTrace();
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * 删除告警源
     */
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "删除告警源")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> deleteAlertSource(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                                  @ApiParam(name = "userId", value = "用户id", required = true, example = "") @RequestHeader String userId,
                                                  @ApiParam(name = "id", value = "告警源id", required = true, example = "") @PathVariable String id,
                                                  HttpServletRequest request) {
        //日志收集相关
        String userIp = HttpResquestUtil.getIpAddr(request);
        // The delete audit record gets COMMON_DELETE up front, since the operation type does not
        // depend on the request.
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId)
                .setUserId(userId)
                .setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp())
                .setOperateType(OperateEnum.COMMON_DELETE.name())
                .setModule(MODULE)
                .setURI("/v1/artemis/alertsource/delete/" + id)
                .setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId,userId);
            logInfoDTO.setUserName(user.getUserAlias());
            // An empty id fails with 400 before any lookup.
            if (id == null || id.equals("")) {
                throw new HttpException(400, MessageUtils.getMsg(200009));
            }
            // As with status, the fetch only names the source in the audit description; the delete
            // call is made even when the source is not found.
            AlertSource alertSourceVO = alertSourceService.doGetAlertSource(accountId, id);
            if (alertSourceVO == null) {
                logInfoDTO.setDescription(user.getName() + "删除告警源" + id + "," + "该条数据不存在");
            } else {
                logInfoDTO.setDescription(user.getName() + "删除告警源" + alertSourceVO.getName());
            }
            alertSourceService.deleteAlertSource(accountId, id);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "");
        } catch (HttpException ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&删除告警源异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&删除告警源异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Read-only view that needs no user header and writes no audit record; it returns 404 when the
     * source does not exist or its status equals the DELETED enum name, and otherwise copies the
     * entity into an AlertSourceResponse and resolves pretreatment names.
     */
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "查看告警源")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<AlertSourceResponse> doGetAlertSource(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                                @ApiParam(name = "id", value = "告警源id", required = true, example = "") @PathVariable String id) {
        try {
            if (id == null || id.equals("")) {
                throw new HttpException(400, MessageUtils.getMsg(200009));
            }
            AlertSource alertSourceVO = alertSourceService.doGetAlertSource(accountId, id);
            // A source that still exists but is marked DELETED is treated exactly like a missing
            // one.
            if (alertSourceVO == null || alertSourceVO.getStatus().equals(AlertSourceStatusEnum.DELETED.name())) {
                throw new HttpException(404, MessageUtils.getMsg(200011));
            }
            // Called before the fields are copied, so any message times it sets on the entity
            // appear in the first and most recent accepted-message times below.
            alertSourceService.setAlertSourceReceiveMessageTime(alertSourceVO);
            // Fields are copied one by one, so a field added to AlertSource shows up in the
            // response only if a setter call is added here.
            AlertSourceResponse alertSourceResponse = new AlertSourceResponse();
            alertSourceResponse.setAppKey(alertSourceVO.getAppKey());
            alertSourceResponse.setId(alertSourceVO.getId());
            alertSourceResponse.setCreateTime(alertSourceVO.getCreateTime());
            alertSourceResponse.setName(alertSourceVO.getName());
            alertSourceResponse.setStatus(alertSourceVO.getStatus());
            alertSourceResponse.setFirstAcceptedMessageTime(alertSourceVO.getFirstAcceptedMessageTime());
            alertSourceResponse.setRecentlyAcceptedMessageTime(alertSourceVO.getRecentlyAcceptedMessageTime());
            alertSourceResponse.setType(alertSourceVO.getType());
            alertSourceResponse.setTokenFromOtherOS(alertSourceVO.getTokenFromOtherOS());
            alertSourceResponse.setCompressedFields(alertSourceVO.getCompressedFields());
            alertSourceResponse.setMergeField(alertSourceVO.getMergeField());
            alertSourceResponse.setIpPort(alertSourceVO.getIpPort());
            alertSourceResponse.setTopic(alertSourceVO.getTopic());
            alertSourceResponse.setGroupId(alertSourceVO.getGroupId());
            alertSourceResponse.setOffset(alertSourceVO.getOffset());
            alertSourceResponse.setLevelMappings(alertSourceVO.getLevelMappings());
            alertSourceResponse.setPretreatmentIds(alertSourceVO.getPretreatmentIds());
            // Each pretreatment id costs one service lookup, and ids whose lookup returns null are
            // skipped; for ids [p1, p2, p3] with p2 missing, the names are [n1, n3], so names and
            // ids need not line up by position. With no ids, the names are never set.
            if (CollectionUtils.isNotEmpty(alertSourceResponse.getPretreatmentIds())) {
                List<String> pretreatmentNameList = new ArrayList<>();
                for (String pretreatmentId : alertSourceResponse.getPretreatmentIds()) {
                    AlertPretreatment alertPretreatment = alertPretreatmentService.getAlertPretreatment(accountId, pretreatmentId);
                    if (alertPretreatment != null) {
                        pretreatmentNameList.add(alertPretreatment.getName());
                    }
                }
                alertSourceResponse.setPretreatmentNames(pretreatmentNameList);
            }
            return HttpResponseUtil.response(AlertSourceResponse.class, alertSourceResponse);
        } catch (HttpException ex) {
            log.error("#%&alertsource_error#%&查看告警源异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&alertsource_error#%&查看告警源异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    /**
     * The service returns false for a duplicate name or one still in the recycle list; that case
     * is sent back as an error response body, not as an exception.
     */
    @RequestMapping(value = "/checkname", method = RequestMethod.POST)
    @ApiOperation(value = "校验告警源名字")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> checkNameDuplicate(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                                   @RequestBody CheckNameRequest request) {
        try {
            // Both the id and the name from the body go to the service, which decides how the id
            // affects the duplicate check.
            if (!alertSourceService.checkAlertSourceNameDuplicate(accountId, request.getId(), request.getName())) {
                return HttpResponseUtil.responseError(String.class, "告警源名称重复或者在回收列表中存在");
            }
            return HttpResponseUtil.response(String.class, "ok");
        } catch (HttpException ex) {
            log.error("#%&alertsource_error#%&校验告警源名字异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&alertsource_error#%&校验告警源名字异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * <p>
     * 告警源回收恢复
     * </p>
     */
    @RequestMapping(value = "/recovery", method = RequestMethod.POST)
    @ApiOperation(value = "告警源回收恢复接口")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> recovery(@ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
                                         @ApiParam(name = "userId", value = "用户id", required = true, example = "") @RequestHeader String userId,
                                         @RequestBody AlertSourceRecovery alertSourceRecovery, HttpServletRequest request) {
        // The recovery status flag chooses the operation: true recycles the source and false
        // restores it.
        String userIp = HttpResquestUtil.getIpAddr(request);
        Boolean status = alertSourceRecovery.getRecoveryStatus();
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId)
                .setUserId(userId)
                .setUserIp(userIp)
                .setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp())
                .setModule(MODULE)
                .setURI("/v1/artemis/alertsource/recovery")
                .setTimestamp(System.currentTimeMillis());
        // The user lookup runs before the try block, so a failure there is neither caught nor
        // audited by this method.
        User user = userService.doGetUser(accountId,userId);
        logInfoDTO.setUserName(user.getUserAlias());
        String desc = "";
        try {
            // The flag also sets the audit operation type: RECYCLED for true, RESTORED for false,
            // with the description built from the name in the request body.
            if (status) {
                logInfoDTO.setOperateType(OperateEnum.RECYCLED.name());
                desc = user.getName() + "回收告警源" + alertSourceRecovery.getName();
            } else {
                logInfoDTO.setOperateType(OperateEnum.RESTORED.name());
                desc = user.getName() + "恢复告警源" + alertSourceRecovery.getName();
            }

            logInfoDTO.setDescription(desc);
            // A false result from the service is treated as a failed recycle or restore; it is
            // audited and returned as an error response rather than thrown.
            if (!alertSourceService.doAlertSourceRecovery(accountId, alertSourceRecovery)) {
                logInfoDTO.setResult(false).setExceptions("告警源回收/恢复失败");
                LogCollectUtil.printLog(logInfoDTO);
                return HttpResponseUtil.responseError(String.class, "告警源回收/恢复失败");
            }
            // The request parameters are attached to the audit record only once the outcome is
            // known, on the success path here and in both catch branches.
            logInfoDTO.setResult(true).setParamaters(JSON.toJSONString(alertSourceRecovery));
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage()).setParamaters(JSON.toJSONString(alertSourceRecovery));
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&告警源回收/恢复异常,{}", ExceptionUtils.getStackTrace(ex));
            return HttpResponseUtil.responseError(String.class, ex.getMessage());
        } catch (Exception ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage()).setParamaters(JSON.toJSONString(alertSourceRecovery));
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsource_error#%&告警源回收/恢复异常,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }
}
