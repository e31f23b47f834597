/*
 * Exposes read-only CMDB model lookups over HTTP for the tenant and user taken from the request
 * headers. The first two endpoints answer from two Caffeine-backed caches. Their keys are the
 * header values joined with "@", plus the model id for attributes, so what they return depends on
 * how those caches load and expire entries. The third endpoint calls the ModelRpcService Dubbo
 * proxy directly on every request and flattens the attribute groups it gets back. All three log
 * any exception and turn it into an HTTP 500 carrying code 100001.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.cmdb.rpc.api.ModelRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelAttributeRpcVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.doem.artemis.server.cache.caffeine.CMDBModelAttributeCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.caffeine.CMDBModelCaffeineCache;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "CMDB服务交互")
@RequestMapping("/v1/artemis/cmdb/")
public class CMDBController {

    private static final Logger log = LoggerFactory.getLogger(CMDBController.class);

    @Autowired
    private CMDBModelCaffeineCache cmdbModelCaffeineCache;

    @Autowired
    private CMDBModelAttributeCaffeineCache cmdbModelAttributeCaffeineCache;

    /**
     * Dubbo client proxy whose version and group come from configuration placeholders. check =
     * false lets the application start even when no provider is available at startup, so a missing
     * provider only shows up on the first call, inside the catch of getAllModelAttrByModelId.
     */
    @DubboReference(id = "modelRpcService", interfaceClass = ModelRpcService.class,
            check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
    private ModelRpcService modelRpcService;


    @RequestMapping(value = "/getModel", method = RequestMethod.GET)
    @ApiOperation("获取所有模型")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Object> getModel(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "1", required = true) @RequestHeader String userId
    ) {
        try {
            // StringUtils.join concatenates its arguments with no separator, so headers "110" and
            // "1" give the key "110@1"; a different user in the same tenant gets a separate cache
            // entry.
            return HttpResponseUtil.response(cmdbModelCaffeineCache.get(StringUtils.join(accountId, "@", userId)));
        } catch (Exception ex) {
            log.error("获取cmdb中模型错误", ex);
            throw HttpResponseUtil.throwException(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @GetMapping("/getModelAttr")
    @ApiOperation("根据模型id获取关键属性")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse getModelAttr(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "1", required = true) @RequestHeader String userId,
            @ApiParam(name = "modelId", value = "模型id", required = true) @RequestParam String modelId
    ) {
        try {
            // The key adds the model id as a third segment: accountId 110, userId 1 and modelId m7
            // give "110@1@m7", so each user and model pair is cached on its own.
            List<Map<String, Object>> result = cmdbModelAttributeCaffeineCache.get(StringUtils.join(accountId, "@",
                    userId, "@", modelId));
            return HttpResponseUtil.response(result);
        } catch (Exception ex) {
            log.error("获取cmdb中模型错误", ex);
            throw HttpResponseUtil.throwException(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }


    @GetMapping("/getAllModelAttr")
    @ApiOperation("根据模型id获取全部属性")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse getAllModelAttrByModelId(
            @ApiParam(name = "accountId", value = "租户号id", example = "110", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "1", required = true) @RequestHeader String userId,
            @ApiParam(name = "modelId", value = "模型id", required = true) @RequestParam String modelId
    ) {
        try {
            // No cache is involved here, so each request makes a remote call.
            ResponseMessage<ModelAttributeRpcVo> modelAttribute = modelRpcService.getModelAttribute(userId, accountId,
                    modelId);
            // A null data payload leaves result empty, so the client gets an empty list rather
            // than an error.
            ModelAttributeRpcVo data = modelAttribute.getData();
            List<Map<String, Object>> result = new ArrayList<>();
            if (data != null) {
                List<Map<String, Object>> attributeList = data.getAttribute();
                if (CollectionUtils.isNotEmpty(attributeList)) {
                    // Each element is an attribute group whose "data" entry is cast, unchecked, to
                    // a list of attribute maps, and the groups are concatenated in order: groups
                    // holding 2 and 3 attributes yield a 5-element list. A group without "data"
                    // makes addAll throw NullPointerException, which the catch reports as a 500.
                    for (Map<String, Object> map : attributeList) {
                        result.addAll((List<Map<String, Object>>) map.get("data"));
                    }
                }
            }
            return HttpResponseUtil.response(result);
        } catch (Exception ex) {
            log.error("获取cmdb中模型错误", ex);
            throw HttpResponseUtil.throwException(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), 100001);
        }
    }
}
