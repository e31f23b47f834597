/*
 * Answers alert queries for one incident: a paged, optionally filtered alert list and a per-level
 * count summary, both delegating to AlertService with the tenant from the accountId header. Each
 * endpoint rejects a blank incidentId with HTTP 400 and code 200020 and logs the request at info
 * level. Any exception is logged with its full stack trace and converted into HTTP 500 with code
 * 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.AlertVO;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;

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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "事件-警报信息查询")
@RequestMapping("/v1/artemis/alert")
@RestController
public class IncidentMessageGroupRelationController {
    private static final Logger log = LoggerFactory.getLogger(IncidentMessageGroupRelationController.class);

    @Autowired
    private AlertService alertService;

    @GetMapping("/list")
    @ApiOperation("根据指定事件ID获取警报列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<Page> getAlertsByIncidentId(
            @ApiParam(name = "accountId", value = "accountId", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "incidentId", value = "事件id", example = "", required = true)
            @RequestParam String incidentId,
            @ApiParam(name = "level", value = "告警级别", example = "WARNING")
            @RequestParam(required = false) String level,
            @ApiParam(name = "query", value = "搜索项", example = "")
            @RequestParam(required = false) String query,
            @ApiParam(name = "currentPage", value = "当前页码", example = "1", required = true)
            @RequestParam int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", example = "10", required = true)
            @RequestParam int pageSize) {

        // The parameter is required, so Spring already rejects a missing one; this check catches
        // an empty or whitespace-only value, such as "incidentId=", that Spring lets through.
        if (StringUtils.isBlank(incidentId)) {
            log.error("#%&alert_error#%&根据指定事件ID获取警报列表, 事件id({})为空", incidentId);
            throw HttpResponseUtil.throwException(HttpStatus.BAD_REQUEST.value(), 200020);
        }

        try {
            // The search text arrives URL-encoded and is decoded once here before it reaches the
            // service. An absent or empty query is left as is, null or empty. A decoding failure
            // is caught below and becomes the 500.
            if (StringUtils.isNotEmpty(query)) {
                query = UrlEncoderUtils.decodeParam(query);
            }
            log.info("#%&alert_info#%&getAlertsByIncidentId accountId:{},incidentId:{},currentPage:{},pageSize:{}",
                    accountId, incidentId, currentPage, pageSize);
            // level and query may be null and reach the service unchanged apart from the decoding
            // above; the paging values are passed through without range checks.
            Page<AlertVO> alertVOPage = alertService.pageAlertsByIncidentId(accountId,
                    incidentId, level, query, currentPage, pageSize);
            return HttpResponseUtil.response(alertVOPage);
        } catch (Exception ex) {
            // ExceptionUtils.getStackTrace renders the whole trace into the single message
            // placeholder, so the log line carries the trace as text instead of as an attached
            // throwable.
            log.error("#%&alert_error#%&根据指定事件ID获取警报列表失败 : {}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }

    @GetMapping("/levelcount")
    @ApiOperation("根据指定事件ID获取警报等级数量统计")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<List>  getAlertsLevelCountByIncidentId(
            @ApiParam(name = "accountId", value = "accountId", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "incidentId", value = "事件id", example = "", required = true)
            @RequestParam String incidentId
    ) {
        if (StringUtils.isBlank(incidentId)) {
            log.error("#%&alert_error#%&根据指定事件ID获取警报等级数量统计, 事件id({})为空", incidentId);
            throw HttpResponseUtil.throwException(HttpStatus.BAD_REQUEST.value(), 200020);
        }

        try {
            log.info("#%&alert_info#%&getAlertsLevelCountByIncidentId accountId:{},incidentId:{}",
                    accountId, incidentId);
            // The service's list is returned as built. An empty list goes back through the same
            // success path rather than being treated as an error.
            List<AlertLevelAndCount> alertLevelAndCounts =
                    alertService.getAlertLevelAndCount(accountId, incidentId);
            return HttpResponseUtil.response(alertLevelAndCounts);
        } catch (Exception ex) {
            log.error("#%&alert_error#%&根据指定事件ID获取警报等级数量统计，{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }
}
