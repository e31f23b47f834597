/*
 * Serves HTTP endpoints under /v1/artemis/alertsilence to add, check the names of, list (paged or
 * in full), fetch, modify and delete alert-silence rules, each scoped by the accountId request
 * header and handed to AlertSilenceService. The three write endpoints (add, modify, delete) build
 * a LogInfoDTO audit record first, then fill in the user's alias and a description from
 * UserService, and emit it through LogCollectUtil with the outcome on both success and failure.
 * Every handler maps failures the same way: an HttpException keeps its own HTTP code and message,
 * and any other exception becomes a 500 with code 100001. Add and modify also catch
 * HttpStatusCodeException on its own, passing its message through with status 500. Successful
 * results are wrapped by HttpResponseUtil.response.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceStatusEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.AlertSilenceService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.HttpResquestUtil;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.doem.artemis.server.util.UrlEncoderUtils;
import com.ixnodor.doem.artemis.server.vo.AlertSilenceVO;
import com.ixnodor.doem.artemis.server.vo.CheckNameRequest;

import io.advantageous.qbit.http.HttpStatusCodeException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level mapping prefixes every handler path below, so the full URIs written into audit
 * records repeat this prefix by hand and must be kept in step with it.
 */
@Api(tags = "配置中心-告警静默")
@RequestMapping("/v1/artemis/alertsilence")
@RestController
public class AlertSilenceController extends BaseController {
	private static final Logger log = LoggerFactory
			.getLogger(AlertSilenceController.class);

    /**
     * Module label stamped on every audit record produced by the add, modify and delete endpoints.
     */
    private static final String MODULE = "事件中心/配置/告警静默";
	
	@Autowired
	private AlertSilenceService alertSilenceService;
	@Autowired
    private UserService userService;
	
	/**
	 * Creates a rule and returns the id the service generates. The user lookup and the audit
	 * description run before the accountId and body checks, so a request that fails validation
	 * still yields an audit record carrying the user's name.
	 */
	@RequestMapping(value = "/add", method = RequestMethod.POST)
	@ApiOperation(value = "增加告警静默规则")
    @ApiResponse(code = 201, message = "OK")
    @ResponseBody
    public SendResponse<String> addAlertSilence(
    		@ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
            @RequestHeader String userId,
            @ApiParam(name = "alertSilence", value = "告警静默请求体json", example = "", required = true)
    	    @RequestBody AlertSilence alertSilence,
    	    HttpServletRequest request){
       
        // The client IP is taken from the servlet request and kept only for the audit record.
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        // Parameters hold the request body serialized by fastjson, and the timestamp marks when
        // the request arrived, not when it finished.
        logInfoDTO.setAccountId(accountId)
        .setUserId(userId)
        .setUserIp(userIp)
        .setServerHostName(IPUtil.getHostName())
        .setServerIp(IPUtil.getLocalIp())
        .setOperateType(OperateEnum.COMMON_CREATE.name())
        .setModule(MODULE)
        .setParamaters(JSON.toJSONString(alertSilence))
        .setURI("/v1/artemis/alertsilence/add")
        .setTimestamp(System.currentTimeMillis());
        try {
        	
        	// If this lookup throws, a catch block prints the audit record without a user name or
        	// description.
        	User user = userService.doGetUser(accountId, userId);
        	
        	logInfoDTO.setUserName(user.getUserAlias())
        	.setDescription(user.getName() +"新增告警静默"+ alertSilence.getName());
        	
           if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // Body validation runs before the service call, so any exception from check() goes
            // through the catch chain below and nothing is stored.
            alertSilence.check();
            String id = alertSilenceService.addAlertSilence(accountId,alertSilence,false);
            // The result is marked true only after the service returns, and the record is printed
            // before the response is built.
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class, id);
        } catch (HttpException e) {
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&新增告警静默规则失败。错误码：" + e.getStatusCode(), e);
            // throwException builds the exception that is thrown here, so a failing handler never
            // returns normally.
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (HttpStatusCodeException e) {
            logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&新增告警静默规则失败。{}"+e.getMessage(), e);
            throw HttpResponseUtil.throwException(500, e.getMessage());
        }catch(Exception e) {
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
        	log.error("#%&alertsilence_error#%&新增告警静默规则 未处理异常。",e);
        	throw HttpResponseUtil.throwException(500, 100001);
        }
    }
	
