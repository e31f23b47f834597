/*
 * Exposes REST endpoints for assignment logs: paged listing, listing a log's per-status incident
 * records, adding logs and plans, and receiving delivery callbacks. Every handler requires an
 * accountId header. Four handlers delegate to AssignLogService, while the callback reads and
 * writes through IncidentAssignLogDAO directly. Results are wrapped by HttpResponseUtil. On
 * errors, an HttpException is rethrown with its own code and message, and any other exception
 * becomes a 500 with code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.server.dao.IncidentAssignLogDAO;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinCallBack;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinResponse;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinResult;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AssignLogService;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 分派记录Controller
 *
 */
@Api(tags = "配置中心-分派记录")
@RestController
@RequestMapping(value = "/v1/artemis/assignlog")
public class AssignLogController {

    /**
     * Shared by all handlers; every error message starts with the same tag prefix, so log searches
     * can match this controller's failures.
     */
    private static final Logger log = LoggerFactory.getLogger(AssignLogController.class);

    @Autowired
    private AssignLogService assignLogService;

    @Autowired
    private IncidentAssignLogDAO incidentAssignLogDAO;

    /**
     * currentPage and pageSize are required ints, so Spring rejects a request missing either or
     * carrying a non-numeric value before this method body runs, outside the try block below.
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ApiOperation(value = "获取分派记录列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> listAssignLogs(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader(value = "accountId") String accountId,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true) @RequestParam(value = "currentPage") int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) @RequestParam(value = "pageSize") int pageSize,
            @ApiParam(name = "queryName", value = "查询条件", example = "") @RequestParam(value = "queryName", required = false) String queryName,
            @ApiParam(name = "status", value = "分派状态", example = "") @RequestParam(value = "status", required = false) String status) {
        try {
            // Only a non-empty queryName is passed through decodeParam; null or "" reaches the
            // service unchanged.
            if(StringUtils.isNotEmpty(queryName)){
                queryName = UrlEncoderUtils.decodeParam(queryName);
            }
            Page<AssignLog> result = assignLogService.list(accountId, status, queryName, currentPage, pageSize);
            return HttpResponseUtil.response(Page.class, result);
        } catch (HttpException e) {
            log.error("#%&assignlog_error#%&获取分派记录列表发生异常!", e);
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignlog_error#%&获取分派记录列表发生异常!", e);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Unlike queryName in the list endpoint, queryUser is handed to the service without decoding.
     */
    @RequestMapping(value = "/statuslist", method = RequestMethod.GET)
    @ApiOperation(value = "获取分派记录状态列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> listAssignLogByStatus(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader(value = "accountId") String accountId,
            @ApiParam(name = "id", value = "分派记录id", example = "", required = true) @RequestParam(value = "id") String id,
            @ApiParam(name = "status", value = "分派状态", example = "", required = true) @RequestParam(value = "status") String status,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true) @RequestParam(value = "currentPage") int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true) @RequestParam(value = "pageSize") int pageSize,
            @ApiParam(name = "queryUser", value = "查询用户条件", example = "", required = false) @RequestParam(value = "queryUser", required = false) String queryUser) {
        try {
            // The result is a page of IncidentLog rows rather than AssignLog rows, although it is
            // wrapped with the same raw Page type.
            Page<IncidentLog> result = assignLogService.listStatus(accountId, id, status, currentPage, pageSize, queryUser);
            return HttpResponseUtil.response(Page.class, result);
        } catch (HttpException e) {
            log.error("#%&assignlog_error#%&获取分派记录状态列表发生异常!", e);
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignlog_error#%&获取分派记录状态列表发生异常!", e);
            throw HttpUtil.throwException(500, 100001);
        }
    }


    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ApiOperation(value = "新增分派记录")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> addAssignRule(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader(value = "accountId") String accountId,
            @RequestBody AssignLog assignLog) {
        try {
            // The header value overwrites any accountId the request body carried, so the stored
            // log always belongs to the calling account.
            assignLog.setAccountId(accountId);
            assignLogService.add(assignLog);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&assignlog_error#%&添加分派记录发生异常！", e);
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignlog_error#%&添加分派记录发生异常！", e);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    @RequestMapping(value = "/addPlan", method = RequestMethod.POST)
    @ApiOperation(value = "新增分派计划")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<String> addAssignPlan(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader(value = "accountId") String accountId,
            @RequestBody AssignPlan assignPlan) {
        try {
            // As in add, the header accountId replaces the body's value. The error messages reuse
            // the add endpoint's wording.
            assignPlan.setAccountId(accountId);
            assignLogService.addPlan(assignPlan);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&assignlog_error#%&添加分派记录发生异常！", e);
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignlog_error#%&添加分派记录发生异常！", e);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    @RequestMapping(value = "/callback", method = RequestMethod.POST)
    @ApiOperation(value = "回调接口")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<LanXinResponse> callback(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader(value = "accountId") String accountId,
            @RequestBody LanXinCallBack lanXinCallBack) {
        try {
            // The accountId header is required here but not used by the callback logic.
            LanXinResponse response=null;
            String sendId=lanXinCallBack.getSendId();
            String eventId=lanXinCallBack.getEventId();
            // The log is located by the pair of send id and event id taken from the callback body.
            AssignLog assignLog = incidentAssignLogDAO.getAssignLogById(sendId,eventId);
            // An unknown log is reported inside a normal response with status "failed" and code
            // 100001, rather than through an HTTP error.
            if (assignLog == null) {
                response = new LanXinResponse("failed",100001,"assignLog is null");
                return HttpResponseUtil.response(LanXinResponse.class, response);
            }
            // The default is "failed". It flips to "success" if any result entry's status equals
            // "success" ignoring case. For example, results with statuses "FAILED" and "Success"
            // give "success", while a null or empty result list stays "failed".
            assignLog.setStatus("failed");
            ArrayList<LanXinResult> result = lanXinCallBack.getResult();
            if (CollectionUtils.isNotEmpty(result) && result.stream().anyMatch(s -> Strings.isNotBlank(s.getStatus()) && "success".equalsIgnoreCase(String.valueOf(s.getStatus())))) {
                assignLog.setStatus("success");
            }

            // On the first callback, the incoming result list is stored as JSON without any
            // merging.
            if (Strings.isBlank(assignLog.getNoticeResult())) {
                assignLog.setNoticeResult(JSON.toJSONString(result));
            } else {
                // On later callbacks, the stored JSON is parsed back into a list, and a null parse
                // is treated as an empty list.
                List<LanXinResult> parsed = JSONArray.parseArray(assignLog.getNoticeResult(), LanXinResult.class);
                List<LanXinResult> lanXinResults = parsed == null ? new ArrayList<>() : parsed;
                // Incoming entries are appended only if they are absent, compared with
                // LanXinResult's equals. For example, stored [A, B] plus incoming [B, C] becomes
                // [A, B, C]. If every incoming entry is already stored, noticeResult is left as it
                // was.
                if (CollectionUtils.isNotEmpty(result) && !lanXinResults.containsAll(result)) {
                    result.stream().filter(r -> !lanXinResults.contains(r)).forEach(lanXinResults::add);
                    assignLog.setNoticeResult(JSON.toJSONString(lanXinResults));
                }
            }
            // The action from the latest callback replaces any earlier one.
            assignLog.setAction(lanXinCallBack.getAction());
            // The updated log, with its status, merged results and action, is written back through
            // addIncidentAssignLog.
            incidentAssignLogDAO.addIncidentAssignLog(assignLog);

            // Code 100000 marks a processed callback, in contrast to 100001 used for the
            // missing-log case.
            response=new LanXinResponse("success",100000,"");
            return HttpResponseUtil.response(LanXinResponse.class,response);
        } catch (HttpException e) {
            log.error("#%&assignlog_error#%&回调接口发生异常！", e);
            throw HttpUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&assignlog_error#%&回调接口发生异常！", e);
            throw HttpUtil.throwException(500, 100001);
        }
    }
}
