/*
 * Manages an account's merge rules: it creates, edits, deletes, lists, starts and stops them, and
 * it validates names, time windows, criteria trees and alert-source use. Reads go through the
 * merge-rule cache bean, either by rule id or by a key built from the account and app id. Writes
 * go to MergeRuleDAO and, on edits and status changes, also to that cache and to an Ignite cache
 * that is fetched lazily. Edits and deletes require the stored rule to be stopped. Stopping a rule
 * publishes an incident auto-invalid message carrying the rule's current version. Deleting a rule
 * first strips its references from assign rules.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAutoInvalidModel;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.caffeine.AssignRuleCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.guava.MergeRuleCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.Condition;
import com.ixnodor.doem.artemis.server.constant.MergeRuleEnum;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.AssignRuleDAO;
import com.ixnodor.doem.artemis.server.dao.MergeRuleDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.ixnodor.doem.artemis.server.vo.MergeRuleVO;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
public class MergeRuleServiceImpl implements MergeRuleService {

    private final static Logger log = LoggerFactory.getLogger(MergeRuleServiceImpl.class);

    @Autowired
    private MergeRuleDAO mergeRuleDAO;

    @Autowired
    private MergeRuleCaffeineCache mergeRuleCaffeineCache;

    @Autowired
    private AssignRuleCaffeineCache assignRuleCaffeineCache;

    @Autowired
    private AlertSourceService alertSourceService;

    @Autowired
    private UserService userService;

    @Autowired
    private AssignRuleDAO assignRuleDAO;

    @Autowired
    private AlertSourceDAO alertSourceDAO;

    @Autowired
    private EventConfiguration eventConfiguration;

    /**
     * Ignite cache of rules keyed by rule id. It is fetched from EsSaveCacheEnum on the first edit
     * or status change, so it stays null until then; deleteMergeRule fetches it directly instead
     * of using this field.
     */
    private IgniteCache<String, MergeRule> mergeRuleCache;

    /**
     * Validates the name and criteria first, so nothing is mutated on a rejected request. It then
     * fills server-side fields: a new short id, version 1, status from the start flag, and
     * identical created and updated times. Defaults are applied before checkTimeWindow, so a
     * missing window becomes 10 and passes. Returns the generated id.
     */
    @Override
    public String addMergeRule(String accountId, MergeRule mergeRule, boolean start) throws Exception {
        // The name is checked before trimming, and a null rule id is passed, so every stored rule
        // of the account counts against it.
        checkName(accountId, mergeRule.getName(), null);
        checkRules(accountId, mergeRule);
        Date createTime = new Date();
        mergeRule.setName(mergeRule.getName().trim());
        // Stores a trimmed lower-case copy alongside the name, so "Disk Rule " and "disk rule"
        // share the same ignore-case value.
        mergeRule.setIgnoreCaseName(mergeRule.getName().trim().toLowerCase());
        mergeRule.setAccountId(accountId);
        mergeRule.setId(ShortUUID.generate());
        mergeRule.setStatus(start ? StatusEnum.STARTED.toString() : StatusEnum.STOPPED.toString());
        mergeRule.setCreatedTime(createTime);
        mergeRule.setUpdatedTime(createTime);
        mergeRule.setVersion(1);
        if (StringUtils.isNotEmpty(mergeRule.getCompressedFields())) {
            mergeRule.setCompressedFields(mergeRule.getCompressedFields().trim());
        } else {
            // An empty or null value falls back to the configured compressed fields; a non-empty
            // one is only trimmed.
            mergeRule.setCompressedFields(eventConfiguration.getCompressedFields());
        }
        initMergeRule(mergeRule);
        mergeRule.setAllAlertSources(Boolean.FALSE);
        checkTimeWindow(mergeRule.getTimeWindow());
        mergeRuleDAO.save(mergeRule);
        return mergeRule.getId();
    }

    /**
     * Replaces a stopped rule with the submitted one. The caller's object becomes the stored rule,
     * keeping the old created time and version, and it is always left stopped. The rule is written
     * to the DAO, the merge-rule cache and the Ignite cache in that order.
     */
    @Override
    public void modifyMergeRule(String accountId, MergeRule mergeRule) throws Exception {
        checkRuleId(mergeRule.getId());
        // Lookup is cache-only and account-scoped, so a rule of another account is reported as
        // missing with the same 400/120019 error.
        MergeRule oldMergeRule = getMergeRule(accountId, mergeRule.getId());
        if (oldMergeRule == null) {
            log.info("#%&mergerule_info#%&modifyMergeRule : merge rule is not exist");
            throw new HttpException(400, 120019);
        }
        checkStopped(oldMergeRule.getStatus());
        // The submitted raw name is compared with the stored trimmed name, so a name differing
        // only by surrounding spaces is re-checked for duplicates.
        if (!oldMergeRule.getName().equals(mergeRule.getName())) {
            checkName(accountId, mergeRule.getName(), null);
        }
        checkRules(accountId, mergeRule);
        mergeRule.setVersion(oldMergeRule.getVersion());
        // The version grows only when the algorithm flag in configuration is 1 and the alert
        // sources or param changed, e.g. stored version 2 becomes 3. Otherwise it stays at the
        // stored value.
        if (eventConfiguration.getIsAlgorithm() == 1 && checkMergeRuleVersion(oldMergeRule, mergeRule)) {
            mergeRule.setVersion(mergeRule.getVersion() + 1);
        }
        mergeRule.setAccountId(accountId);
        mergeRule.setUpdatedTime(new Date());
        mergeRule.setName(mergeRule.getName().trim());
        mergeRule.setIgnoreCaseName(mergeRule.getName().trim().toLowerCase());

        mergeRule.setCreatedTime(oldMergeRule.getCreatedTime());
        mergeRule.setStatus(StatusEnum.STOPPED.toString());
        if (StringUtils.isNotEmpty(mergeRule.getCompressedFields())) {
            mergeRule.setCompressedFields(mergeRule.getCompressedFields().trim());
        } else {
            mergeRule.setCompressedFields(eventConfiguration.getCompressedFields());
        }
        initMergeRule(mergeRule);
        checkTimeWindow(mergeRule.getTimeWindow());
        mergeRuleDAO.save(mergeRule);
        mergeRuleCaffeineCache.put(mergeRule);
        if (mergeRuleCache == null) {
            mergeRuleCache = EsSaveCacheEnum.MERGE_RULE_CACHE.getIgniteCache();
        }
        mergeRuleCache.put(mergeRule.getId(), mergeRule);
    }

    /**
     * Reports whether an edit changes the rule enough to need a new version. Alert-source lists
     * are compared as sets through containsAll in both directions, so order and duplicates are
     * ignored: [a,b] vs [b,a,a] counts as unchanged. Param changes count only when the old param's
     * compareTo returns exactly 1.
     */
    public boolean checkMergeRuleVersion(MergeRule oldMergeRule, MergeRule mergeRule) {
        List<String> oldAlertSources = oldMergeRule.getAlertSources();
        List<String> alertSources = mergeRule.getAlertSources();
        if (!oldAlertSources.containsAll(alertSources) || !alertSources.containsAll(oldAlertSources)) {
            return true;
        }
        if (oldMergeRule.getParam().compareTo(mergeRule.getParam()) == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MergeRule getMergeRule(String accountId, String mergeRuleId) throws Exception {
        MergeRule mergeRule = mergeRuleCaffeineCache.get(mergeRuleId);
        if (mergeRule != null && !StringUtils.equals(accountId, mergeRule.getAccountId())) {
            return null;
        }
        return mergeRule;
    }

    /**
     * Deletes a stopped rule. Assign rules that referenced it are cleaned first, then the rule is
     * removed from the DAO, the merge-rule cache and the Ignite cache. A failure on any assign
     * rule is rethrown as a RuntimeException, which ends the forEach before the rule itself is
     * deleted.
     */
    @Override
    public void deleteMergeRule(String accountId, String mergeRuleId) throws Exception {
        MergeRule mergeRule = getMergeRule(accountId, mergeRuleId);
        if (mergeRule == null) {
            log.info("#%&mergerule_info#%&deleteMergeRule : merge rule is not exist");
            throw new HttpException(400, 120019);
        }
        checkStopped(mergeRule.getStatus());
        List<AssignRule> assignRules = removeMergeRuleInAssignRule(accountId, mergeRuleId);
        if (CollectionUtils.isNotEmpty(assignRules)) {
            assignRules.forEach((assignRule) -> {
                try {
                    // An assign rule that still has rules left gets a fresh random version and is
                    // saved; one left with no rules is deleted outright. In both cases its cache
                    // entry is removed.
                    if (CollectionUtils.isNotEmpty(assignRule.getRules())) {
                        assignRule.setVersion(ShortUUID.generate().toString());
                        assignRuleDAO.save(assignRule);
                    } else {
                        assignRuleDAO.delete(assignRule.getId());
                    }
                    assignRuleCaffeineCache.remove(assignRule);
                } catch (Exception e) {
                    log.error("#%&mergerule_error#%&AssignRule save failed!!!", e);
                    throw new RuntimeException(e);
                }
            });
        }
        mergeRuleDAO.delete(mergeRuleId);
        mergeRuleCaffeineCache.remove(mergeRule);
        // Also out of the Ignite cache, whose write-behind would otherwise write the rule back.
        EsSaveCacheEnum.MERGE_RULE_CACHE.getIgniteCache().remove(mergeRuleId);
    }

    /**
     * Loads the account's assign rules that reference the merge rule and removes every matching
     * Rule from each one's list in place. It returns the mutated list for the caller to persist.
     * The list is not saved here.
     */
    private List<AssignRule> removeMergeRuleInAssignRule(String accountId, String mergeRuleId) {
        List<AssignRule> list = assignRuleDAO.listByAccountIdAndMergeRuleId(accountId, mergeRuleId);
        List<Integer> indexList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {
            for (AssignRule assignRule : list) {
                List<Rule> ruleList = assignRule.getRules();
                for (int i = 0; i < ruleList.size(); i++) {
                    // Matching indices are gathered first, then removed in ascending order. Each
                    // removal shifts later entries down by one, so the j-th removal subtracts j:
                    // indices [1,3] remove index 1, then index 3-1=2.
                    if (ruleList.get(i).getMergeRuleId().equals(mergeRuleId)) {
                        indexList.add(i);
                    }
                }
                int j = 0;
                for (Integer integer : indexList) {
                    ruleList.remove(integer - j);
                    j++;
                }
                // Indices are reset per assign rule so one rule's positions are not applied to the
                // next.
                indexList = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * Delegates paging and name/algorithm filtering entirely to the DAO.
     */
    @Override
    public Page<MergeRuleVO> listMergeRules(String accountId, Long type, int currentPage, int pageSize,
                                            String queryName, String isAlgorithm) throws Exception {
        return mergeRuleDAO.listMergeRules(accountId, type, currentPage, pageSize, queryName, isAlgorithm);
    }

    @Override
    public List<MergeRule> listMergeRules(String accountId, String appid) throws Exception {
        List<MergeRule> esList = mergeRuleCaffeineCache.list(Cache.createCacheKey(accountId, appid));
        return esList;
    }

    @Override
    public List<MergeRule> listAllMergeRules(String accountId) throws Exception {
        List<MergeRule> esList = mergeRuleCaffeineCache.list(Cache.createCacheKey(accountId, ""));
        List<MergeRule> newList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(esList)) {
            // Collects alert-source ids across all rules, duplicates included, so one lookup
            // serves every rule.
            esList.stream().forEach(mergeRule -> ids.addAll(mergeRule.getAlertSources()));
            List<String> recoveredIds = new ArrayList<>();
            List<AlertSource> alertSources = alertSourceService.getAlertSourceByIds(accountId, ids);
            if (CollectionUtils.isNotEmpty(alertSources)) {
                alertSources.stream().forEach(alertSource -> {
                    // Despite its name, recoveredIds collects ids of sources whose isRecovered()
                    // is false.
                    if (!alertSource.isRecovered()) {
                        recoveredIds.add(alertSource.getId());
                    }
                });
            }
            esList.stream().forEach(mergeRule -> {
                // The flag is true when the rule shares no id with that list. For example, with
                // sources [s1,s2] and only s2 unrecovered, the flag is false.
                boolean check = Collections.disjoint(recoveredIds, mergeRule.getAlertSources());
                mergeRule.setAlertSourcesRecovered(check);
                newList.add(mergeRule);
            });
        }
        return newList;
    }

    @Override
    public void modifyMergeRuleStatus(String accountId, String mergeRuleId, String status, String userId) throws Exception {
        MergeRule mergeRule = getMergeRule(accountId, mergeRuleId);
        if (mergeRule == null) {
            log.info("#%&mergerule_info#%&modifyMergeRuleStatus : merge rule is not exist");
            throw new HttpException(400, 120019);
        }
        checkStatus(status);
        checkMergeRuleStatus(mergeRule, status);
        if (StatusEnum.STARTED.toString().equals(status)) {
            checkAlertSource(accountId, mergeRule);
        }
        mergeRule.setUpdatedTime(new Date());
        mergeRule.setStatus(status);
        // checkStatus has already required an exact match, so this branch runs only for a stop
        // request.
        if (StatusEnum.STOPPED.toString().equals(status.toLowerCase())) {
            if (eventConfiguration.getIsAlgorithm() == 0) {
                // The version grows here only when the algorithm flag is 0; the edit path handles
                // the flag-1 case. For example, version 3 becomes 4, and 4 is the version
                // published below.
                mergeRule.setVersion(mergeRule.getVersion() + 1);
            }
            mergeRuleDAO.save(mergeRule);
            mergeRuleCaffeineCache.put(mergeRule);
            if (mergeRuleCache == null) {
                mergeRuleCache = EsSaveCacheEnum.MERGE_RULE_CACHE.getIgniteCache();
            }
            mergeRuleCache.put(mergeRuleId, mergeRule);
            // Incidents made under an older version of the rule expire (IncidentAutoInvalidAction,
            // on every queue of the incident bucket).
            BucketManager.getInstance().publish(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS, MessageProcessBucketInit.ACTION_INCIDENT_AUTO_INVALID,
                    new IncidentAutoInvalidModel(accountId, userId, userService.doGetUser(accountId, userId).getName(), mergeRuleId, mergeRule.getVersion()));
        } else {
            if (mergeRuleCache == null) {
                mergeRuleCache = EsSaveCacheEnum.MERGE_RULE_CACHE.getIgniteCache();
            }
            mergeRuleCache.put(mergeRuleId, mergeRule);
            mergeRuleDAO.save(mergeRule);
            mergeRuleCaffeineCache.put(mergeRule);
            mergeRuleCache.put(mergeRuleId, mergeRule);
        }
    }

    /**
     * Rejects a null or empty id with 400/120020 before any cache lookup.
     */
    private void checkRuleId(String id) throws HttpException {
        if (Strings.isNullOrEmpty(id)) {
            log.info("#%&mergerule_info#%&checkRuleId: rule id is null!");
            throw new HttpException(400, 120020);
        }
    }

    private void checkStopped(String status) throws HttpException {
        // The comparison ignores case, and a null status never matches, so a rule with no status
        // cannot be edited or deleted.
        if (!StatusEnum.STOPPED.toString().equalsIgnoreCase(status)) {
            log.error("#%&mergerule_error#%&modifyMergeRule：only deal with THE STOPED status！！");
            throw new HttpException(400, 120017);
        }
    }

    private void checkStatus(String status) throws HttpException {
        // A null or empty status gets its own error, 120021; any other value except STARTED or
        // STOPPED gets 120022.
        if (Strings.isNullOrEmpty(status)) {
            throw new HttpException(400, 120021);
        }
        if (!StatusEnum.STARTED.toString().equals(status) && !StatusEnum.STOPPED.toString().equals(status)) {
            throw new HttpException(400, 120022);
        }
    }

    @Override
    public void checkName(String accountId, String name, String ruleId) throws Exception {
        int count = mergeRuleDAO.getByRuleName(accountId, ruleId, name);
        if (count > 0) {
            log.error("#%&mergerule_error#%&merge rule ----> name duplicate!!");
            throw new HttpException(400, 120004);
        }
    }

    @Override
    public MergeRule getByRuleNameAndDefault(String accountId, Integer isDefault, String name) {
        return mergeRuleDAO.getByRuleByNameAndDefault(accountId, isDefault, name);
    }


    @Override
    public List<String> getAllMergeRuleVersions(String accountId) throws Exception {
        return mergeRuleDAO.getAllMergeRuleVersions(accountId);
    }

    @Override
    public Set<String> listAllMergeField(String accountId) {
        List<MergeRule> esList = mergeRuleCaffeineCache.list(Cache.createCacheKey(accountId, ""));
        Set<String> mergeFiledSet = new HashSet<>();
        esList.stream().filter(mergeRule -> mergeRule.getTags() != null).forEach(mergeRule -> mergeFiledSet.addAll(mergeRule.getTags()));
        return mergeFiledSet;
    }

    private void checkTimeWindow(Integer timeWindow) throws HttpException {
        // Accepts 0 through 4320 inclusive (72*60); null or negative values are rejected as well.
        if (timeWindow == null || timeWindow < 0 || timeWindow > 72 * 60) {
            throw new HttpException(400, 120018);
        }
    }

    /**
     * Fills only the fields left null: time window 10, no cross-source merge, alert threshold 1,
     * and not default (0). Values that are already set are kept.
     */
    private void initMergeRule(MergeRule mergeRule) {
        if (mergeRule.getTimeWindow() == null) {
            mergeRule.setTimeWindow(10);
        }
        if (mergeRule.getCrossSourceMerge() == null) {
            mergeRule.setCrossSourceMerge(Boolean.FALSE);
        }
        if (mergeRule.getAlertThreshold() == null) {
            mergeRule.setAlertThreshold(1);
        }
        if (mergeRule.getIsDefault() == null) {
            mergeRule.setIsDefault(0);
        }
    }

    /**
     * Rejects a request that would not change the status, using 120023 when the rule is already
     * started and 120024 when it is already stopped.
     */
    private void checkMergeRuleStatus(MergeRule mergeRule, String status) throws HttpException {
        if (status.equals(mergeRule.getStatus())) {
            int message = StatusEnum.STARTED.toString().equals(status) ?
                    120023 : 120024;
            throw new HttpException(400, message);
        }
    }

    /**
     * Blocks starting a rule when any of its alert sources is already used by another started rule
     * whose algorithm flag is "1". The thrown message names the alert source and that rule. Source
     * names come only from sources listed for the account that are in this rule.
     */
    private void checkAlertSource(String accountId, MergeRule mergeRule) throws Exception {
        List<AlertSource> alertSourceList = alertSourceService.listAlertSource(null, mergeRule.getAccountId(), 0, 0, mergeRule.getIsAlgorithm()).getList();

        Map<String, String> alertSourceMap = new HashMap<>();
        for (AlertSource alertSource : alertSourceList) {
            if (mergeRule.getAlertSources().contains(alertSource.getId())) {
                alertSourceMap.put(alertSource.getId(), alertSource.getName());
            }
        }
        List<MergeRule> mergeRules = mergeRuleDAO.listAllMergeRules(accountId);
        List<String> newIds = Lists.newArrayList();
        Map<String, String> alertSource2Mergerule = Maps.newHashMap();
        mergeRules.stream().forEach((rule) -> {
            if ("1".equals(rule.getIsAlgorithm()) && "started".equalsIgnoreCase(rule.getStatus())) {
                // Keys are each rule's sources joined with commas. Two started rules with
                // identical source lists share one key, and the later one's name wins.
                alertSource2Mergerule.put(String.join(",", rule.getAlertSources()), rule.getName());
            }
        });
        for (String id : mergeRule.getAlertSources()) {
            for (String key : alertSource2Mergerule.keySet()) {
                // Wrapping both sides in commas matches whole ids only, so id "a1" does not match
                // key "a12,b" but does match "b,a1".
                if (("," + key + ",").contains("," + id + ",")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(alertSourceMap.get(id));
                    sb.append("告警源正在被");
                    sb.append(alertSource2Mergerule.get(key));
                    sb.append("规则使用,请暂停规则后在启动。");
                    String message = sb.toString();
                    throw new HttpException(400, message);
                }
            }
        }
    }

    /**
     * Publishes a REMOVE message for the merge-rule cache type, with the account, id, alert
     * sources and all-alert-sources flag. A null rule publishes nothing.
     */
    private void removeMergeRuleFromCache(MergeRule mergeRule) {
        if (mergeRule == null) {
            return;
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put(MergeRuleEnum.ACCOUNT_ID.toString(), mergeRule.getAccountId());
        param.put(MergeRuleEnum.ID.toString(), mergeRule.getId());
        param.put(MergeRuleEnum.ALERT_SOURCES.toString(), mergeRule.getAlertSources());
        param.put(MergeRuleEnum.ALL_ALERT_SOURCES.toString(), mergeRule.getAllAlertSources());
        Cache.publish(Cache.CACHE_TYPE.MERGE_RULE, Cache.ACTION_TYPE.REMOVE, param);
    }

    private void checkRules(String accountId, MergeRule mergeRule) throws Exception {
        // When the criteria has no sub-criteria list, the alert-source and criteria-tree checks
        // below are skipped entirely.
        if (!mergeRuleBaseCheck(mergeRule)) {
            return;
        }
        // An account with no listed alert sources is rejected with 100002 even before the rule's
        // own sources are examined.
        List<AlertSource> alertSourceList = alertSourceService.listAlertSource(null, accountId, 0, 0, mergeRule.getIsAlgorithm()).getList();
        if (alertSourceList.isEmpty()) {
            log.error("#%&mergerule_error#%&merge rule ----> accountid is illegal or alertsource size is 0，id:{}", accountId);
            throw new HttpException(400, 100002);
        }

        // The map keeps only sources that are both listed for the account and in the rule's own
        // alert sources. An alertsourceid criterion must therefore name one of those.
        Map<String, AlertSource> alertSourceMap = new HashMap<>();
        for (AlertSource alertSource : alertSourceList) {
            if (mergeRule.getAlertSources().contains(alertSource.getId())) {
                alertSourceMap.put(alertSource.getId(), alertSource);
            }
        }
        mergeRuleCreteriaCheck(mergeRule, alertSourceMap);
    }

    /**
     * @param mergeRule 合并规则数据
     * @return false when the criteria has no sub-criterias
     * @throws HttpException
     */
    public boolean mergeRuleBaseCheck(MergeRule mergeRule) throws HttpException {
        // Description is limited to 2000 characters and tags to 5. Both checks run before the
        // criteria, so these errors take precedence.
        if (StringUtils.isNotBlank(mergeRule.getDescription()) && mergeRule.getDescription().length() > 2000) {
            log.error("#%&mergerule_error#%&merge rule ---->desc length limit");
            throw new HttpException(400, 120005);
        }
        if (CollectionUtils.isNotEmpty(mergeRule.getTags()) && mergeRule.getTags().size() > 5) {
            log.error("#%&mergerule_error#%&merge rule ---->tags nums limit");
            throw new HttpException(400, 120006, new String[]{"5"});
        }

        Criteria criteria = mergeRule.getCriteria();
        if (criteria == null) {
            log.error("#%&mergerule_error#%&merge rule ---->mergeRule.getCriteria is null");
            throw new HttpException(400, 120007);
        }
        List<Criteria> orCriterias = criteria.getCriterias();
        // A null list returns false rather than failing, which checkRules uses to skip deeper
        // checks. An empty list passes and returns true.
        if (orCriterias == null) {
            return false;
        }

        if (!Condition.valide(criteria.getCondition())) {
            log.error("#%&mergerule_error#%&merge rule ----> criterias condition is not 'and' or 'or'");
            throw new HttpException(400, 120010);
        }
        return true;
    }


    /**
     * Walks a two-level criteria tree. The top criteria's list holds groups that each need a valid
     * condition and a non-empty list of leaf criteria, and those leaves are checked by
     * checkAndCriteria.
     */
    public void mergeRuleCreteriaCheck(MergeRule mergeRule, Map<String, AlertSource> alertSourceMap) throws HttpException {
        //只做ORcheck
        List<Criteria> orCriterias = mergeRule.getCriteria().getCriterias();
        for (Criteria innerOrCriteria : orCriterias) {
            if (!Condition.valide(innerOrCriteria.getCondition())) {
                log.error("#%&mergerule_error#%&merge rule ----> andCriterias condition is not 'and' or 'or'");
                throw new HttpException(400, 120010);
            }
            List<Criteria> andCriterias = innerOrCriteria.getCriterias();
            if (!CollectionUtils.isNotEmpty(andCriterias)) {
                log.error("#%&mergerule_error#%&merge rule ----> criteria/criterias/criterias is null");
                throw new HttpException(400, 120010);
            }

            checkAndCriteria(andCriterias, alertSourceMap);
        }
    }


    public void checkAndCriteria(List<Criteria> andCriterias, Map<String, AlertSource> alertSourceMap) throws HttpException {
        // Each leaf is either an alert-source criterion, which needs exactly one value found in
        // alertSourceMap, or a field criterion, which needs a valid operator and non-empty values.
        for (Criteria endCriteria : andCriterias) {
            if (endCriteria.getName().equals(AlertMsgDataColumnEnum.alertsourceid.name())) {
                //检查告警源ID
                if (endCriteria.getValue().size() != 1) {
                    log.error("#%&mergerule_error#%&merge rule ----> the criteria of alert source id is illegal, value:{}", JSON.toJSONString(endCriteria.getValue()));
                    throw new HttpException(400, 120015);
                }
                AlertSource alertSource = alertSourceMap.get(endCriteria.getValue().get(0));
                if (alertSource == null) {
                    log.error("#%&mergerule_error#%&merge rule ----> alert source id illegal, value:{}", JSON.toJSONString(endCriteria.getValue()));
                    throw new HttpException(400, 120015);
                }
            } else {
                if (!Operator.validate(endCriteria.getOperator())) {
                    log.error("#%&mergerule_error#%&merge rule ----> criterias operator is not '='、'！'、'in'、'not in'");
                    throw new HttpException(400, 120011);
                }
                List<String> values = endCriteria.getValue();
                if (!CollectionUtils.isNotEmpty(values)) {
                    log.error("#%&mergerule_error#%&merge rule ----> criteria value is null");
                    throw new HttpException(400, 120016);
                }

                // Lengths accumulate across all values of one criterion. For example, values of
                // 1500 and 600 characters reach 2100 on the second value and fail with 120012.
                int totalLength = 0;
                for (String value : values) {
                    totalLength += value.length();
                    if (totalLength > 2000) {
                        log.error("#%&mergerule_error#%&merge rule ----> criteria content length is illegal");
                        throw new HttpException(400, 120012);
                    }
                }
            }
        }

    }

}