	/**
	 * Returns "success" when the service raises nothing; a rejected name reaches the client only
	 * as an exception turned into an error response. Both the name and the id from the body are
	 * handed to the service. No audit record is written.
	 */
	@RequestMapping(value = "/checkname", method = RequestMethod.POST)
	@ApiOperation(value = "校验名称是否重复")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> checkName(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "request", value = "请求体json", example = "", required = true)
    	    @RequestBody CheckNameRequest request) {

        try {
        	if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            alertSilenceService.checkName(accountId, request.getName(),request.getId());
            return HttpResponseUtil.response(String.class, "success");
        } catch (HttpException e) {
            log.error("#%&alertsilence_error#%&校验名称校验失败，失败码："
            		+ e.getStatusCode(),e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
        	log.error("#%&alertsilence_error#%&检查名称 未处理异常！！",e);
        	throw HttpResponseUtil.throwException(500, 100001);
        }
    }
	
	/**
	 * Returns one page of rules for the account, filtered by status and, when given, by name.
	 * currentPage and pageSize are passed on unchanged, with no bounds check at this layer.
	 */
	@RequestMapping(value = "/list", method = RequestMethod.GET)
	@ApiOperation(value = "获取告警静默规则列表")
	@ApiResponse(code = 200, message = "OK")
	@ResponseBody
	public SendResponse<Page> listAlertSilences(
			@ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId, 
            @ApiParam(name = "status", value = "状态", example = "", required = true)
            @RequestParam byte status,
            @ApiParam(name = "currentPage", value = "当前页码", example = "", required = true)
            @RequestParam int currentPage, 
            @ApiParam(name = "pageSize", value = "每页条目数", example = "", required = true)
            @RequestParam int pageSize,
			@ApiParam(name = "queryName", value = "根据名称查询", example = "")
            @RequestParam(required = false) String queryName){

        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // A status byte that matches no enum value comes back as null and is rejected with 400
            // before the service is called.
            AlertSilenceStatusEnum alertSilenceStatusEnum = AlertSilenceStatusEnum.getAlertSilenceStatusEnum(status);
            if(alertSilenceStatusEnum ==null) {
            	throw new HttpException(400, 141017);
            }
            // isNotEmpty is false for both null and "", so only a real value is URL-decoded; an
            // empty or missing name reaches the service as it arrived.
            if(StringUtils.isNotEmpty(queryName)) {
                queryName = UrlEncoderUtils.decodeParam(queryName);
            }
            Page<AlertSilenceVO> alertSilenceList = alertSilenceService.listAlertSilences(accountId,alertSilenceStatusEnum,currentPage,pageSize,queryName);
            // The whole page is serialized to the info log on every call, so log volume grows with
            // pageSize.
            log.info("#%&alertsilence_info#%&获取告警静默规则列表:"+JSON.toJSONString(alertSilenceList));
            // The raw Page class serves as the type token for the wrapped result.
            return HttpResponseUtil.response(Page.class, alertSilenceList);
        } catch (HttpException e) {
            log.error("#%&alertsilence_error#%&获取告警静默规则列表失败。错误码："
            		+ e.getStatusCode(),e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        }catch(Exception e) {
        	log.error("#%&alertsilence_error#%&获取告警静默规则列表 未处理异常。",e);
        	throw HttpResponseUtil.throwException(500, 100001);
        }
	}
	
    /**
     * Returns every rule of the account, with no paging or status filter at this layer. The full
     * list is logged as JSON.
     */
    @RequestMapping(value = "/listAll", method = RequestMethod.GET)
    @ApiOperation(value = "获取所有合并规则列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<List> listAllAlertSilences(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId){
        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            List<AlertSilence> alertSilenceList = alertSilenceService.listAllAlertSilences(accountId);
            log.info("#%&alertsilence_info#%&获取所有告警静默规则列表:"+JSON.toJSONString(alertSilenceList));
            return HttpResponseUtil.response(List.class, alertSilenceList);
        } catch (HttpException e) {
            log.error("#%&alertsilence_error#%&获取告警静默规则列表失败。错误码："
            		+ e.getStatusCode(),e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        }catch(Exception e) {
        	log.error("#%&alertsilence_error#%&获取告警静默规则列表 未处理异常。",e);
        	throw HttpResponseUtil.throwException(500, 100001);
        }
    }
    
    /**
     * Loads one rule by account and path id and converts it to an AlertSilenceVO for the response.
     */
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET)
    @ApiOperation(value = "获取告警静默规则")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<AlertSilenceVO> getAlertSilence(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
            @RequestHeader String accountId,
            @ApiParam(name = "id", value = "告警静默规则id", example = "", required = true)
            @PathVariable String id) {

        try {
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            // Lookup failures raised by the service go through the HttpException or generic catch
            // below.
            AlertSilence alertSilence = alertSilenceService.getAlertSilence(accountId, id);
            return HttpResponseUtil.response(AlertSilenceVO.class, new AlertSilenceVO(alertSilence));
        } catch (HttpException e) {
            log.error("#%&alertsilence_error#%&获取告警静默规则失败。错误码：",e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        }catch(Exception e) {
        	log.error("#%&alertsilence_error#%&获取告警静默规则 未处理异常。",e);
        	throw HttpResponseUtil.throwException(500, 100001);
        }
    }
    
    /**
     * Updates the rule named by the path id. The body is validated first, and only then does the
     * path id replace any id carried in the body, so the path always decides which rule is
     * changed.
     */
    @RequestMapping(value = "/modify/{id}", method = RequestMethod.POST)
    @ApiOperation(value = "更新告警静默规则")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> modifyAlertSilence(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
    	    @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
            @RequestHeader String userId,
            @ApiParam(name = "id", value = "告警静默规则id", example = "", required = true)
    	    @PathVariable String id, 
    	    @ApiParam(name = "data", value = "data", example = "", required = true)
    	    @RequestBody AlertSilence alertSilence,
            HttpServletRequest request){
        
        // The audit URI includes the path id, so each audit record points at the exact rule that
        // was edited.
        String userIp = HttpResquestUtil.getIpAddr(request);
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setAccountId(accountId)
        .setUserId(userId)
        .setUserIp(userIp)
        .setServerHostName(IPUtil.getHostName())
        .setServerIp(IPUtil.getLocalIp())
        .setOperateType(OperateEnum.COMMON_UPDATE.name())
        .setModule(MODULE)
        .setURI("/v1/artemis/alertsilence/modify/"+id)
        .setParamaters(JSON.toJSONString(alertSilence))
        .setTimestamp(System.currentTimeMillis());

        try {
        	// The description uses the name from the incoming body, which is the rule's new name
        	// and not the stored one.
        	User user = userService.doGetUser(accountId, userId);
        	logInfoDTO.setUserName(user.getUserAlias())
        	.setDescription(user.getName() +"编辑告警静默"+ alertSilence.getName());
        	
            // The id and body are logged before validation, so rejected requests still show up in
            // the info log.
            log.info("#%&alertsilence_info#%&merge rule modifyAlertSilence id:{},ALERT_SILENCE:{}",id,JSON.toJSONString(alertSilence));
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            alertSilence.check();
            // check() runs before the id is set, so check() sees the body as it arrived.
            alertSilence.setId(id);
            alertSilenceService.modifyAlertSilence(accountId, alertSilence);
            // Success is recorded only after the service update returns.
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class,"success");
        } catch (HttpException e) {
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&更新告警静默规则失败。失败码：", e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (HttpStatusCodeException e) {
        	// Same handling as in the add endpoint: the message passes through with status 500 and
        	// the audit record is marked failed.
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&更新告警静默规则失败。{}", e.getMessage(), e);
            throw HttpResponseUtil.throwException(500, e.getMessage());
        } catch (Exception e) {
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&更新告警静默规则 未处理异常。",e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }
    
    /**
     * Deletes the rule named by the path id. The rule is loaded first to put its name into the
     * audit description, so a rule the service cannot return is never deleted and the failure is
     * audited.
     */
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
    @ApiOperation(value = "删除告警静默规则")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<String> deleteAlertSilence(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true)
    	    @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true)
             @RequestHeader String userId,
            @ApiParam(name = "id", value = "告警静默规则id", example = "", required = true)
    	    @PathVariable String id,
    	    HttpServletRequest request){
        
    	   // Here the audit parameters hold only the path id, since there is no request body.
    	   String userIp = HttpResquestUtil.getIpAddr(request);
           LogInfoDTO logInfoDTO = new LogInfoDTO();
           logInfoDTO.setAccountId(accountId)
           .setUserId(userId)
           .setUserIp(userIp)
           .setServerHostName(IPUtil.getHostName())
           .setServerIp(IPUtil.getLocalIp())
           .setOperateType(OperateEnum.COMMON_DELETE.name())
           .setModule(MODULE)
           .setParamaters(id)
           .setURI("/v1/artemis/alertsilence/delete/"+id)
           .setTimestamp(System.currentTimeMillis());

        try {
        	User user = userService.doGetUser(accountId, userId);
        	// Loaded only to get its name; if this throws, control goes to a catch block and
        	// deleteAlertSilence is never called.
        	AlertSilence alertSilence = alertSilenceService.getAlertSilence(accountId, id);
        	logInfoDTO.setUserName(user.getUserAlias())
        	.setDescription(user.getName() +"删除告警静默规则"+ alertSilence.getName());
        	
            if (accountId == null || accountId.isEmpty()) {
                throw new HttpException(400, 100003);
            }
            log.info("#%&alertsilence_info#%&merge rule delete id:{}",id);
            // Called only after user and rule lookup have both succeeded; the audit result stays
            // unset until it returns.
            alertSilenceService.deleteAlertSilence(accountId, id);
            logInfoDTO.setResult(true);
            LogCollectUtil.printLog(logInfoDTO);
            return HttpResponseUtil.response(String.class,"success");
        } catch (HttpException e) {
        	// The failure is audited with the exception message before the HTTP code and message
        	// are handed to the client.
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&删除告警静默规则失败。失败码：", e);
            throw HttpResponseUtil.throwException(e.getHttpCode(), e.getMessage());
        } catch (Exception e) {
        	// Any other failure, from either lookup or the delete itself, is audited here and
        	// reported as status 500 with code 100001.
        	logInfoDTO.setResult(false)
            .setExceptions(e.getMessage());
            LogCollectUtil.printLog(logInfoDTO);
            log.error("#%&alertsilence_error#%&删除告警静默规则 未处理异常。",e);
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }
}
