/*
 * Manages incident log entries over HTTP: paging the log of one incident, adding a manual entry,
 * and deleting an entry by id, all scoped to the accountId header. Every call goes to the
 * IncidentLogService bean named "IncidentLogCacheServiceImpl", chosen by name over any other
 * implementation. A blank incident id is rejected with HTTP 400 and code 200020 before the service
 * is touched. Any exception from the service becomes HTTP 500 with code 100001. The add and delete
 * calls pause after the service returns, before replying.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.vo.ManualIncidentLogVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "事件-事件记录")
@RequestMapping("/v1/artemis/incidentlog")
@RestController
public class IncidentLogController {
    private static final Logger log = LoggerFactory.getLogger(IncidentLogController.class);

    /**
     * The qualifier picks the implementation by bean name, so if no bean carries that name,
     * autowiring of this controller fails at startup.
     */
    @Autowired
    @Qualifier("IncidentLogCacheServiceImpl")
    private IncidentLogService incidentLogService;


    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ApiOperation("根据事件获取事件日志列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> list(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "incidentId", value = "事件id", example = "")
            @RequestParam(required = false) String incidentId,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true)
            @RequestParam int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true)
            @RequestParam int pageSize
    ) {
        // incidentId is declared optional, so a missing parameter reaches this check and gets the
        // 400 with code 200020 rather than Spring's own missing-parameter error. Blank strings
        // such as "  " are rejected the same way.
        if (StringUtils.isBlank(incidentId)) {
            log.error("#%&incident_log_error#%&根据事件获取事件日志列表, " +
                    "事件{}不允许为空", incidentId);
            throw HttpResponseUtil.throwException(HttpStatus.BAD_REQUEST.value(), 200020);
        }
        try {
            // currentPage and pageSize are passed through unchecked; their range and whether pages
            // start at 0 or 1 are left to the service.
            return HttpResponseUtil.response(incidentLogService.pageIncidentLog(accountId, incidentId,
                    currentPage, pageSize));
        } catch (Exception ex) {
            // The trace is printed to standard error, while the log line below keeps only the
            // message.
            ex.printStackTrace();
            log.error("#%&incident_log_error#%&根据事件获取事件日志列表, " + ex.getMessage());
            throw HttpResponseUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    100001);
        }
    }


    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ApiOperation("添加事件日志")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> addManualLog(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
            @RequestHeader String userId,
            @RequestBody ManualIncidentLogVo manualIncidentLogVo
    ) {
        // The body's incident id must be non-blank; accountId and userId come from the headers,
        // not the body.
        if (StringUtils.isBlank(manualIncidentLogVo.getIncidentId())) {
            log.error("#%&incident_log_error#%&添加事件日志, 事件id不允许为空");
            throw HttpResponseUtil.throwException(HttpStatus.BAD_REQUEST.value(), 200020);
        }
        try {
            incidentLogService.manualAddIncidentLog(accountId, userId, manualIncidentLogVo);
            // 等待 1.5 秒后再返回
            Thread.sleep(1500);
            return HttpResponseUtil.response(String.class, "");
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("#%&incident_log_error#%&添加事件日志, " + ex.getMessage());
            throw HttpResponseUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    100001);
        }
    }


    @RequestMapping(value = "/delete", method = RequestMethod.GET)
    @ApiOperation("删除事件日志")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> deleteLog(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "id", value = "日志记录id", example = "", required = true)
            @RequestParam String id
    ) {
        try {
            // Unlike add, the id is not checked for blank here, so the outcome is up to the
            // service, and any failure maps to the same 500.
            incidentLogService.deleteIncidentLog(accountId, id);
            // 等待 1.5 秒后再返回
            Thread.sleep(1500);
            return HttpResponseUtil.response(String.class, "");
        } catch (Exception ex) {
            log.error("#%&incident_log_error#%&删除事件日志, " + ex.getMessage());
            throw HttpResponseUtil.throwException(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    100001);
        }
    }


}
