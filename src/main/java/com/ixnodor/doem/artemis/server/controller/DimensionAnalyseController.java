/*
 * Serves the multi-dimension analysis page. One endpoint returns three tunable settings read from
 * configuration. The other fetches a single alert's dimension detail from AlertService for the
 * tenant in the accountId header. Both accept the userId header but do not use it.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/artemis/dimension")
@RefreshScope
@Api(tags = "多维度指标分析接口")
public class DimensionAnalyseController {

    @Autowired
    private AlertService alertService;

    /**
     * A comma-separated property value is split into the array; the default yields the single
     * element "histogram".
     */
    @Value("${dimension.analyse.rule.mapType:histogram}")
    private String[] mapType;

    @Value("${dimension.analyse.rule.timeDuration:30}")
    private int timeDuration;

    @Value("${dimension.analyse.rule.maxValue:10000}")
    private int maxValue;

    @GetMapping("/getSetting")
    @ApiOperation("获取系统设置")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Map<String, Object>> getSetting(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "1", required = true) @RequestHeader String userId
    ) {
        HashMap<String, Object> result = new HashMap<>();
        // With no configuration present, the map holds maxValue 10000, timeDuration 30 and mapType
        // ["histogram"].
        result.put("maxValue", maxValue);
        result.put("timeDuration", timeDuration);
        result.put("mapType", mapType);
        return HttpResponseUtil.response(result);
    }

    @GetMapping("/getAlertDetail")
    @ApiOperation("获取警报详情")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Map<String, Object>>  getAlertDetail(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "1", required = true) @RequestHeader String userId,
            @ApiParam(name = "alertId", value = "警报id", example = "1", required = true) @RequestParam String alertId
    ) {
        Map<String, Object> dimensionAlertDetail = alertService.getDimensionAlertDetail(accountId, alertId);
        // An empty map means no alert matched this account and id, and the reply is then an error
        // response carrying the message rather than a thrown exception. There is no catch here, so
        // exceptions from the service propagate to Spring's own handling.
        if (dimensionAlertDetail.size() == 0) {
            return HttpResponseUtil.responseErrorWithMsg(null, null, "警报不存在");
        }
        return HttpResponseUtil.response(dimensionAlertDetail);
    }

}
