/*
 * Receives alert messages pushed over HTTP POST from several kinds of monitoring sources and
 * passes each one to AlertMsgDataService, tagged with its source type. Most handlers follow the
 * same sequence. They resolve the AlertSource for the appkey to get an account id and name, then
 * check that the appkey and payload are not blank. They then turn the payload into an
 * AlertMessageBaseMap subtype, run commonCheck, and call processAlertMsgData. Each step reports an
 * integer code, and any code other than 100000 becomes an HttpException that the handler's catch
 * blocks turn into a response. Every outcome is reported to PrometheusMetricsManager with a
 * failure flag, the account id, the source name and a timestamp taken when the request arrives.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.alertmessage.AlertMessagePushMarkEnum;
import com.ixnodor.doem.artemis.server.constant.alertmessage.AlertMessageTypeEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.PrometheusMapping;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.ResultMap;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.util.DateUtil;
import com.ixnodor.doem.artemis.server.util.HttpResquestUtil;
import com.ixnodor.doem.artemis.server.util.PrometheusMetricsManager;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageBaseMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageJKBMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessagePrometheusMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageRESTAPIMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageTSBMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageVESMap;
import com.ixnodor.doem.artemis.server.util.alertMsgMap.AlertMessageZabbixMap;
import com.google.common.base.Splitter;
import com.jayway.jsonpath.JsonPath;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler here is a POST under /v1/artemis/message. The last path segment selects how the
 * payload is parsed and which AlertMessageTypeEnum value is passed to the service.
 */
