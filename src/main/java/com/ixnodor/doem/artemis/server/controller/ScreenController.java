/*
 * Serves the incident and alert list queries for a screen view. Each handler stamps the tenant id
 * from the request header onto the query object, then asks IncidentDubboService for one page of
 * results. The incident list first replaces any empty status or level filter with every known
 * value, URL-decodes the text query, and times the whole call with a StopWatch. An HttpException
 * becomes a 400 carrying its message, and any other exception becomes the generic 500 error.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.dubbo.qo.AlertQO;
import com.ixnodor.doem.artemis.server.dubbo.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentMessageGroupRelationVo;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;
import com.ixnodor.doem.artemis.server.dubbo.vo.PageInfo;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v1/artemis/consumer")
@RestController
public class ScreenController extends BaseController {
    private final static Logger log = LoggerFactory.getLogger(ScreenController.class);
    private static final String MODULE = "事件中心/事件/我的事件";// 大屏事件
    @Autowired
    private IncidentDubboService incidentService;

    @Autowired
    private AlertService alertService;

    @PostMapping("/alert/list")
    @ApiOperation("根据指定事件ID获取警报列表")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    @ResponseBody
    public SendResponse<Object> getAlertsByIncidentId(
            @ApiParam(name = "accountId", value = "accountId", example = "", required = true)
            @RequestHeader String accountId,
            @RequestBody AlertQO alertQO
    ) {
        try {
            // The header value overwrites any accountId sent in the request body, so the header
            // always decides the tenant.
            alertQO.setAccountId(accountId);
            PageInfo<IncidentMessageGroupRelationVo> alertPage = incidentService.getAlertPage(alertQO);
            return HttpResponseUtil.response(alertPage);
        } catch (Exception ex) {
            log.error("根据指定事件ID获取警报列表失败 : {}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    @PostMapping("/incident/list")
    @ApiOperation("事件列表")
    @ApiResponse(
            code = 200,
            message = "OK"
    )
    public SendResponse<Object> list(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,

            @ApiParam(name = "incidentQO", value = "告警源名称", example = "")
            @RequestBody IncidentQO incidentQO
    ) {
        try {
            // Timing covers validation, filter defaulting and the remote page query. It is logged
            // only on success, because the catch blocks skip both stop and the log line.
            StopWatch stopWatch = new StopWatch();
            stopWatch.start("大屏事件查询接口");

            // A null or empty accountId throws HttpException, which the first catch below turns
            // into a 400 with this message.
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(400,"账号或角色是空");
            }
            incidentQO.setAccountId(accountId);
            List<String> processStatusList = incidentQO.getProcessStatusList();
            // A null or empty status filter means all statuses. The list is filled with the
            // toString of every IncidentProcessStatusEnum constant in declaration order, so the
            // remote query always receives an explicit list.
            if (CollectionUtils.isEmpty(processStatusList)) {
                processStatusList = new ArrayList<>(IncidentProcessStatusEnum.values().length);
                for (IncidentProcessStatusEnum ipse : IncidentProcessStatusEnum.values()) {
                    processStatusList.add(ipse.toString());
                }
                incidentQO.setProcessStatusList(processStatusList);
            }
            List<String> levelList = incidentQO.getLevelList();
            // Levels are defaulted the same way: a null or empty level list becomes every
            // AlertLevel constant.
            if (CollectionUtils.isEmpty(levelList)) {
                levelList = new ArrayList<>(AlertLevel.values().length);
                for (AlertLevel al : AlertLevel.values()) {
                    levelList.add(al.toString());
                }
                incidentQO.setLevelList(levelList);
            }

            // The query text is URL-decoded before the search; a null or empty query is left
            // untouched.
            if (StringUtils.isNotEmpty(incidentQO.getQuery())) {
                String query = UrlEncoderUtils.decodeParam(incidentQO.getQuery());
                incidentQO.setQuery(query);
            }

            PageInfo<IncidentVo> obj = incidentService.getIncidentPage(incidentQO);

            stopWatch.stop();
            log.info("========================>>>>>>>>>>>>>>>>>本次事件列表查询效率： " + stopWatch.prettyPrint());
            return HttpResponseUtil.response(obj);
        } catch (HttpException ex) {
            log.error("#%&incident_list_error#%&获取事件列表错误," + ex.getMessage());
            throw HttpResponseUtil.throwException(400, ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&incident_list_error#%&获取事件列表错误,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }
}
