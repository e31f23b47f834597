/*
 * Serves the incident REST API under /v1/artemis/incident: listing and counting incidents,
 * fetching one incident, its timeline and metric graphs, forwarding, transferring and handling
 * incidents, linking work orders and exporting lists. Each handler takes the tenant and user from
 * request headers, hands the work to an injected service and wraps the result with
 * HttpResponseUtil.response. Most handlers pass a caught HttpException on with its own status and
 * message, and turn any other exception into status 500 with code 100001. Forward and transfer
 * write an operation log through LogCollectUtil, and handle writes an audit record through
 * AuditLogUtil, on both success and failure. The class holds no per-request fields, so concurrent
 * requests share only the injected services.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentLogType;
import com.ixnodor.doem.artemis.server.constant.IncidentMenuEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.order.OrderHttpService;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentTimeline;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.po.WorkOrderCallback;
import com.ixnodor.doem.artemis.server.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.service.DimensionMetricGraphService;
import com.ixnodor.doem.artemis.server.service.DosmService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.IncidentTimelineService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.AuditLogUtil;
import com.ixnodor.doem.artemis.server.util.HttpResquestUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.ValidateUtils;
import com.ixnodor.doem.artemis.server.vo.Alert;
import com.ixnodor.doem.artemis.server.vo.DimensionRequest;
import com.ixnodor.doem.artemis.server.vo.ForwardVO;
import com.ixnodor.doem.artemis.server.vo.HandleIncidentStatusVO;
import com.ixnodor.doem.artemis.server.vo.IncidentPage;
import com.ixnodor.doem.artemis.server.vo.IncidentPageCount;
import com.ixnodor.doem.artemis.server.vo.IncidentStatusVO;
import com.ixnodor.doem.artemis.server.vo.IncidentVO;
import com.google.common.collect.Maps;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "事件-所有事件/我的事件/归档事件")
@RequestMapping("/v1/artemis/incident")
@RestController
@EnableAsync
public class IncidentController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(IncidentController.class);

    /**
     * Module label passed to AuditLogUtil by handleIncidents; forward and transfer write the same
     * text as a literal into their LogInfoDTO.
     */
    private static final String MODULE = "事件中心/事件/我的事件";

    /**
     * Field-injected service beans; each handler uses one or a few of them, and none is reassigned
     * after injection.
     */
    @Autowired
    private IncidentService incidentService;

    @Autowired
    private IncidentLogService incidentLogService;

    @Autowired
    private IncidentTimelineService incidentTimelineService;

    @Autowired
    private UserService userService;

    /**
     * Talks to the work order system: lists templates and reports which of a set of work order ids
     * still exist.
     */
    @Autowired
    private OrderHttpService orderHttpService;

    /**
     * Supplies the latest alert of an incident and builds the work order description text from it.
     */
    @Autowired
    private DosmService dosmService;

    @Autowired
    private AlertService alertService;

    /**
     * Used only by dimensionMetricGraph to produce the paged metric trend data.
     */
    @Autowired
    private DimensionMetricGraphService dimensionMetricGraphService;

    /**
     * Feeds a cascading drop-down; per the parameter doc, type 0 asks for metric names, 1 for
     * dimension keys of checkName, and 2 for values of the given dimension key under checkName.
     * Reading the optional checkName and dimension is left to alertService. There is no separate
     * HttpException catch, so every failure, whatever its type, reaches the client as 500 with
     * code 100001.
     */
    @GetMapping(value = "/listChecknamesOrDimensions")
    @ApiOperation(value = "根据指定事件ID获取警报ChecknamesOrDimensions列表")
    @ApiResponse(code = 200, message = "OK")
    public SendResponse<Set> listChecknamesAndDimensions(@ApiParam(name = "accountId", value = "accountId",
            example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "incidentId",
            value = "事件id", example = "", required = true) @RequestParam String incidentId, @ApiParam(name =
            "type", value = "下拉类型", example = "0-获取指标，1-根据指标获取纬度key，2-根据指标" + "和纬度key获取维度值",
            required = true) @RequestParam int type, @ApiParam(name = "checkName", value = "事件id", example = "",
            required = false) @RequestParam(required = false) String checkName, @ApiParam(name = "dimension",
            value = "事件id", example = "", required = false) @RequestParam(required = false) String dimension) {
        try {
            // The raw Set from the service is returned as the payload without further shaping.
            Set data = alertService.listChecknamesOrDimensions(accountId, incidentId, type, checkName, dimension);
            return HttpResponseUtil.response(data);
        } catch (Exception ex) {
            log.error("根据指定事件ID获取警报ChecknamesAndDimensions列表 : {}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Fills paging defaults, sets the tenant from the header and returns the service's page of row
     * maps.
     */
    @RequestMapping(value = "/dimensionMetricGraph", method = RequestMethod.POST)
    @ApiOperation(value = "获取事件指标趋势图")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<Page<Map<String, Object>>> dimensionMetricGraph(@ApiParam(name = "accountId",
            value = "账号id", example = "", required = true) @RequestHeader String accountId, @RequestBody
                                                                                              DimensionRequest dimensionRequest) {
        try {
            // Defaults apply only when the field is null: a body of {} is queried as page 1 with 5
            // rows, while an explicit pageSize of 0 is passed on unchanged.
            if (dimensionRequest.getCurrentPage() == null)
                dimensionRequest.setCurrentPage(1);
            if (dimensionRequest.getPageSize() == null)
                dimensionRequest.setPageSize(5);
            // The header value replaces any accountId carried in the request body before the
            // service sees the request.
            dimensionRequest.setAccountId(accountId);
            Page<Map<String, Object>> graphResultInfo =
                    dimensionMetricGraphService.getDimensionMetricGraph(dimensionRequest);
            return HttpResponseUtil.response(graphResultInfo);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("获取事件指标趋势图发生异常.", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Runs the paged incident query for the caller's tenant and user; the header values overwrite
     * whatever the body set for these two fields.
     */
    @PostMapping(value = "/list")
    @ApiOperation(value = "获取事件列表")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<IncidentPage> list(@ApiParam(name = "accountId", value = "租户id", example =
            "110", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id",
            example = "1", required = true) @RequestHeader String userId, @RequestBody IncidentQO incidentQO) {
        try {

            // An empty tenant is rejected with 400 before any query runs; the HttpException catch
            // below keeps that status and message.
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(400, "租户不存在");
            }
            incidentQO.setAccountId(accountId);
            incidentQO.setUserId(userId);
            IncidentPage<IncidentVO> incidentVOIncidentPage = incidentService.listIncident(incidentQO);
            return HttpResponseUtil.response(incidentVOIncidentPage);
        } catch (HttpException ex) {
            // HttpException keeps its own code and message; the catch after it maps every other
            // failure to 500 / 100001.
            log.error("#%&incident_list_error#%&获取事件列表错误,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&incident_list_error#%&获取事件列表错误,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    /**
     * Overload of list that returns the per-status counts bare, not wrapped in SendResponse like
     * the other handlers. type must be blank or a name known to IncidentMenuEnum; a blank type
     * skips validation and reaches the service unchanged. For example type=ALL passes, while
     * type=foo fails with 400 and a message quoting foo.
     */
    @RequestMapping(value = "/getIncidentPageCount", method = RequestMethod.GET)
    @ApiOperation(value = "获取不同状态的事件数")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody IncidentPageCount list(@ApiParam(name = "accountId", value = "账号id", example = "", required
            = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "", required
            = true) @RequestHeader String userId, @ApiParam(name = "type", value = "菜单标识：所有:ALL 我的:MY 归档:FILE",
            example = "", required = true) @RequestParam String type) {
        try {
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(400, "账号或角色是空");
            }
            // Strings here is the log4j utility; isNotBlank treats null, empty and whitespace
            // alike, so only a non-blank unknown value is rejected.
            if (Strings.isNotBlank(type) && !IncidentMenuEnum.isContain(type)) {
                throw new HttpException(400, "菜单标识(" + type + ")不符合规范");
            }
            IncidentPageCount incidentPageCount = incidentService.getIncidentPageCount(accountId, userId, type);
            return incidentPageCount;
        } catch (HttpException ex) {
            // Every HttpException is rethrown as 400 regardless of its own code.
            log.error("#%&incident_count_error#%&获取不同状态的事件数错误," + ex.getMessage());
            throw HttpResponseUtil.throwException(400, ex.getMessage());
        } catch (Exception ex) {
            log.error("#%&incident_count_error#%&获取不同状态的事件数错误,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    /**
     * Returns the incident view model for one id within the header tenant; the path variable is
     * declared optional so a missing id reaches the blank check here instead of failing in
     * binding.
     */
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "根据事件id获取事件")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<IncidentVO> getIncident(@ApiParam(name = "accountId", value = "账号id", example =
            "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example =
            "", required = true) @RequestHeader String userId, @ApiParam(name = "id", value = "事件id", example = "") @PathVariable(value =
            "id", required = false) String incidentId) {

        // Done outside the try block, so this 400 with code 200020 goes straight to the client
        // rather than being converted by the 500 catch below.
        if (StringUtils.isBlank(incidentId)) {
            log.error("#%&incident_get_error#%&根据指定事件ID获取事件信息: {}, 事件id不允许为空", incidentId);
            throw HttpResponseUtil.throwException(400, 200020);
        }

        IncidentVO incidentVO = null;

        try {
            incidentVO = incidentService.getIncidentVO(accountId, incidentId);
            // Uses the typed overload of response, passing the class alongside the value.
            return HttpResponseUtil.response(IncidentVO.class, incidentVO);
        } catch (Exception ex) {
            log.error("#%&incident_get_error#%&根据指定事件ID获取事件信息: {}, 事件id不允许为空，异常信息{}, {}", incidentId,
                    ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(500, 100001);
        }

    }


    /**
     * Builds a ForwardVO from request parameters and calls the same addIncidentHandler that
     * transfer uses, but with no expired check, no incident log and no operation log. Any failure
     * is printed and mapped to 500 / 100001.
     */
    @RequestMapping(value = "/addIncidentHandlerTest", method = RequestMethod.POST)
    @ApiOperation(value = "手动添加时间负责人")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> addIncidentHandlerTest(@ApiParam(name = "accountId", value = "账号id",
            example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id"
            , example = "", required = true) @RequestHeader String userId, @ApiParam(name = "ids", value = "事件ID", example =
            "", required = true) @RequestParam List<String> ids, @ApiParam(name = "userIds", value = "userIds", example =
            "", required = true) @RequestParam List<String> userIds) {
        try {
            ForwardVO forwardVO = new ForwardVO();
            forwardVO.setIds(ids);
            forwardVO.setUserIds(userIds);
            incidentService.addIncidentHandler(accountId, userId, forwardVO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (Exception e) {
            e.printStackTrace();
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Forwards a batch of incidents through the requested channels. The log record is built first
     * so both catch blocks can complete and print it. Every incident is loaded to collect names
     * and count expired ones; the whole batch is refused if any is expired. Only then is the
     * incident log written and the forward performed, in that order.
     */
    @RequestMapping(value = "/forward", method = RequestMethod.POST)
    @ApiOperation(value = "转发事件")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> forwardIncidents(@ApiParam(name = "accountId", value = "账号id", example =
            "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example =
            "", required = true) @RequestHeader String userId, @RequestBody ForwardVO forwardVO, HttpServletRequest request) {
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        String userIp = HttpResquestUtil.getIpAddr(request);
        // Captures caller IP, server host and IP, operation type, module, URI, the request body
        // serialized by fastjson and the start time before any work is done.
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName()).setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.COMMON_FORWARD.name()).setModule("事件中心/事件/我的事件").setURI("/v1/artemis/alertsource/forward").setParamaters(JSON.toJSONString(forwardVO)).setTimestamp(System.currentTimeMillis());
        try {
            User user = userService.doGetUser(accountId, userId);
            // A null channel list fails with 400; this check comes before the incident loop, so
            // such a failure is logged without a description.
            if (forwardVO.getChannels() == null) {
                throw new HttpException(400, "通知方式不能为空！");
            }
            // Names are joined with a leading separator each time: ids [a, b] with names X and Y
            // give "、X、Y", and the later replaceFirst strips the first separator to give "X、Y". An
            // empty id list leaves the text empty.
            String display = "";
            int expiredCount = 0;
            for (String id : forwardVO.getIds()) {
                Incident incident = incidentService.getIncident(accountId, id);
                display = display + "、";
                display = display + incident.getIncidentNameText();
                // Matches the process status by enum name ignoring case; each EXPIRED incident
                // adds one to the count.
                if (IncidentProcessStatusEnum.EXPIRED.name().equalsIgnoreCase(incident.getProcessStatus().name())) {
                    expiredCount++;
                }
            }
            // The description is set before the expired check so that a rejected request is still
            // logged with the user alias and the incident names.
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "转发事件" + display.replaceFirst("、", ""));
            // One expired incident rejects the whole batch before any incident log or forward is
            // written.
            if (expiredCount > 0) {
                throw new HttpException(400, "存在已失效的事件");
            }
            // The incident log entry is written before forwardIncident runs, so it already exists
            // if the forward itself throws.
            incidentLogService.addIncidentLog(accountId, userId, forwardVO, IncidentLogType.FORWARD);
            incidentService.forwardIncident(accountId, forwardVO, userId);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException ex) {
            ex.printStackTrace();
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&incident_forward_error#%&转发事件异常，异常信息{}, {}", ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&incident_forward_error#%&转发事件异常，异常信息{}, {}", ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Reassigns a batch of incidents; follows the same steps as forward but has no channel check,
     * logs under TRANSFER and performs the change through addIncidentHandler with the body's
     * ForwardVO.
     */
    @RequestMapping(value = "/transfer", method = RequestMethod.POST)
    @ApiOperation(value = "转派事件")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> transferIncidents(@ApiParam(name = "accountId", value = "账号id", example =
            "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example =
            "", required = true) @RequestHeader String userId, @RequestBody ForwardVO forwardVO, HttpServletRequest request) {

        LogInfoDTO logInfoDTO = new LogInfoDTO();
        String userIp = HttpResquestUtil.getIpAddr(request);
        logInfoDTO.setAccountId(accountId).setUserId(userId).setUserIp(userIp).setServerHostName(IPUtil.getHostName())
                .setServerIp(IPUtil.getLocalIp()).setOperateType(OperateEnum.TRANSFER.name()).setModule("事件中心/事件/我的事件").setURI("/v1/artemis/alertsource/transfer").setParamaters(JSON.toJSONString(forwardVO)).setTimestamp(System.currentTimeMillis());

        try {
            User user = userService.doGetUser(accountId, userId);
            String display = "";
            int expiredCount = 0;
            // Same name collection and expired counting as in forward: ["i1"] naming Disk full
            // yields the description suffix "Disk full".
            for (String id : forwardVO.getIds()) {
                Incident incident = incidentService.getIncident(accountId, id);
                display = display + "、";
                display = display + incident.getIncidentNameText();
                if (IncidentProcessStatusEnum.EXPIRED.name().equalsIgnoreCase(incident.getProcessStatus().name())) {
                    expiredCount++;
                }
            }
            logInfoDTO.setUserName(user.getUserAlias()).setDescription(user.getName() + "转派事件" + display.replaceFirst("、", ""));
            // A single expired incident aborts the batch before the incident log or the handler
            // change is written.
            if (expiredCount > 0) {
                throw new HttpException(400, "存在已失效的事件");
            }
            incidentLogService.addIncidentLog(accountId, userId, forwardVO, IncidentLogType.TRANSFER);
            incidentService.addIncidentHandler(accountId, userId, forwardVO); //转派
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException ex) {
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&incident_transfer_error#%&转发事件异常，异常信息{}, {}", ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(ex.getHttpCode(), ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logInfoDTO.setResult(false).setExceptions(ex.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&incident_transfer_error#%&转发事件异常，异常信息{}, {}", ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }
    /**
     * Takes over, resolves or expires a batch of incidents. The caller must exist, and the
     * resolver name always comes from the user record, overwriting any name in the body. status
     * and processStatus must be non-blank and known enum names. The finally block writes an audit
     * record for every outcome.
     */
    @RequestMapping(value = "/handle", method = RequestMethod.POST)
    @ApiOperation(value = "接手/解决/失效事件")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<List<String>> handleIncidents(@ApiParam(name = "accountId", value = "账号id",
            example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id",
            example = "", required = true) @RequestHeader String userId, @RequestBody IncidentStatusVO incidentStatusVO,
                                                                    HttpServletRequest request) {
        String exceptionMsg = null;
        String userIp = HttpResquestUtil.getIpAddr(request);
        // Declared outside try so the finally block can pass it to the audit log; it stays null
        // when the user lookup throws or finds nobody.
        User user = null;
        try {
            user = userService.doGetUser(accountId, userId);
            if (user == null) {
                throw new HttpException(400, "当前用户不存在！");
            }
            incidentStatusVO.setUserName(user.getName());
            // Since the name was just copied from the user record, this check concerns
            // user.getName(), not a value from the body; the comparison ignores case.
            if (IncidentProcessStatusEnum.CLOSED.name().equalsIgnoreCase(incidentStatusVO.getProcessStatus())) {
                ValidateUtils.checkNotNull(incidentStatusVO.getUserName(), "解决人");
            }
            List<String> idList = incidentStatusVO.getIds();
            String status = incidentStatusVO.getStatus();
            String processStatus = incidentStatusVO.getProcessStatus();
            // Strings.isBlank covers null, empty and whitespace; the message quotes both values so
            // the caller sees which was missing.
            if (Strings.isBlank(status) || Strings.isBlank(processStatus)) {
                throw new HttpException(400, "事件状态(" + status + ")或接手状态" + "(" + processStatus + ")不允许为空");
            }
            // Both values must be accepted by their enum's isContain before the service is called.
            if (!IncidentStatusEnum.isContain(status) || !IncidentProcessStatusEnum.isContain(processStatus)) {
                throw new HttpException(400, "事件状态(" + status + ")或接手状态" + "(" + processStatus + ")不符合规范");
            }

            // Bundles tenant, user, ids, both status values, resolver name and solution into the
            // service request; the caller's IP is passed next to it.
            HandleIncidentStatusVO vo = new HandleIncidentStatusVO(accountId, userId, idList,
                    incidentStatusVO.getStatus(), incidentStatusVO.getProcessStatus(), incidentStatusVO.getUserName(),
                    incidentStatusVO.getSolution());
            incidentService.handleAllIncidentIds(vo, accountId, userId, userIp);
            // Blocks the request thread for two seconds after the service returns; an
            // InterruptedException thrown here falls to the generic catch and becomes 500.
            Thread.sleep(2000);
            // Responds with the id list held by vo after the service call.
            return HttpResponseUtil.response(vo.getIds());
        } catch (HttpException e) {
            exceptionMsg = e.getMessage();
            log.error("#%&incident_handle_error#%&恢复事件错误:" + e.getMessage());
            throw HttpResponseUtil.throwException(400, e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            exceptionMsg = ex.getMessage();
            log.error("#%&incident_transfer_error#%&恢复事件异常，异常信息{}, {}", ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(500, 100001);
        } finally {
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("incidentStatusVO", incidentStatusVO);
            AuditLogUtil.printAuditLog(user, userIp, MODULE, getOperateEnum(incidentStatusVO),
                    "/v1/artemis/incident/handle", getDescription(incidentStatusVO), exceptionMsg, paramMap);
        }
    }


    /**
     * Returns one page of an incident's timeline; null page values default to page 1 with 20
     * entries before the service is called.
     */
    @RequestMapping(value = "/timeline/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "获取事件时间线")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<IncidentTimeline> timeline(@ApiParam(name = "accountId", value = "账号id",
            example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "id", value = "事件id",
            example = "", required = true) @PathVariable("id") String incidentId, @ApiParam(name = "currentPage",
            value = "当前页码", example = "", required = true) @RequestParam Integer currentPage, @ApiParam(name =
            "pageSize", value = "页条数", example = "", required = true) @RequestParam Integer pageSize) {
        try {
            if (currentPage == null) {
                currentPage = 1;
            }
            if (pageSize == null) {
                pageSize = 20;
            }
            IncidentTimeline timeline =
                    incidentTimelineService.getTimeline(accountId, incidentId, currentPage, pageSize);
            return HttpResponseUtil.response(timeline);
        }catch (HttpException e){
            e.printStackTrace();
            log.error("#%&incident_timeline_error#%&获取事件时间线发生异常.", e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error("#%&incident_timeline_error#%&获取事件时间线发生异常.", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Builds the work order description for an incident: the latest alert comes from dosmService,
     * its last message from alertService, and getDescByType combines them with the incident. A
     * missing incident is logged and raised as 500 / 100001.
     */
    @RequestMapping(value = "/workorder/msg/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "获取工单描述")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> getWorkOrder(@ApiParam(name = "accountId", value = "账号id", example = "",
            required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "",
            required = true) @RequestHeader String userId, @ApiParam(name = "id", value = "事件id", example = "") @PathVariable(value =
            "id", required = false) String incidentId) {
        try {
            Incident incident = incidentService.getIncident(accountId, incidentId);
            if (incident == null) {

                log.error("获取工单描述:事件为空");
                throw HttpResponseUtil.throwException(500, 100001);
            }
            Alert alert = dosmService.getLatestAlert(accountId, incident);
            return HttpResponseUtil.response(dosmService.getDescByType(alert, incident,
                    alertService.getLastMsgInAlerts(alert)));
        } catch (HttpException e) {
            log.error("#%&incident_workorder_error#%&获取工单描述：{}", e.getMessage());
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&获取工单描述:{}", ExceptionUtils.getStackTrace(e));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Reverse lookup from a work order id, taken from the path variable named id, to the incident
     * that holds it; when no incident matches, the 500 message says the incident was reopened or
     * deleted.
     */
    @RequestMapping(value = "/workorder/getIncidentId/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "根据工单id获取事件id")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> getIncidentIdByOrderId(@ApiParam(name = "accountId", value = "账号id",
            example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id"
            , example = "", required = true) @RequestHeader String userId, @ApiParam(name = "id", value = "事件id", example =
            "") @PathVariable(name = "id") String orderId) {
        try {
            Incident incident = incidentService.getIncidentByOrderId(orderId);
            if (incident == null) {
                log.error("#%&incident_workorder_error#%&事件被重新打开或者被删除");
                throw HttpResponseUtil.throwException(500, "事件被重新打开或者被删除");
            } else {
                return HttpResponseUtil.response(incident.getId());
            }
        } catch (HttpException e) {
            log.error("#%&incident_workorder_error#%&根据工单id获取事件id：{}", e.getMessage());
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&根据工单id获取事件id:{}", ExceptionUtils.getStackTrace(e));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    /**
     * Returns the template list text from the work order system as the payload, unparsed.
     */
    @RequestMapping(value = "/workorder/getModelList", method = RequestMethod.GET)
    @ApiOperation(value = "根据工单模板列表")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> getModelList(@ApiParam(name = "accountId", value = "账号id", example = "",
            required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id", example = "",
            required = true) @RequestHeader String userId) {
        try {
            String result = orderHttpService.getModelList(accountId, userId);
            return HttpResponseUtil.response(result);
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&根据工单模板列表!", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Pre-check before creating a work order: fails with 500 and a message when the incident is
     * missing or already has a work order id, otherwise returns a fixed success string. Uses the
     * one-argument getIncident overload and reads no headers.
     */
    @RequestMapping(value = "/workorder/check/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "查询事件是否存在或是否存在工单")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> check(@ApiParam(name = "id", value = "事件id", example = "")
                                                    @PathVariable(name = "id") String incidentId) {
        try {
            Incident incident = incidentService.getIncident(incidentId);
            if (incident == null) {
                throw HttpResponseUtil.throwException(500, "事件不存在");
            }
            if (StringUtils.isNotEmpty(incident.getWorkOrderId())) {
                throw HttpResponseUtil.throwException(500, "事件已存在工单");
            }
            return HttpResponseUtil.response("successs");
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&根据工单模板列表!", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }

    }

    /**
     * Callback that links a newly created work order to an incident. Validation failures return
     * responseFail results instead of throwing: missing callbackId, unknown incident, incident no
     * longer unresolved, or an existing work order still present in the work order system. The
     * callbackId is the incident id.
     */
    @RequestMapping(value = "/workorder/callback", method = RequestMethod.POST)
    @ApiOperation(value = "创建工单回调接口")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody SendResponse<String> callbackWorkOrder(@ApiParam(name = "accountId", value = "账号id",
            example = "", required = true) @RequestHeader String accountId, @ApiParam(name = "userId", value = "用户id"
            , example = "", required = true) @RequestHeader String userId, @RequestBody WorkOrderCallback workOrderCallback) {

        try {
            log.info("receive callback:{}", workOrderCallback);
            if (workOrderCallback == null || StringUtils.isEmpty(workOrderCallback.getCallbackId())) {
                return HttpResponseUtil.responseFail(String.class, "callbackId不允许为空");
            }
            Incident incident = incidentService.getIncident(accountId, workOrderCallback.getCallbackId());
            if (incident == null) {
                return HttpResponseUtil.responseFail(String.class, "事件不存在");
            }
            // Only UNRESOLVED incidents accept a work order; the enum constants are compared by
            // reference.
            if (incident.getStatus() != IncidentStatusEnum.UNRESOLVED) {
                return HttpResponseUtil.responseFail(String.class, "事件被解决或者失效");
            }
            //判断事件是否存在工单
            if (StringUtils.isNotEmpty(incident.getWorkOrderId())) {
                // Wraps the stored id as a one-element JSON array: W1 becomes ["W1"]. The request
                // is refused only when the work order system still reports that id; otherwise the
                // new work order id is stored over it.
                String orderIdStr = "[\"" + incident.getWorkOrderId() + "\"]";
                Set<String> orderIdSet = orderHttpService.getExistOrderId(accountId, userId, orderIdStr);
                if (orderIdSet.contains(incident.getWorkOrderId())) {
                    return HttpResponseUtil.responseFail(String.class, "事件已存在工单");
                }
            }
            // The boolean from the service picks between the success and fail response bodies.
            boolean result = incidentService.addIncidentWorkOrder(incident, workOrderCallback.getWorkOrderId());
            if (result) {
                return HttpResponseUtil.response("success");
            } else {
                return HttpResponseUtil.responseFail(String.class, "fail");
            }
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&创建工单回调发生异常!", e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Streams an export of the incident list straight into the servlet response, so the method
     * returns nothing. exportParams is Base64 of the IncidentQO JSON: "e30=" decodes to {} and
     * yields a query with only the header tenant and user set. The bytes are turned into text with
     * the platform default charset and parsed with fastjson.
     */
    @GetMapping("/export")
    @ApiOperation(value = "事件列表")
    @ApiResponse(code = 200, message = "OK")
    public @ResponseBody void export(HttpServletResponse response,
                                     @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
                                     @RequestHeader String accountId,
                                     @ApiParam(name = "userId", value = "用户id", example = "", required = true)
                                     @RequestHeader String userId,
                                     @RequestParam String exportParams) {
        try {
            // Decoding and parsing happen before the tenant check, so malformed Base64 or JSON
            // fails as 500 / 100001 even when the tenant header is empty.
            String qoJson = new String(Base64.getDecoder().decode(exportParams));
            IncidentQO incidentQO = JSONObject.parseObject(qoJson, IncidentQO.class);
            if (StringUtils.isEmpty(accountId)) {
                throw new HttpException(400, "租户不能为空");
            }
            incidentQO.setAccountId(accountId);
            incidentQO.setUserId(userId);
            incidentService.exportIncident(response, incidentQO);
        } catch (HttpException ex) {
            log.error("导出事件列表错误," + ex.getMessage());
            throw HttpResponseUtil.throwException(400, ex.getMessage());
        } catch (Exception ex) {
            log.error("导出事件列表错误,{}", ExceptionUtils.getStackTrace(ex));
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }


    /**
     * Audit description for handleIncidents: exact, case-sensitive name match, so EXPIRED gives
     * the expire text, CLOSED gives the resolve text and anything else, including null or
     * lower-case names, gives the take-over text.
     */
    private String getDescription(IncidentStatusVO incidentStatusVO) {
        if (IncidentProcessStatusEnum.EXPIRED.name().equals(incidentStatusVO.getProcessStatus())) {
            return "使事件失效，事件名:";
        } else if (IncidentProcessStatusEnum.CLOSED.name().equals(incidentStatusVO.getProcessStatus())) {
            return "解决事件";
        }
        return "接手事件";
    }

    /**
     * Audit operation type matching getDescription branch for branch: EXPIRED maps to
     * DOEM_INVALID, CLOSED to COMMON_SOLVE and any other value to DOEM_TAKEOVER; both helpers must
     * change together.
     */
    private OperateEnum getOperateEnum(IncidentStatusVO incidentStatusVO) {
        if (IncidentProcessStatusEnum.EXPIRED.name().equals(incidentStatusVO.getProcessStatus())) {
            return OperateEnum.DOEM_INVALID;
        } else if (IncidentProcessStatusEnum.CLOSED.name().equals(incidentStatusVO.getProcessStatus())) {
            return OperateEnum.COMMON_SOLVE;
        }
        return OperateEnum.DOEM_TAKEOVER;
    }
}
