/*
 * Serves three read-only HTTP endpoints under /v1/artemis/raweventdata for alert message data,
 * each scoped by the accountId request header. Every handler checks its input, calls
 * AlertMsgDataService, and wraps the result with HttpResponseUtil.response. Failures are logged
 * with the incident_alert_error marker and then rethrown as HTTP errors built by
 * HttpResponseUtil.throwException. The field-list endpoint also passes a size limit from
 * EventConfiguration to the service.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "事件-告警信息查询")
@RequestMapping("/v1/artemis/raweventdata")
@RestController
public class AlertMsgDataController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(AlertMsgDataController.class);

    @Autowired
    private AlertMsgDataService alertMsgDataService;

    /**
     * Only getFieldList uses this, to read the alert message size limit it hands to the service.
     */
    @Autowired
    private EventConfiguration eventConfiguration;

    @GetMapping("/list")
    @ApiOperation(value = "根据警报id获取消息列表")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<Page> getMessagesByAlertId(
            @ApiParam(name = "accountId", value = "accountId", required = true, example = "") @RequestHeader String accountId,
            @ApiParam(name = "incidentId", value = "事件id", required = true, example = "") @RequestParam String incidentId,
            @ApiParam(name = "groupIdentity", value = "警报id", required = true, example = "") @RequestParam String groupIdentity,
            @ApiParam(name = "currentPage", value = "当前页码", required = true, example = "1") @RequestParam int currentPage,
            @ApiParam(name = "pageSize", value = "每页条目数", required = true, example = "10") @RequestParam int pageSize) {
        // isBlank rejects null, empty and whitespace-only values with a 400; incidentId and the
        // paging numbers are passed on unchecked.
        if (StringUtils.isBlank(groupIdentity)) {
            log.error("#%&incident_alert_error#%&根据分组id获取消息列表, 分组id不允许为空");
            throw HttpResponseUtil.throwException(400, "根据分组id获取消息列表, 分组id不允许为空");
        }

        // Every exception from the service, an HttpException included, is mapped here to status
        // 500 with code 100001, so a service-side status is not kept.
        try {
            return HttpResponseUtil.response(Page.class,
                    alertMsgDataService.pageAlertMsgDataForJH(accountId, incidentId, groupIdentity, currentPage, pageSize));
        } catch (Exception e) {
            log.error("#%&incident_alert_error#%&根据警报id获取消息列表, " + ExceptionUtils.getStackTrace(e));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    @GetMapping("/get/{id}")
    @ApiOperation(value = "根据原始消息id获取消息")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody
    SendResponse<Map> getMessage(
            @ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
            @ApiParam(name = "id", value = "原始消息id", required = true, example = "") @PathVariable String id) {
        try {
            Map rawMessage = alertMsgDataService.get(accountId, id);
            return HttpResponseUtil.response(rawMessage);
        } catch (HttpException e) {
            log.error("#%&incident_alert_error#%&获取原始消息发生异常.", e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&incident_alert_error#%&获取原始消息发生异常.", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    @PostMapping("/fieldList")
    @ApiOperation(value = "获取告警消息的历史字段下拉列表")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Set> getFieldList(
            @ApiParam(name = "accountId", value = "账号id", required = true, example = "") @RequestHeader String accountId,
            @ApiParam(name = "alertSourceIds", value = "告警源id（用英文逗号分隔）", required = true, example = "") @RequestBody String alertSourceIds) {
        // isEmpty lets a whitespace-only body through, unlike the isBlank check in
        // getMessagesByAlertId; a missing value gives a 400 with code 100001.
        if(StringUtils.isEmpty(accountId) || StringUtils.isEmpty(alertSourceIds)){
            log.error("#%&incident_alert_error#%&请求：/v1/artemis/raweventdata/fieldList的参数 accountId 或 alertSourceIds 为空！！！");
            throw HttpResponseUtil.throwException(400, 100001);
        }
        // The raw request body is split on commas without trimming: "a,b" gives ["a","b"], "a, b"
        // gives ["a"," b"], "a,,b" keeps an empty middle id, and String.split drops trailing
        // empties, so "a,b," gives ["a","b"].
        List<String> idList = Arrays.asList(alertSourceIds.split(","));
        Set set = null;
        try {
             // The configured alert message size is passed as the third argument.
             set = alertMsgDataService.getFieldSet(accountId, idList, eventConfiguration.getAlertMsgSize());
        }catch (Exception e){
            log.error("#%&incident_alert_error#%&获取告警消息的历史字段下拉列表接口错误！！！{}", e.getMessage());
            // Unlike the other handlers, the caught exception's own message is sent back with the
            // 500.
            throw HttpResponseUtil.throwException(500, e.getMessage());
        }
        // The response is built outside the try block, so only failures from the service call are
        // turned into a 500 here.
        return HttpResponseUtil.response(set);
    }
}