@Api(tags = "[非前端]告警消息接收API")
@RequestMapping("/v1/artemis/message")
@RestController
public class AlertMsgReceiveController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(AlertMsgReceiveController.class);

    /**
     * Receives every message that passes the local checks, along with its appkey and source type.
     * Its integer result is compared against 100000 in the same way as the local check codes.
     */
    @Autowired
    private AlertMsgDataService alertMessageService;

    /**
     * Used only by getAlertSource, to turn an appkey into the account id and source name that
     * label the metrics.
     */
    @Autowired
    private AlertSourceService alertSourceService;

    /**
     * Called with true on each failure path and with false once a request has passed every step.
     * The remaining arguments are the account, the source name and the request's timestamp.
     */
    @Autowired
    private PrometheusMetricsManager prometheusMetricsManager;

    /**
     * Accepts a generic JSON alert, with the appkey taken from a request header. The body is
     * parsed as AlertMessageRESTAPIMap and transformed before commonCheck, so the checks see the
     * transformed map. An HttpException from any step is answered with a normal response carrying
     * its status code rather than an HTTP error. This includes the 400 that generateAlertMsgMap
     * raises for a body that is not JSON even after URL decoding.
     */
    @PostMapping("/rest")
    @ApiOperation("接收告警消息")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> saveAlertMessage(@ApiParam(name = "appkey", value = "告警源appkey", example = "", required = true)
                                     @RequestHeader String appkey,
                                     @ApiParam(name = "alertMessageStr", value = "消息内容", example = "", required = true)
                                     @RequestBody String alertMessageStr) {
        log.info("restapi的appkey内容为:{}", appkey);
        log.info("restapi消息内容为:{}", alertMessageStr);
        // Computed once at entry so that every metric written for this request, whether success or
        // failure, uses the same timestamp.
        long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();
        String accountId = null;
        String alertSourceName = null;
        // Looked up before any validation, so even requests rejected for a blank body are
        // attributed to their account and source. accountId and alertSourceName stay null when
        // getAlertSource returns null.
        AlertSource alertSource = getAlertSource(appkey);
        if (alertSource != null) {
            accountId = alertSource.getAccountId();
            alertSourceName = alertSource.getName();
        }
        try {
            // A blank appkey yields 110000 and a blank body yields 110001. Both reach the client
            // as failure responses through the HttpException catch below.
            int result = simpleValidate(appkey, alertMessageStr);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            AlertMessageBaseMap alertMessageMap = generateAlertMsgMap(alertMessageStr, AlertMessageRESTAPIMap.class).transform();
            result = commonCheck(alertMessageMap);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            // The service decides whether the message is stored. Any code it returns other than
            // 100000 is passed back unchanged to the client.
            result = alertMessageService.processAlertMsgData(appkey, alertMessageMap, AlertMessageTypeEnum.REST_API);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
        } catch (HttpException ae) {
            log.error("#%&message_receive_error#%&restapi response code is ：" + ae.getStatusCode());
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            // The client receives a regular response object carrying the failure code, not an HTTP
            // error status.
            return ResultMap.returnFailResponse(ae.getStatusCode());
        } catch (Exception e) {
            log.error("#%&message_receive_error#%&restapi 未处理异常", e);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            // Exceptions other than HttpException, such as runtime errors from transform or the
            // service, are not turned into a body. The exception built by HttpResponseUtil ends
            // the request with 500 and code 100001.
            throw HttpResponseUtil.throwException(500, 100001);
        }
        // Reached only when every check returned 100000, so this is the success record for the
        // request.
        prometheusMetricsManager.putAlertFailMap(false, accountId, alertSourceName, currentMinuteTime);
        return ResultMap.returnHttpResponse(100000);
    }

    /**
     * Handles VES messages, with the appkey and testmark taken from headers. Unlike
     * saveAlertMessage, validation failures and HttpExceptions are rethrown through
     * HttpResponseUtil with their HTTP and status codes rather than returned as a failure body.
     */
    @PostMapping("/ves")
    @ApiOperation("接收云唤维(VES)告警消息")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> saveVESAlertMessage(@ApiParam(name = "appkey", value = "告警源appkey", example = "", required = true)
                                               @RequestHeader String appkey,
                                               @ApiParam(name = "testmark", value = "测试标识testmark", example = "", required = true)
                                               @RequestHeader String testmark,
                                               @ApiParam(name = "alertMessageStr", value = "消息内容", example = "", required = true)
                                               @RequestBody String alertMessageStr) {
        log.info("ves的appkey内容为:{}", appkey);
        log.info("ves的testmark内容为:{}", testmark);
        log.info("ves消息内容为:{}", alertMessageStr);
        long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();
        String accountId = null;
        String alertSourceName = null;
        AlertSource alertSource = getAlertSource(appkey);
        if (alertSource != null) {
            accountId = alertSource.getAccountId();
            alertSourceName = alertSource.getName();
        }
        // This validation sits outside the try block, so its 400 exception goes straight to the
        // caller without passing through the catch clauses.
        int result = simpleValidate(appkey, alertMessageStr);
        if (result != 100000) {
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            throw HttpResponseUtil.throwException(400, result);
        }
        // A testmark that AlertMessagePushMarkEnum does not recognise still gets a normal
        // response, with code 110010, and is counted as a failure.
        if (!AlertMessagePushMarkEnum.isContained(testmark)) {
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnHttpResponse(110010);
        }
        // Only the real mark triggers parsing and processing. Any other recognised mark skips this
        // block, never reads the payload, and falls through to the success record and code 100000.
        if (AlertMessagePushMarkEnum.real.name().equals(testmark)) {
            try {
                AlertMessageBaseMap alertMessageMap = generateAlertMsgMap(alertMessageStr, AlertMessageVESMap.class).transform();
                result = commonCheck(alertMessageMap);
                if (result != 100000) {
                    prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                    throw new HttpException(400, result);
                }
                result = alertMessageService.processAlertMsgData(appkey, alertMessageMap, AlertMessageTypeEnum.VES);
                if (result != 100000) {
                    prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                    throw new HttpException(400, result);
                }
            } catch (HttpException ae) {
                log.error("#%&message_receive_error#%&ves response code is ：" + ae.getStatusCode());
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                // Rethrown with the HttpException's own HTTP code, so a 400 raised by
                // generateAlertMsgMap or the checks is still a 400 for the caller.
                throw HttpResponseUtil.throwException(ae.getHttpCode(), ae.getStatusCode());
            } catch (Exception e) {
                log.error("#%&message_receive_error#%&ves 未处理异常", e);
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw HttpResponseUtil.throwException(500, 100001);
            }
        }
        prometheusMetricsManager.putAlertFailMap(false, accountId, alertSourceName, currentMinuteTime);
        return ResultMap.returnHttpResponse(100000);
    }

    /**
     * Follows the same flow and error handling as saveAlertMessage, but parses the body into
     * AlertMessageZabbixMap and passes it to the service as ZABBIX.
     */
    @PostMapping("/zabbix")
    @ApiOperation("接收zabbix告警消息")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> saveZabbixAlertMessage(@ApiParam(name = "appkey", value = "告警源appkey", example = "", required = true)
                                         @RequestHeader String appkey,
                                         @ApiParam(name = "alertMessageStr", value = "消息内容", example = "", required = true)
                                         @RequestBody String alertMessageStr) {
        log.info("zabbix的appkey内容为:{}", appkey);
        log.info("zabbix消息内容为:{}", alertMessageStr);
        long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();
        String accountId = null;
        String alertSourceName = null;
        AlertSource alertSource = getAlertSource(appkey);
        if (alertSource != null) {
            accountId = alertSource.getAccountId();
            alertSourceName = alertSource.getName();
        }
        try {
            int result = simpleValidate(appkey, alertMessageStr);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            AlertMessageBaseMap alertMessageMap = generateAlertMsgMap(alertMessageStr, AlertMessageZabbixMap.class).transform();
            result = commonCheck(alertMessageMap);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            result = alertMessageService.processAlertMsgData(appkey, alertMessageMap, AlertMessageTypeEnum.ZABBIX);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }

        } catch (HttpException ae) {
            log.error("#%&message_receive_error#%&zabbix response code is ：" + ae.getStatusCode());
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnFailResponse(ae.getStatusCode());
        } catch (Exception e) {
            log.error("#%&message_receive_error#%&zabbix 未处理异常", e);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            throw HttpResponseUtil.throwException(500, 100001);
        }
        prometheusMetricsManager.putAlertFailMap(false, accountId, alertSourceName, currentMinuteTime);
        return ResultMap.returnHttpResponse(100000);

    }

    /**
     * Accepts TSB alerts either as form parameters or as a raw body of key=value pairs joined by
     * ampersands. The appkey comes from a request parameter rather than a header. When
     * HttpResquestUtil finds form parameters they are used and the body is only logged.
     */
    @PostMapping("/tsb")
    @ApiOperation("接收TSB告警消息")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> saveTSBAlertMessage(@ApiParam(name = "appkey", value = "告警源appkey", example = "", required = true)
                                            @RequestParam String appkey,
                                            @ApiParam(name = "alertMessageStr", value = "消息内容", example = "", required = true)
                                            @RequestBody String alertMessageStr,
                                            HttpServletRequest httpRequest) {
        long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();
        String accountId = null;
        String alertSourceName = null;
        AlertSource alertSource = getAlertSource(appkey);
        if (alertSource != null) {
            accountId = alertSource.getAccountId();
            alertSourceName = alertSource.getName();
        }
        try {
            log.info("alertMessageStr:{}", alertMessageStr);
            Map<String, String> formParams = HttpResquestUtil.getParameterMap(httpRequest);
            String bodyStr = alertMessageStr;
            log.info("tsb的appkey内容为:{}, formParams为:{}, bodyStr为:{}", appkey, formParams, bodyStr);
            AlertMessageBaseMap alertMessageMap;
            int result = 0;
            // A missing or empty parameter map means the data must be in the body, which
            // generateAlertMsgTSBMap splits into pairs.
            if (formParams == null || formParams.size() == 0) {
                log.info("tsb简单校验");
                result = simpleValidate(appkey, bodyStr);
                if (result != 100000) {
                    prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                    throw new HttpException(400, result);
                }
                log.info("tsb原始消息内容为:{}", bodyStr);
                alertMessageMap = generateAlertMsgTSBMap(bodyStr);
            } else {
                // The blank check runs on formParams.toString(). For the standard Map
                // implementations this is never blank once the map has an entry, so in practice
                // only the appkey test can fail here.
                result = simpleValidate(appkey, formParams.toString());
                if (result != 100000) {
                    prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                    throw new HttpException(400, result);
                }
                log.info("tsb form原始消息内容为:{}", formParams);
                // Form values are copied as received, with no URL decoding or unescaping, unlike
                // the values on the JKB path.
                AlertMessageTSBMap map = new AlertMessageTSBMap();
                map.putAll(formParams);
                alertMessageMap = map;
            }
            result = commonCheck(alertMessageMap);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            result = alertMessageService.processAlertMsgData(appkey, alertMessageMap, AlertMessageTypeEnum.TSB);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
        } catch (NullPointerException ne) {
            log.error("#%&message_receive_error#%&消息为null", ne);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnHttpResponse(110001);
        } catch (HttpException ae) {
            log.error("#%&message_receive_error#%&tsb response code is ：{}", ae.getStatusCode());
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnFailResponse(ae.getStatusCode());
        } catch (Exception e) {
            log.error("#%&message_receive_error#%&tsb 未处理异常", e);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            throw HttpResponseUtil.throwException(500, 100001);
        }
        prometheusMetricsManager.putAlertFailMap(false, accountId, alertSourceName, currentMinuteTime);
        return ResultMap.returnHttpResponse(100000);

    }


    /**
     * Accepts JKB alerts sent only as request parameters; this endpoint has no body argument. An
     * empty or missing parameter map is rejected with 110001 before validation. The parameters are
     * decoded key by key in generateAlertMessageJKBMap before commonCheck runs.
     */
    @PostMapping("/jkb")
    @ApiOperation("接收JKB告警消息")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> saveJKBAlertMessage(@ApiParam(name = "appkey", value = "告警源appkey", example = "", required = true)
                                          @RequestParam String appkey,
                                          HttpServletRequest httpRequest) {
        long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();
        String accountId = null;
        String alertSourceName = null;
        AlertSource alertSource = getAlertSource(appkey);
        if (alertSource != null) {
            accountId = alertSource.getAccountId();
            alertSourceName = alertSource.getName();
        }
        try {
            log.info("jkb 的appkey内容为:{}", appkey);
            Map<String, String> formParams = HttpResquestUtil.getParameterMap(httpRequest);
            // Returns a normal response with code 110001 rather than an HTTP error, and skips the
            // appkey check entirely.
            if (formParams == null || formParams.isEmpty()) {
                log.error("#%&message_receive_error#%&jkb消息内容为空");
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                return ResultMap.returnHttpResponse(110001);
            }
            log.info("jkb 消息内容为:{}", formParams.toString());
            int result = simpleValidate(appkey, formParams.toString());
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            AlertMessageBaseMap alertMessageMap = this.generateAlertMessageJKBMap(formParams);
            // Logged after decoding, so the log shows the content and message_detail values in the
            // form the checks and the service will receive them.
            log.info("jkb 告警原始消息:{}", JSON.toJSON(alertMessageMap));
            result = commonCheck(alertMessageMap);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            result = alertMessageService.processAlertMsgData(appkey, alertMessageMap, AlertMessageTypeEnum.JKB);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
        } catch (NullPointerException ne) {
            log.error("#%&message_receive_error#%&jkb消息内容为空", ne);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnHttpResponse(110001);
        } catch (HttpException ae) {
            log.error("#%&message_receive_error#%&jkb response code is ：{}", ae.getStatusCode());
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnFailResponse(ae.getStatusCode());
        } catch (Exception e) {
            log.error("#%&message_receive_error#%&jkb 未处理异常", e);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            throw HttpResponseUtil.throwException(500, 100001);
        }
        prometheusMetricsManager.putAlertFailMap(false, accountId, alertSourceName, currentMinuteTime);
        return ResultMap.returnHttpResponse(100000);

    }

    /**
     * Accepts a body holding an alerts array and processes each element as a separate message of
     * type PROMETHEUS. Each element is built by generateAlertMsgMap as an AlertMessageRESTAPIMap,
     * with no transform() and no commonCheck, before it reaches the service.
     */
    @PostMapping("/prometheus")
    @ApiOperation("接收prometheus告警消息")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> savePrometheusAlertMessage(@ApiParam(name = "appkey", value = "告警源appkey", example = "", required = true)
                                                 @RequestParam String appkey,
                                                 @ApiParam(name = "alertMessageStr", value = "消息内容", example = "", required = true)
                                                 @RequestBody String alertMessageStr) throws Exception {
        long currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date()).getTime();
        String accountId = null;
        String alertSourceName = null;
        AlertSource alertSource = getAlertSource(appkey);
        if (alertSource != null) {
            accountId = alertSource.getAccountId();
            alertSourceName = alertSource.getName();
        }
        try {
            log.info("prometheus 的appkey为:{}, 消息内容为:{}", appkey, alertMessageStr);
            int result = simpleValidate(appkey, alertMessageStr);
            if (result != 100000) {
                prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                throw new HttpException(400, result);
            }
            long alertTime = System.currentTimeMillis();
            // A body that parses but has no alerts array leaves alerts null. The size call then
            // throws the NullPointerException that is answered below with 110001.
            JSONObject alertMessageObj = JSON.parseObject(alertMessageStr);
            JSONArray alerts = alertMessageObj.getJSONArray("alerts");
            // Alerts are sent to the service one at a time in array order. The first result other
            // than 100000 stops the loop, but the alerts before it have already been processed, so
            // resending the whole body submits them again. An empty array processes nothing and
            // still counts as a success.
            for (int i = 0; i < alerts.size(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                // Each element is serialised back to a string so that it goes through the same
                // string-based parser as the other endpoints, including its URL-decoding fallback.
                AlertMessageBaseMap alertMessageBaseMap = generateAlertMsgMap(alert.toJSONString(), AlertMessageRESTAPIMap.class);
                result = alertMessageService.processAlertMsgData(appkey, alertMessageBaseMap, AlertMessageTypeEnum.PROMETHEUS);
                if (result != 100000) {
                    prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
                    throw new HttpException(400, result);
                }
            }
        } catch (NullPointerException ne) {
            log.error("#%&message_receive_error#%&prometheus消息内容为空", ne);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnHttpResponse(110001);
        } catch (HttpException ae) {
            log.error("#%&message_receive_error#%&prometheus response code is ：{}", ae.getStatusCode());
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            return ResultMap.returnFailResponse(ae.getStatusCode());
        } catch (Exception e) {
            log.error("#%&message_receive_error#%&prometheus 未处理异常", e);
            prometheusMetricsManager.putAlertFailMap(true, accountId, alertSourceName, currentMinuteTime);
            throw HttpResponseUtil.throwException(500, 100001);
        }
        prometheusMetricsManager.putAlertFailMap(false, accountId, alertSourceName, currentMinuteTime);
        return ResultMap.returnHttpResponse(100000);

    }

    /**
     * Returns the code of the first failing test. The result is 110000 when the appkey is null,
     * empty or whitespace only, otherwise 110001 when the message is, and 100000 when both have
     * content. For example, an appkey of a single space gives 110000 even if the body is also
     * blank.
     */
    private int simpleValidate(String appkey, String alertMessageStr) {
        if (StringUtils.isBlank(appkey)) {
            log.error("#%&message_receive_error#%&alert msg resource:appkey为空");
            return 110000;
        }
        if (StringUtils.isBlank(alertMessageStr)) {
            log.error("#%&message_receive_error#%&alert msg resource:alertMessageStr为空");
            return 110001;
        }
        return 100000;
    }

    /**
     * Copies every parameter into a new AlertMessageJKBMap, keeping each key's spelling and
     * matching content and message_detail without regard to case. A content value is URL-decoded
     * as UTF-8, so disk%20full becomes disk full. A message_detail value has its Java escapes
     * undone, so a backslash followed by n becomes a newline. Other values and null values pass
     * through unchanged. Any exception, such as a malformed percent sequence, discards the partial
     * map and becomes HttpException 400 with 110040.
     */
    private AlertMessageJKBMap generateAlertMessageJKBMap(Map<String, String> alertMessageMap) throws HttpException {
        AlertMessageJKBMap result = null;
        try {
            result = new AlertMessageJKBMap();
            Iterator<Map.Entry<String, String>> iterator = alertMessageMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if ("content".equalsIgnoreCase(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue() == null ? null : URLDecoder.decode(entry.getValue(), "UTF-8"));
                } else if ("message_detail".equalsIgnoreCase(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue() == null ? null : StringEscapeUtils.unescapeJava(entry.getValue()));
                } else {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ex) {
            log.error("#%&message_receive_error#%&消息格式内容异常为:{}", alertMessageMap);
            throw new HttpException(400, 110040);
        }
        return result;
    }

    /**
     * Splits the body on every ampersand and each piece on every equals sign, using the first part
     * as key and the second as value. Tracing a=1&b&c=x=y gives a mapped to 1, b mapped to an
     * empty string because it has no equals sign, and c mapped to x with y dropped. Values are not
     * URL-decoded. An empty piece, for example after a trailing ampersand, adds an empty key with
     * an empty value.
     */
    private AlertMessageTSBMap generateAlertMsgTSBMap(String alertMessageStr) throws HttpException {
        AlertMessageTSBMap result = null;
        try {
            Iterable<String> vars = Splitter.on("&").splitToList(alertMessageStr);
            result = new AlertMessageTSBMap();
            Iterator<String> iter = vars.iterator();
            final int KEY = 0, VALUE = 1;
            while (iter.hasNext()) {
                List<String> varArr = Splitter.on("=").splitToList(iter.next());
                result.put(varArr.get(KEY), varArr.size() == 1 ? "" : varArr.get(VALUE));
            }
        } catch (Exception ex) {
            log.error("#%&message_receive_error#%&消息格式内容异常为:{}", alertMessageStr);
            throw new HttpException(400, 110040);
        }
        return result;
    }

    /**
     * Builds a map from the PrometheusMapping entries for the appKey, each pairing a target key
     * with a JSON path fragment. Each fragment is read from the alert with JsonPath after adding
     * the $. prefix, so labels.severity is read as $.labels.severity. A path that is missing or
     * does not give a String only logs an error and leaves that key out, so the result can be
     * partial. Failures outside the per-key loop, such as getMapping returning null, become
     * HttpException 400 with 110040.
     */
    public AlertMessagePrometheusMap generateAlertMessagePrometheusMap(String alert, String appKey) throws HttpException {
        AlertMessagePrometheusMap result = null;
        try {
            log.info("prometheus alert:{}", alert);
            result = new AlertMessagePrometheusMap();

            Map<String, String> keyMappingMap = PrometheusMapping.getMapping(appKey);
            Set<String> keySet = keyMappingMap.keySet();
            for (String key : keySet) {
                String value = keyMappingMap.get(key);
                try {
                    String alertVal = JsonPath.read(alert, "$." + value);
                    result.put(key, alertVal);
                } catch (Exception e) {
                    log.error("#%&message_receive_error#%&key:{}, value:{}, hasPath :{}", key, value, e.getMessage());
                }
            }
        } catch (Exception ex) {
            log.error("#%&message_receive_error#%&prometheus 消息格式内容异常为:{}, Exception:{}", alert, ExceptionUtils.getStackTrace(ex));
            throw new HttpException(400, 110040);
        }
        return result;
    }

    /**
     * Parses the payload as JSON into the requested map type, and if that throws, retries once as
     * described below. For example, a form-posted body %7B%22a%22%3A1%7D= decodes to {"a":1}= and
     * parses after the trailing equals sign is cut. If the retry also fails, including when the
     * decoded text is empty and substring throws, the result is HttpException 400 with 110002. A
     * first parse that returns normally is used as is.
     */
    private <T extends AlertMessageBaseMap> T generateAlertMsgMap(String alertMessageStr, Class<T> tClass) throws Exception {
        T alertMessage;
        try {
            alertMessage = JSON.parseObject(alertMessageStr, tClass);
        } catch (Exception e) {
            try {
                // 消息URL解码并去掉最后一位，再次转为json
                String decode = URLDecoder.decode(alertMessageStr, "UTF-8");
                String alertMessage2 = decode.substring(0, decode.length() - 1);
                alertMessage = JSON.parseObject(alertMessage2, tClass);
            } catch (final Exception ex) {
                log.error("#%&message_receive_error#%&message not json:{},err {}", alertMessageStr, ExceptionUtils.getStackTrace(ex));
                throw new HttpException(400, 110002);
            }
        }
        return alertMessage;
    }

    /**
     * Runs the map's own checks in a fixed order and returns the code of the first one that fails:
     * 110007 when isDiscarded is true, 110005 when verifyOptionKeyCount fails, 110006 when
     * verifyByteSize fails, and otherwise 100000. A discarded message is therefore reported as
     * 110007 even if it would also fail the later checks.
     */
    public int commonCheck(AlertMessageBaseMap<String, Object> alertMessageMap) {
        if (alertMessageMap.isDiscarded()) {
            return 110007;
        }
        if (!alertMessageMap.verifyOptionKeyCount()) {
            return 110005;
        }
        if (!alertMessageMap.verifyByteSize()) {
            return 110006;
        }
        return 100000;
    }


    /**
     * Returns null without calling the service when the appkey is null or empty, while a
     * whitespace-only appkey is still looked up. It also returns null after logging when the
     * lookup throws, so a failed lookup never stops a request. Callers then report metrics with a
     * null account and name.
     */
    public AlertSource getAlertSource(String appkey) {
        AlertSource alertSource = null;
        if (StringUtils.isNotEmpty(appkey)) {
            try {
                alertSource = alertSourceService.doGetAlertSourceByAppkey(appkey);
            } catch (Exception e) {
                log.error("获取告警源名称异常，appkey:{}, Exception:{}", appkey, ExceptionUtils.getStackTrace(e));
                return null;
            }
        }
        return alertSource;
    }
}
