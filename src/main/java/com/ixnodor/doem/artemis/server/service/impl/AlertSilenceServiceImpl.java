/*
 * Manages an account's alert silence rules and decides whether alerts or incidents fall under one.
 * Create, modify, status change and delete first validate and throw HttpException with numeric
 * codes, then write through AlertSilenceDAO and refresh the Caffeine cache; modify and status
 * change also put into an Ignite cache. Lookups by id and per-source lists read only the Caffeine
 * cache, and getAlertSilence hides rules owned by another account. Matching has two forms: a
 * nested criteria tree checked against an alert's field map, and a rule list filtered by merge
 * rule id for incidents. Either form also needs the silence's time condition to hold.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSilenceCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.Condition;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertSilenceDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.alertsilence.AlertSilenceCondition;
import com.ixnodor.doem.artemis.server.service.AlertSilenceService;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.ixnodor.doem.artemis.server.vo.AlertSilenceVO;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AlertSilenceServiceImpl implements AlertSilenceService {
    private static final Logger log = LoggerFactory.getLogger(AlertSilenceServiceImpl.class);
    @Autowired
    private AlertSilenceDAO alertSilenceDAO;
    @Autowired
    private AlertSilenceCaffeineCache alertSilenceCaffeineCache;

    @Autowired
    private AlertSourceService alertSourceService;

    /**
     * Null until the first modify or status change fetches it from EsSaveCacheEnum and keeps it;
     * deleteAlertSilence fetches its own handle and does not set this field.
     */
    private IgniteCache<String, AlertSilence> alertSilenceCache;

    /**
     * Checks the name and criteria before touching the object, then fills in the server-owned
     * fields: a new ShortUUID id, the trimmed name and a lower-cased copy, STARTED status, equal
     * create and update times, and version 1. It saves through the DAO and caches in Caffeine
     * only. The start argument is not read here.
     */
    @Override
    public String addAlertSilence(String accountId, AlertSilence alertSilence, boolean start) throws Exception {
        checkName(accountId, alertSilence.getName(), null);
        checkCriteria(alertSilence, accountId);

        Date createTime = new Date();
        alertSilence.setAccountId(accountId);
        alertSilence.setId(ShortUUID.generate());
        alertSilence.setName(alertSilence.getName().trim());
        alertSilence.setIgnoreCaseName(alertSilence.getName().trim().toLowerCase());
        alertSilence.setStatus(StatusEnum.STARTED.toString());
        alertSilence.setCreatedTime(createTime);
        alertSilence.setUpdatedTime(createTime);
        alertSilence.setVersion(1);
        alertSilenceDAO.save(alertSilence);
        alertSilenceCaffeineCache.put(alertSilence);
        return alertSilence.getId();
    }

    @Override
    public void modifyAlertSilence(String accountId, AlertSilence alertSilence) throws Exception {
        checkRuleId(alertSilence.getId());

        AlertSilence oldAlertSilence = getAlertSilence(accountId, alertSilence.getId());
        if (oldAlertSilence == null) {
            log.info("#%&alertsilence_info#%&modifyAlertSilence : alert_silence is not exist");
            throw new HttpException(400, 141015);
        }
        // The compare is exact and runs before trimming, so a rename from "Foo" to "foo" re-runs
        // the duplicate check and an unchanged name skips it.
        if (!oldAlertSilence.getName().equals(alertSilence.getName())) {
            checkName(accountId, alertSilence.getName(), null);
        }
        checkCriteria(alertSilence, accountId);

        alertSilence.setAccountId(accountId);
        alertSilence.setName(alertSilence.getName().trim());
        alertSilence.setIgnoreCaseName(alertSilence.getName().trim().toLowerCase());
        alertSilence.setUpdatedTime(new Date());
        // Created time comes from the stored copy, and status is forced back to STARTED. The
        // version is the caller's value plus one (incoming 3 is stored as 4), so it only advances
        // if the caller sends the current version.
        alertSilence.setCreatedTime(oldAlertSilence.getCreatedTime());
        alertSilence.setStatus(StatusEnum.STARTED.toString());
        alertSilence.setVersion(alertSilence.getVersion() + 1);
        alertSilenceDAO.save(alertSilence);

        alertSilenceCaffeineCache.put(alertSilence);
        if (alertSilenceCache == null) {
            alertSilenceCache = EsSaveCacheEnum.ALERT_SILENCE_CACHE.getIgniteCache();
        }
        alertSilenceCache.put(alertSilence.getId(), alertSilence);
    }

    @Override
    public AlertSilence getAlertSilence(String accountId, String alertSilenceId) {
        AlertSilence alertSilence = alertSilenceCaffeineCache.get(alertSilenceId);
        if(alertSilence != null && alertSilence.getAccountId() != null && alertSilence.getAccountId().equals(accountId)) {
            return alertSilence;
        }
        return null;
    }

    /**
     * The DAO row is deleted before the cache entries are removed. If the DAO throws, both caches
     * still hold the rule.
     */
    @Override
    public void deleteAlertSilence(String accountId, String alertSilenceId) throws Exception {
        AlertSilence alertSilence = getAlertSilence(accountId, alertSilenceId);
        if (alertSilence == null) {
            log.info("#%&alertsilence_info#%&deleteAlertSilence : alert_silence is not exist");
            throw new HttpException(400, 141015);
        }
        alertSilenceDAO.delete(alertSilenceId);

        alertSilenceCaffeineCache.remove(alertSilence);
        // Also out of the Ignite cache, whose write-behind would otherwise write the rule back.
        EsSaveCacheEnum.ALERT_SILENCE_CACHE.getIgniteCache().remove(alertSilenceId);
    }

    /**
     * Paging and name filtering are done by the DAO, unlike the other reads, which come from the
     * Caffeine cache.
     */
    @Override
    public Page<AlertSilenceVO> listAlertSilences(String accountId, AlertSilenceStatusEnum alertSilenceStatusEnum, int currentPage, int pageSize, String queryName) throws Exception {
        return alertSilenceDAO.listAlertSilences(accountId, alertSilenceStatusEnum, currentPage, pageSize, queryName);
    }

    @Override
    public List<AlertSilence> listAlertSilences(String accountId, String alertSourceId) {
        List<AlertSilence> esList = alertSilenceCaffeineCache.list(Cache.createCacheKey(accountId, alertSourceId));
        return esList;
    }

    @Override
    public List<AlertSilence> listAllAlertSilences(String accountId) {
        List<AlertSilence> esList = alertSilenceCaffeineCache.list(Cache.createCacheKey(accountId, ""));
        return esList;
    }


    @Override
    public void modifyAlertSilenceStatus(String accountId, String alertSilenceId, String status, String userId) throws Exception {
        AlertSilence alertSilence = getAlertSilence(accountId, alertSilenceId);
        if (alertSilence == null) {
            log.info("#%&alertsilence_info#%&modifyAlertSilenceStatus : alert_silence is not exist");
            throw new HttpException(400, 141015);
        }
        checkStatus(status);
        checkAlertSilenceStatus(alertSilence, status);

        alertSilence.setUpdatedTime(new Date());
        alertSilence.setStatus(status);
        alertSilence.setVersion(alertSilence.getVersion() + 1);
        alertSilenceDAO.save(alertSilence);

        alertSilenceCaffeineCache.put(alertSilence);
        if (alertSilenceCache == null) {
            alertSilenceCache = EsSaveCacheEnum.ALERT_SILENCE_CACHE.getIgniteCache();
        }
        alertSilenceCache.put(alertSilenceId, alertSilence);
    }

    /**
     * Null or empty ids fail with 141016.
     */
    private void checkRuleId(String id) throws HttpException {
        if (Strings.isNullOrEmpty(id)) {
            log.info("#%&alertsilence_info#%&checkRuleId: rule id is null!");
            throw new HttpException(400, 141016);
        }
    }

    //Just check the rule which status is stopped
    private void checkStopped(String status) throws HttpException {
        if (!StatusEnum.STOPPED.toString().equalsIgnoreCase(status)) {
            log.error("#%&alertsilence_info#%&modifyAlertSilence：only deal with THE STOPED status！！");
            throw new HttpException(400, 141014);
        }
    }

    /**
     * Case-sensitive, unlike checkStopped: null or empty gives 141017, and any other text that is
     * not exactly STARTED or STOPPED gives 141018.
     */
    private void checkStatus(String status) throws HttpException {
        if (Strings.isNullOrEmpty(status)) {
            throw new HttpException(400, 141017);
        } else if (!StatusEnum.STARTED.toString().equals(status) && !StatusEnum.STOPPED.toString().equals(status)) {
            throw new HttpException(400, 141018);
        }
    }

    @Override
    public void checkName(String accountId, String name, String ruleId) throws Exception {
        try {
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 100, "告警静默规则");
        } catch (BaseException e) {
            throw new HttpException(400, 141005);
        }
        int count = alertSilenceDAO.getCountByRuleName(accountId, ruleId, name);
        if (count > 0) {
            log.error("#%&alertsilence_error#%&alert_silence ----> name duplicate!!");
            throw new HttpException(400, 141006);
        }

    }

    @Override
    public boolean matchAlertSilence(String accountId, String alertSourceId, Map<String, Object> group, long timestamp) {

        //告警静默匹配
        List<AlertSilence> alertSilenceList = listAlertSilences(accountId, alertSourceId);
        for (AlertSilence alertSilence : alertSilenceList) {
            Criteria criteria = alertSilence.getCriteria();
            if (criteria == null) {
                continue;
            }
            if (!analyseCriteria(group, criteria)) {
                continue;
            }

            AlertSilenceCondition condition = alertSilence.getAlertSilenceCondition();
            if (condition.judgeAlertSilenceTime(timestamp)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public List<AlertSilence> matchAlertSilenceForJH(String accountId, String alertSourceId, Map<String, Object> group, long timestamp) {
        //告警静默匹配
        List<AlertSilence> alertSilenceList = listAlertSilences(accountId, alertSourceId);
        List<AlertSilence> result = new ArrayList<>();
        for (AlertSilence alertSilence : alertSilenceList) {
            Criteria criteria = alertSilence.getCriteria();
            if (criteria == null) {
                continue;
            }
            if (!analyseCriteria(group, criteria)) {
                continue;
            }

            AlertSilenceCondition condition = alertSilence.getAlertSilenceCondition();
            if (condition.judgeAlertSilenceTime(timestamp)) {
                result.add(alertSilence);
            }
        }
        return result;
    }

    @Override
    public List<AlertSilence> matchSendAlertSilence(String accountId, String mergeRuleId, Map<String, Object> fieldsOfIncident) {
        //发送静默匹配
        List<AlertSilence> asList = listAllAlertSilences(accountId);
        List<AlertSilence> result = new ArrayList<>();
        for (AlertSilence alertSilence : asList) {
            AlertSilence sendAlertSilence = alertSilence;
            List<Rule> rules = sendAlertSilence.getRules();
            if (rules != null) {
                try {
                    if (matchCriteria(accountId, mergeRuleId, fieldsOfIncident, rules)) {
                        AlertSilenceCondition condition = sendAlertSilence.getAlertSilenceCondition();
                        if (condition.judgeAlertSilenceTime(System.currentTimeMillis())) {
                            result.add(sendAlertSilence);
                        }
                    }
                } catch (Exception e) {
                    log.error("match sendAlertSilence criteria occured exception.",e);
                }
            }
        }
        return result;
    }


    /**
     * True when some rule has exactly this merge rule id and all of its criteria hold. For rules
     * A(mr1) and B(mr2) with mergeRuleId mr2, only B's criteria are evaluated.
     */
    public boolean matchCriteria(String accountId, String mergeRuleId, Map<String, Object> group, List<Rule> ruleList) throws Exception {
        return ruleList.stream().anyMatch(r -> {
            String alertSourceType = r.getAlertSourceType();
            return r.getMergeRuleId().equals(mergeRuleId) && matchCriteria(group, r, alertSourceType, accountId);
        });
    }

    private boolean matchCriteria(Map<String, Object> group, Rule rule, String alertSourceType, String accountId) {
        // allMatch gives true for an empty criteria list, and each criterion with a blank operator
        // counts as true, so such a rule matches on its merge rule id alone.
        return rule.getCriterias().stream().allMatch(c -> {
            if (StringUtils.isBlank(c.getOperator())) {
                return Boolean.TRUE;
            }
            // The operator is found by its lower-cased text in Operator.operatorMaps.
            Operator operator = Operator.operatorMaps.get(c.getOperator().toLowerCase());
            return operator.calcResult(group, c);
        });
    }

    /**
     * Recursive walk of the tree. A node with children evaluates every child (no short-circuit,
     * since the results are collected first) and combines the booleans with the Condition named by
     * its lower-cased condition. A leaf with an operator is checked through Operator against the
     * group, and a node with neither yields true. Example: an "OR" node whose children give
     * [false, true] passes both values to Condition.valueOf("or").
     */
    private boolean analyseCriteria(Map<String, Object> group, Criteria criteria) {
        boolean result = true;
        String operatorString = criteria.getOperator();
        List<Criteria> criteriaList = criteria.getCriterias();

        if (CollectionUtils.isNotEmpty(criteriaList)) {
            result = Condition.valueOf(criteria.getCondition().toLowerCase()).calcResult(criteria.getCriterias().stream().map(cr -> analyseCriteria(group, cr)).collect(Collectors.toList()));
        } else if (StringUtils.isNotBlank(operatorString)) {
            result = Operator.operatorMaps.get(operatorString.toLowerCase()).calcResult(group, criteria);
        }
        return result;
    }

    /**
     * Asking for the current status again fails: 141019 when it is already STARTED, 141020
     * otherwise.
     */
    private void checkAlertSilenceStatus(AlertSilence alertSilence, String status) throws HttpException {
        if (status.equals(alertSilence.getStatus())) {
            int message = StatusEnum.STARTED.toString().equals(status) ? 141019 : 141020;
            throw new HttpException(400, message);
        }
    }

    /**
     * Loads every alert source of the account; none at all gives 100002. The map keeps only the
     * sources also listed in the silence's alertSources, so a criterion naming any other source
     * fails later with 141012. Each child of the top criteria node needs a valid condition and a
     * non-empty child list (141008) of at most six entries.
     */
    public void checkCriteria(AlertSilence alertSilence, String accountId) throws Exception {
        List<AlertSource> alertSourceList = alertSourceService.listAlertSource(null, accountId, 0, 0, "").getList();
        if (alertSourceList.isEmpty()) {
            log.error("#%&alertsilence_error#%&alert_silence ----> accountid is illegal or alertsource size is 0，id:{}", accountId);
            throw new HttpException(400, 100002);
        }
        Map<String, AlertSource> alertSourceMap = new HashMap<>();
        for (AlertSource alertSource : alertSourceList) {
            if (alertSilence.getAlertSources().contains(alertSource.getId())) { // check alert source is belong accountid
                alertSourceMap.put(alertSource.getId(), alertSource);
            }
        }

        // verify criteria
        List<Criteria> orCriterias = alertSilence.getCriteria().getCriterias();
        for (Criteria innerOrCriteria : orCriterias) {
            //内部的condition必须是and或or
            if (!Condition.valide(innerOrCriteria.getCondition())) {
                log.error("#%&alertsilence_error#%&alert_silence ----> andCriterias condition is not 'and' or 'or'");
                throw new HttpException(400, 141008);
            }
            List<Criteria> andCriterias = innerOrCriteria.getCriterias();
            if (!CollectionUtils.isNotEmpty(andCriterias)) {
                log.error("#%&alertsilence_error#%&alert_silence ----> criteria/criterias/criterias is null");
                throw new HttpException(400, 141008);
            }
            // Six criteria are accepted; seven or more fail with 141007.
            if (andCriterias.size() > 6) {
                log.error("#%&alertsilence_error#%&alert_silence ----> criterias more than the config");
                throw new HttpException(400, 141007, new String[]{"5", "5"});
            }
            checkAndCriteria(andCriterias, alertSourceMap);
        }
    }

    /**
     * check criteria meets the requirements.
     */
    public void checkAndCriteria(List<Criteria> andCriterias, Map<String, AlertSource> alertSourceMap) throws HttpException {
        List<String> alertSourceTags = null;
        for (Criteria endCriteria : andCriterias) {
            if (endCriteria.getName().equals(AlertMsgDataColumnEnum.alertsourceid.name())) {
                if (endCriteria.getValue().size() != 1) {
                    log.error("#%&alertsilence_error#%&alert_silence ----> the criteria of alert source id is illegal, value:{}", JSON.toJSONString(endCriteria.getValue()));
                    throw new HttpException(400, 141012);
                }
                //验证告警源id合法性
                AlertSource alertSource = alertSourceMap.get(endCriteria.getValue().get(0));
                if (alertSource == null) {
                    log.error("alert_silence ----> alert source id illegal, value:{}", JSON.toJSONString(endCriteria.getValue()));
                    throw new HttpException(400, 141012);
                }
                alertSourceTags = alertSource.getCompressedFields();
                continue;
            }
            if (!Operator.validate(endCriteria.getOperator())) {
                log.error("#%&alertsilence_error#%&alert_silence ----> criterias operator is not '='、'！'、'in'、'not in'");
                throw new HttpException(400, 141009);
            }
            List<String> values = endCriteria.getValue();
            if (!CollectionUtils.isNotEmpty(values)) {
                log.error("#%&alertsilence_error#%&alert_silence ----> criteria value is null");
                throw new HttpException(400, 141013);
            }
            // The length limit covers the sum of all values, checked as it grows: values of 1500
            // and 600 characters reach 2100 on the second and fail with 141010.
            int totalLength = 0;
            for (String value : values) {
                totalLength += value.length();
                if (totalLength > 2000) {
                    log.error("#%&alertsilence_error#%&alert_silence ----> criteria content length is illegal");
                    throw new HttpException(400, 141010);
                }
            }
        }
    }

    @Override
    public boolean isAlertSilence(String accountId, String mergeRuleId, Map<String, Object> fieldsOfIncident) {
        // 匹配是否在静默时间
        List<AlertSilence> alertSilences = matchSendAlertSilence(accountId, mergeRuleId, fieldsOfIncident);
        if(!CollectionUtils.isEmpty(alertSilences)){
            log.error("#%&alert_silence_judger#%&incident[{}] is in silence duration！！！", JSON.toJSONString(fieldsOfIncident));
            return true;
        }
        return false;
    }
}
