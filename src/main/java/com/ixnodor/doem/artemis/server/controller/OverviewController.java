/*
 * Spring REST controller under /v1/artemis/overview that serves read-only dashboard statistics.
 * Each handler reads accountId, and sometimes userId, from request headers and delegates to one of
 * three injected services. It wraps the result with HttpResponseUtil.response. On any exception it
 * logs and throws a generic 500 error with code 100001. Only the /expiredSummary handler does its
 * own arithmetic: it combines several service results into five cards and computes day-over-day
 * percentage changes. The controller holds no state besides the injected services.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.po.IncidentDistribution;
import com.ixnodor.doem.artemis.server.po.IncidentHandlerCount;
import com.ixnodor.doem.artemis.server.po.IncidentSumVO;
import com.ixnodor.doem.artemis.server.po.IncidentSummaryVO;
import com.ixnodor.doem.artemis.server.po.IncidentTOP5ByAlertSource;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.ProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.SummaryVO;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.response.SendResponse;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.OverviewService;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.ixnodor.doem.artemis.server.vo.IncidentVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 首页-概览接口
 *
 */
@Api(tags = "首页-概览接口-星河版本")
@RestController
@RequestMapping("/v1/artemis/overview")
public class OverviewController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(OverviewController.class);

    /**
     * Supplies the account-only queries: two-day and seven-day counts, processing-time averages,
     * the alert ranking and the resolved counts.
     */
    @Autowired
    private IncidentLogService incidentLogService;
    /**
     * Backs the /summary and /incidentDistribution endpoints, which both pass accountId and
     * userId.
     */
    @Autowired
    private OverviewService overviewsService;

    /**
     * Supplies the incident lists and sums, some scoped by userId and some by accountId only.
     */
    @Autowired
    private IncidentService incidentService;

    /**
     * Returns whatever map the overview service builds for this account and user, unchanged.
     */
    @ApiOperation(value = "概览统计")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/summary", method = RequestMethod.GET)
    public SendResponse<Map> summary(
            @ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
            @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId) {
        try {
            HashMap<String, Object> map = overviewsService.summary(accountId, userId);
            return HttpResponseUtil.response(map);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&查询7天内的警告事件情况", ex);
            // The caught exception is logged but not passed on, so the client sees only status 500
            // with code 100001.
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * Unlike /expiredAlertsrecent, which counts through incidentLogService by account only, this
     * variant also passes userId to incidentService.
     */
    @ApiOperation(value = "最近7天的警告情况")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/alertsrecent", method = RequestMethod.GET)
    public SendResponse<List> alertsrecent(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                           @ApiParam(name = "accountId", value = "用户id", example = "", required = true) @RequestHeader String userId) {
        try {
            List<OccurValue> list = incidentService.getIncidentSumWithinSevenDays(accountId, userId);
            return HttpResponseUtil.response(List.class, list);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&最近7天的警告情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * TOP10事件列表
     */
    @RequestMapping(value = "/listTopTen", method = RequestMethod.GET)
    @ApiOperation(value = "TOP10事件列表")
    @ApiResponse(code = 200, message = "OK")
    @ResponseBody
    public SendResponse<List<IncidentVO>> list(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                               @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId) {
        try {
            // This service call takes userId first and accountId second, the reverse of the other
            // calls in this class.
            List<IncidentVO> incidentPage = incidentService.listTopTen(userId, accountId);
            return HttpResponseUtil.response(incidentPage);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("#%&overview_error#%&查询top10列表异常，异常信息{}, {}", ex.getMessage(), ex.getStackTrace());
            throw HttpResponseUtil.throwException(500, 100001);
        }
    }

    /**
     * Returns the distribution map from the overview service as is, keyed by string.
     */
    @ApiOperation(value = "事件占比构成")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/incidentDistribution", method = RequestMethod.GET)
    public SendResponse<Map<String, IncidentDistribution>> incidentDistribution(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId,
                                                                                @ApiParam(name = "userId", value = "用户id", example = "", required = true) @RequestHeader String userId) {
        try {
            Map<String, IncidentDistribution> incidentDistribution = overviewsService.incidentDistribution(accountId, userId);
            return HttpResponseUtil.response(incidentDistribution);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&查询7天内的事件占比构成情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 概要页统计信息
     */
    @ApiOperation(value = "概要页接口")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredSummary", method = RequestMethod.GET)
    public SendResponse<IncidentSummaryVO> summary(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        // Builds five cards, each a SummaryVO holding a value and a compareRate string: today's
        // total, unhandled, unresolved, MTTA and MTTR. Any exception along the way, including an
        // index error from a list that is too short, ends in the catch block as a 500.
        try {
            IncidentSummaryVO incidentSummaryVO = new IncidentSummaryVO();
            // 今日事件总数
            List<OccurValue> occurValueList = incidentLogService.getIncidentSumWithinTowDays(accountId);
            SummaryVO summaryVO = new SummaryVO();
            // Index 0 is read as today and index 1 as yesterday. The list must have at least two
            // entries, or get throws and the request fails with 500.
            int todaySum = occurValueList.get(0).getValue();
            summaryVO.setValue(todaySum);
            int yesterdaySum = occurValueList.get(1).getValue();
            String rateResult;
            BigDecimal todayBigD = new BigDecimal(todaySum);
            // BigDecimal.divide throws ArithmeticException on a zero divisor, so a zero yesterday
            // count yields the string "NaN" instead of a rate.
            if (yesterdaySum == 0) {
                rateResult = "NaN";
            } else {
                // Percentage change is (today / yesterday - 1) * 100, rounded to one decimal. For
                // example, today 15 and yesterday 12 give 1.25000, then 0.25000, then 25.00000,
                // giving "25.0". Today 5 and yesterday 8 give 0.62500, then -0.37500, giving
                // "-37.5".
                BigDecimal divideResult = todayBigD.divide(new BigDecimal(yesterdaySum), 5, RoundingMode.HALF_UP);
                BigDecimal subtractResult = divideResult.subtract(new BigDecimal(1));
                BigDecimal multiplyResult = subtractResult.multiply(new BigDecimal(100));
                BigDecimal result = multiplyResult.setScale(1, RoundingMode.HALF_UP);
                rateResult = result.toString();
            }
            summaryVO.setCompareRate(rateResult);
            incidentSummaryVO.setTodayTotal(summaryVO);
            // 未处理事件数量（未关闭）
            IncidentSumVO incidentSumVO = incidentService.getIncidentSumAndExcludeInvalid(accountId);
            // A fresh SummaryVO is needed for each card because the previous object is already
            // attached to incidentSummaryVO and reusing it would overwrite that card.
            summaryVO = new SummaryVO();
            summaryVO.setValue(incidentSumVO.getList().getUnHandler());
            summaryVO.setCompareRate(null);
            incidentSummaryVO.setUnHandlerEvent(summaryVO);
            // 未解决事件数量（未解决告警）
            summaryVO = new SummaryVO();
            summaryVO.setValue(incidentSumVO.getList().getUnResolved());
            summaryVO.setCompareRate(null);
            incidentSummaryVO.setUnResolveEvent(summaryVO);
            // 平均响应时间 mtta
            summaryVO = new SummaryVO();
            // One result object supplies both averages: processTimeAvgList feeds MTTA here and
            // closedTimeAvgList feeds MTTR below.
            TwoDaysRecentProcessTimeAvg twoDaysRecentProcessTimeAvg = incidentLogService.getIncidentProcessTimeAvgWithinTowDays(accountId, 2);
            List<ProcessTimeAvg> processTimeAvgList = twoDaysRecentProcessTimeAvg.getProcessTimeAvgList();
            // CollectionUtils.isEmpty treats null and empty alike, and both lead to value 0 with
            // "NaN". A non-empty list with only one element still fails at get(1).
            if (!CollectionUtils.isEmpty(processTimeAvgList)) {
                Float todayProcessTime = processTimeAvgList.get(0).getValue();
                Float yesterdayProcessTime = processTimeAvgList.get(1).getValue();
                // Today's average is truncated with intValue, and the rate is computed from this
                // truncated value. For example, 7.9 becomes 7, and with yesterday at 5.0 the
                // result is 7/5 = 1.40000, giving "40.0".
                summaryVO.setValue(null == todayProcessTime ? 0 : todayProcessTime.intValue());
                todayBigD = new BigDecimal(summaryVO.getValue().intValue());
                // A missing or zero yesterday average yields "NaN", which keeps divide from
                // failing on a zero divisor.
                if (null == yesterdayProcessTime || 0 == yesterdayProcessTime.compareTo(new Float(0.0))) {
                    rateResult = "NaN";
                } else {
                    // The Float divisor is widened to double, so the BigDecimal keeps its exact
                    // binary value. Scale 5 with HALF_UP rounding bounds the quotient.
                    BigDecimal divideResult = todayBigD.divide(new BigDecimal(yesterdayProcessTime), 5, RoundingMode.HALF_UP);
                    BigDecimal subtractResult = divideResult.subtract(new BigDecimal(1));
                    BigDecimal multiplyResult = subtractResult.multiply(new BigDecimal(100));
                    BigDecimal result = multiplyResult.setScale(1, RoundingMode.HALF_UP);
                    rateResult = result.toString();
                }
            } else {
                // With no averages available, the card shows 0 and "NaN" rather than failing.
                summaryVO.setValue(0);
                rateResult = "NaN";
            }
            summaryVO.setCompareRate(rateResult);
            incidentSummaryVO.setMtta(summaryVO);

            // 平均修复时间 mttr
            summaryVO = new SummaryVO();
            // MTTR uses the same steps as MTTA but reads the closed-time averages, with the same
            // two-element requirement and the same "NaN" rules.
            List<ProcessTimeAvg> closedTimeAvgList = twoDaysRecentProcessTimeAvg.getClosedTimeAvgList();
            if (!CollectionUtils.isEmpty(closedTimeAvgList)) {
                Float todayProcessTime = closedTimeAvgList.get(0).getValue();
                Float yesterdayProcessTime = closedTimeAvgList.get(1).getValue();
                // As with MTTA, today's value is truncated to an int before the comparison.
                summaryVO.setValue(null == todayProcessTime ? 0 : todayProcessTime.intValue());
                todayBigD = new BigDecimal(summaryVO.getValue().intValue());
                if (null == yesterdayProcessTime || 0 == yesterdayProcessTime.compareTo(new Float(0.0))) {
                    rateResult = "NaN";
                } else {
                    BigDecimal divideResult = todayBigD.divide(new BigDecimal(yesterdayProcessTime), 5, RoundingMode.HALF_UP);
                    BigDecimal subtractResult = divideResult.subtract(new BigDecimal(1));
                    BigDecimal multiplyResult = subtractResult.multiply(new BigDecimal(100));
                    BigDecimal result = multiplyResult.setScale(1, RoundingMode.HALF_UP);
                    rateResult = result.toString();
                }
            } else {
                summaryVO.setValue(0);
                rateResult = "NaN";
            }
            summaryVO.setCompareRate(rateResult);
            incidentSummaryVO.setMttr(summaryVO);
            // The assembled object is returned with its class passed explicitly to the response
            // helper.
            return HttpResponseUtil.response(IncidentSummaryVO.class, incidentSummaryVO);
        } catch (
                Exception ex) {
            log.error("#%&overview_error#%&查询8天内的警告事件情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 统计今日事件情况
     */
    @ApiOperation(value = "今日事件情况")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredByservice", method = RequestMethod.GET)
    public SendResponse<IncidentTOP5ByAlertSource> byservice(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            IncidentTOP5ByAlertSource incidentTOP5ByAlertSource = new IncidentTOP5ByAlertSource();
            // The service list of per-alert-source counts is wrapped in a holder object, so the
            // response is an object with a list field rather than a bare array.
            List<IncidentHandlerCount> alertCountVOList1 = incidentService.getIncidentOfAlertSourceTOP5AndExcludeInvalid(accountId);
            incidentTOP5ByAlertSource.setList(alertCountVOList1);
            return HttpResponseUtil.response(IncidentTOP5ByAlertSource.class, incidentTOP5ByAlertSource);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&查询8天内的警告事件情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 统计今日告警处理情况
     */
    @ApiOperation(value = "今日告警处理情况")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredByresult", method = RequestMethod.GET)
    public SendResponse<IncidentSumVO> byresult(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            // Returns today's sums from the service directly, with no post-processing.
            return HttpResponseUtil.response(IncidentSumVO.class, incidentService.getIncidentTodaySumAndExcludeInvalid(accountId));
        } catch (Exception ex) {
            log.error("#%&overview_error#%&查询8天内的警告事件情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 最近7天平均响应时间
     */
    @ApiOperation(value = "7天内平均响应时间")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredCatchrecent", method = RequestMethod.GET)
    public SendResponse<List> catchrecent(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            // The PROCESSING status name is passed as a plain string to select the average. The
            // /expiredResolverecent endpoint passes CLOSED instead.
            return HttpResponseUtil.response(List.class, incidentLogService.getIncidentProcessTimeAvgWithinSevenDays(accountId, IncidentProcessStatusEnum.PROCESSING.name()));
        } catch (Exception ex) {
            log.error("#%&overview_error#%&查询8天内的警告事件情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 7天内平均修复时间
     */
    @ApiOperation(value = "7天内平均修复时间")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredResolverecent", method = RequestMethod.GET)
    public SendResponse<List> resolverecent(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            // Same query as /expiredCatchrecent, but selected by the CLOSED status name.
            return HttpResponseUtil.response(List.class, incidentLogService.getIncidentProcessTimeAvgWithinSevenDays(accountId, IncidentProcessStatusEnum.CLOSED.name()));
        } catch (Exception ex) {
            log.error("#%&overview_error#%&查询7天内的警告事件情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 最近7天的警告情况
     */
    @ApiOperation(value = "最近7天的警告情况")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredAlertsrecent", method = RequestMethod.GET)
    public SendResponse<List> expiredAlertsrecent(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            // Counts are scoped by accountId only, with no user filter.
            List<OccurValue> list = incidentLogService.getIncidentSumWithinSevenDays(accountId);
            return HttpResponseUtil.response(List.class, list);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&最近7天的警告情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 昨日告警消息top10系统排名
     */
    @ApiOperation(value = "昨日告警消息top10系统排名")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredAlertMsg", method = RequestMethod.GET)
    public SendResponse<Map> alertMsg(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            // The map of names to counts is returned as the service builds it, with no sorting or
            // trimming here.
            Map<String, Integer> alertRankMap = incidentLogService.alertMsgTopTen(accountId);
            return HttpResponseUtil.response(Map.class, alertRankMap);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&最近7天的警告情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

    /**
     * 事件人为自动恢复数
     */
    @ApiOperation(value = "事件人为自动恢复数")
    @ApiResponse(code = 200, message = "OK")
    @RequestMapping(value = "/expiredIncidentResolved", method = RequestMethod.GET)
    public SendResponse<Map> incidentResolved(@ApiParam(name = "accountId", value = "账号id", example = "", required = true) @RequestHeader String accountId) {
        try {
            // Each map value is a SummaryVO, the same card shape used by /expiredSummary.
            Map<String, SummaryVO> alertRankMap = incidentLogService.incidentResolved(accountId);
            return HttpResponseUtil.response(Map.class, alertRankMap);
        } catch (Exception ex) {
            log.error("#%&overview_error#%&最近7天的警告情况", ex);
            throw HttpUtil.throwException(500, 100001);
        }
    }

}
