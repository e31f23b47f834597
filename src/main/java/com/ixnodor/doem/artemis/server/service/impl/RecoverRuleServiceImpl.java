/*
 * Validates, stores and publishes rules that pair alert sources and criteria with a healing
 * action, scoped to one account. add and modify run the same name, receiver and source checks
 * before stamping derived fields and saving through the DAO. The single-rule get with a user id,
 * and list, fetch the account's healing actions over HTTP and blank the healing fields of any rule
 * whose action is gone or has another version. Starting a rule rejects those two cases instead.
 * add, modify and modifyStatus each publish a PUT to the cache after saving, and delete publishes
 * a REMOVE after deleting.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.recover.RecoverHttpService;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.constant.AssignRuleStatusEnum;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.ReceiverErrorEnum;
import com.ixnodor.doem.artemis.server.dao.RecoverRuleDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.Healing;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.po.RecoverSendParam;
import com.ixnodor.doem.artemis.server.po.Source;
import com.ixnodor.doem.artemis.server.service.RecoverRuleService;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.ixnodor.doem.artemis.server.util.ReceiverValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class RecoverRuleServiceImpl implements RecoverRuleService {

    private static final Logger log = LoggerFactory.getLogger(RecoverRuleServiceImpl.class);

    private RecoverRuleDAO recoverRuleDAO;
    private RecoverHttpService recoverHttpService;

    @Autowired
    public RecoverRuleServiceImpl(RecoverRuleDAO recoverRuleDAO, RecoverHttpService recoverHttpService) {
        this.recoverRuleDAO = recoverRuleDAO;
        this.recoverHttpService = recoverHttpService;
    }

    @Override
    public String add(String accountId, RecoverRule recoverRule) throws Exception {
        if (recoverRule == null) {
            throw new HttpException(400, "规则不能为空!");
        }
        String name = recoverRule.getName();
        checkName(accountId, name, null);
        checkState(CollectionUtils.isEmpty(recoverRule.getLevels()), "警报级别为空");
        checkReceivers(recoverRule);
        checkRules(accountId, recoverRule);
        // The id is always generated here, overwriting any id the caller set, and created and
        // updated times start equal.
        String id = UUID.randomUUID().toString();
        long createdTime = System.currentTimeMillis();
        recoverRule.setId(id);
        recoverRule.setIgnoreCaseName(name.toLowerCase());
        recoverRule.setAccountId(accountId);
        recoverRule.setCreatedTime(createdTime);
        recoverRule.setUpdatedTime(createdTime);

        // The cache publish runs only if the save returns without throwing.
        recoverRuleDAO.save(recoverRule);
        putRecoverIntoCache(recoverRule);
        return id;
    }

    @Override
    public RecoverRule get(String accountId, String id) throws Exception {
        RecoverRule recoverRule = recoverRuleDAO.get(accountId, id);
        // The loaded rule's account is compared again, so a missing rule and another account's
        // rule both end in the same 404.
        if (recoverRule != null && recoverRule.getAccountId().equals(accountId)) {
            return recoverRule;
        }
        throw new HttpException(404, "故障自愈不存在!");
    }

    @Override
    public RecoverRule get(String accountId, String userId, String id) throws Exception {
        RecoverRule recoverRule = recoverRuleDAO.get(accountId, id);
        if (recoverRule != null && recoverRule.getAccountId().equals(accountId)) {
            // 判断自愈动作是否存在,以及版本是否是最新的
            boolean exist = false;
            List<Healing> healingList = recoverHttpService.getHealings(accountId, userId);
            String healingId = recoverRule.getHealingId();
            for (Healing healing : healingList) {
                if (!healingId.equals(healing.getHealingId())) {
                    continue;
                }
                exist = true;
                if (recoverRule.getHealingVersion() == healing.getHealingVersion()) {
                    continue;
                }
                // 自愈动作有变化
                recoverRule.setHealingName("");
                recoverRule.setHealingId("");
                recoverRule.setHealingDescribe("");
                recoverRule.setHealingVersion(0);
                break;
            }
            // 自愈动作已删除
            if (!exist) {
                recoverRule.setHealingName("");
                recoverRule.setHealingId("");
                recoverRule.setHealingDescribe("");
                recoverRule.setHealingVersion(0);

            }
            return recoverRule;

        }
        throw new HttpException(404, "故障自愈不存在!");
    }

    @Override
    public Page<RecoverRule> list(String accountId, String userId, String queryStr, int currentPage,
                                  int pageSize, String queryName)
            throws Exception {
        // The healing list is fetched once for the whole page, then each rule on the page is
        // reconciled as in the single-rule get. Cleared fields are not saved.
        Page<RecoverRule> list = recoverRuleDAO.list(accountId, queryStr, currentPage, pageSize, queryName);
        List<Healing> healingList = recoverHttpService.getHealings(accountId, userId);
        List<RecoverRule> recoverRuleList = list.getList();
        for (RecoverRule recoverRule : recoverRuleList) {
            // 判断自愈动作是否存在,以及版本是否是最新的
            boolean exist = false;
            String healingId = recoverRule.getHealingId();
            for (Healing healing : healingList) {
                if (!healingId.equals(healing.getHealingId())) {
                    continue;
                }
                exist = true;
                if (recoverRule.getHealingVersion() == healing.getHealingVersion()) {
                    continue;
                }
                // 自愈动作有变化
                recoverRule.setHealingName("");
                recoverRule.setHealingId("");
                recoverRule.setHealingDescribe("");
                recoverRule.setHealingVersion(0);
                break;
            }
            // 自愈动作已删除
            if (!exist) {
                recoverRule.setHealingName("");
                recoverRule.setHealingId("");
                recoverRule.setHealingDescribe("");
                recoverRule.setHealingVersion(0);

            }
        }
        list.setList(recoverRuleList);
        return list;
    }

    @Override
    public void modify(String accountId, RecoverRule recoverRule) throws Exception {
        // get throws 404 first if the rule is missing or belongs to another account. The stored
        // status must be a valid value and must be STOPPED, so a started rule cannot be edited.
        RecoverRule oldRule = get(accountId, recoverRule.getId());
        String status = oldRule.getStatus();
        checkState(!AssignRuleStatusEnum.valid(status), "状态错误");
        checkState(!AssignRuleStatusEnum.STOPPED.toString().equalsIgnoreCase(status), "规则已启动");
        // Passes the rule's own id to the duplicate check, where add passes null.
        checkName(accountId, recoverRule.getName(), recoverRule.getId());
        checkReceivers(recoverRule);
        checkRules(accountId, recoverRule);
        recoverRule.setAccountId(accountId);
        recoverRule.setIgnoreCaseName(recoverRule.getName().toLowerCase());
        // createdTime is copied from the stored rule, so a client value cannot change it.
        recoverRule.setCreatedTime(oldRule.getCreatedTime());
        recoverRule.setUpdatedTime(System.currentTimeMillis());
        recoverRuleDAO.save(recoverRule);
        putRecoverIntoCache(recoverRule);
    }

    @Override
    public void modifyStatus(String accountId, String userId, String id, String status) throws Exception {
        // The requested status must be valid and must differ, ignoring case, from the current one.
        // Example: current "started" and request "STARTED" is rejected with the already-started
        // message, which is chosen by the target status. It is stored exactly as passed.
        RecoverRule recoverRule = get(accountId, id);
        checkState(!AssignRuleStatusEnum.valid(status), "策略状态错误");
        checkState(recoverRule.getStatus().equalsIgnoreCase(status), AssignRuleStatusEnum.STARTED.toString().equalsIgnoreCase(status) ? "策略已启动" : "策略已停用");
        // 启动
        if (AssignRuleStatusEnum.STARTED.toString().equalsIgnoreCase(status)) {
            // 判断自愈动作是否存在,以及版本是否是最新的
            boolean exist = false;
            // Only starting checks the healing action, and it throws rather than clearing fields.
            // Stopping never calls the healing service. This loop has no break and throws at the
            // first matching id whose version differs.
            List<Healing> healingList = recoverHttpService.getHealings(accountId, userId);
            String healingId = recoverRule.getHealingId();
            for (Healing healing : healingList) {
                if (healingId.equals(healing.getHealingId())) {
                    exist = true;
                    // 自愈动作有变化
                    if (recoverRule.getHealingVersion() != healing.getHealingVersion()) {
                        throw new HttpException(400, "自愈动作有变化，请重新设置");
                    }
                }
            }
            // 自愈动作已删除
            if (!exist) {
                throw new HttpException(400, "自愈动作已删除，请重新设置");
            }
        }
        recoverRule.setStatus(status);
        recoverRule.setUpdatedTime(System.currentTimeMillis());
        recoverRuleDAO.save(recoverRule);
        putRecoverIntoCache(recoverRule);
    }



    @Override
    public void delete(String accountId, String id) throws Exception {
        // Only a stopped rule can be deleted. A started rule is rejected before the DAO delete or
        // the REMOVE publish runs.
        RecoverRule recoverRule = get(accountId, id);
        checkState(!AssignRuleStatusEnum.STOPPED.toString().equalsIgnoreCase(recoverRule.getStatus()), "策略正在使用中");
        recoverRuleDAO.delete(id);
        Cache.publish(Cache.CACHE_TYPE.RECOVER_RULE, Cache.ACTION_TYPE.REMOVE, recoverRule);
    }

    @Override
    public List<RecoverRule> listAllRecoverRule(String accountId, String sourceId) {
        // Returns the DAO result directly, with no healing reconciliation and no account re-check.
        return recoverRuleDAO.listAllRecoverRule(accountId, sourceId);
    }

    @Override
    public void checkName(String accountId, String name, String id) throws Exception {
        try {
            // The allowed characters are ASCII letters, digits, the CJK range given, and _ . : ( )
            // & / plus backslash and hyphen. The 50 and the label are passed to NameValidator. Its
            // BaseException is rethrown as a 400.
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 50, "策略");
        } catch (BaseException e) {
            throw new HttpException(400, e.getMessage());
        }
        checkNameDuplicate(accountId, name, id);
    }

    private void checkNameDuplicate(String accountId, String name, String ruleId) throws Exception {
        // Any count above zero rejects the name.
        int count = recoverRuleDAO.getByRuleName(accountId, ruleId, name);
        if (count > 0) {
            throw new HttpException(400, "名称重复，请重新输入");
        }
    }

    /**
     * Throws when the expression is true, so callers pass the failure condition rather than the
     * requirement.
     */
    private void checkState(boolean expression, String message) throws Exception {
        if (expression) {
            throw new HttpException(400, message);
        }
    }

    private void checkReceivers(RecoverRule recoverRule) throws Exception {
        // At least one send parameter is required. Each alert moment may appear only once across
        // the list, compared through a HashSet.
        List<RecoverSendParam> RecoverSendParamList = recoverRule.getRecoverSendParamList();
        if (CollectionUtils.isEmpty(RecoverSendParamList)) {
            throw new HttpException(400, "设置告警不能为空");
        }
        Set<String> alertMomentSet = new HashSet<>();
        for (RecoverSendParam recoverSendParam : RecoverSendParamList) {
            if (alertMomentSet.contains(recoverSendParam.getAlertMoment())) {
                throw new HttpException(400, "告警时机不能重复");
            }
            alertMomentSet.add(recoverSendParam.getAlertMoment());
            List<Receiver> receivers = recoverSendParam.getReceivers();
            for (Receiver receiver : receivers) {
                // The first receiver that does not return OK aborts the check, and that enum's
                // toString becomes the 400 message.
                ReceiverErrorEnum receiverErrorEnum = ReceiverValidator.validate(receiver);
                if (!receiverErrorEnum.equals(ReceiverErrorEnum.OK)) {
                    String message = receiverErrorEnum.toString();
                    throw new HttpException(400, message);
                }
            }

        }


    }

    private void checkRules(String accountId, RecoverRule recoverRule) throws Exception {
        // Requires 1 to 5 sources. A source may have no criteria, but if it has any there may be
        // at most 5.
        List<Source> sources = recoverRule.getSources();
        checkState(CollectionUtils.isEmpty(sources), "请选择告警源");
        checkState(sources.size() > 5, "条件支持最多5个【或】条件、每个条件支持最多5个【且】");
        for (Source source : sources) {
            List<Criteria> criterias = source.getCriterias();
            if (CollectionUtils.isNotEmpty(criterias)) {
                checkState(criterias.size() > 5, "条件支持最多5个【或】条件、每个条件支持最多5个【且】");
                for (Criteria criteria : criterias) {
                    String name = criteria.getName();
                    checkState(StringUtils.isBlank(name), "过滤条件名称不能为空");
                    // The criterion's name must not be blank and its operator must pass
                    // Operator.validate.
                    checkState(!Operator.validate(criteria.getOperator()),"比较条件为：【等于】【不等于】【在列表中】【不在列表中】");
                    List<String> values = criteria.getValue();
                    if (CollectionUtils.isNotEmpty(values)) {
                        // Lengths add up across all values of one criterion, and the limit is
                        // checked after each value. Example: values of 1500 and 600 characters
                        // fail on the second value with a total of 2100, while 1000 and 1000 reach
                        // exactly 2000 and pass.
                        int totalLength = 0;
                        for (String value : values) {
                            totalLength += value.length();
                            checkState(totalLength > 2000, "条件内容最多允许输入2000字符");
                        }
                    }
                }
            }
        }


    }

    private void putRecoverIntoCache(RecoverRule recoverRule) {
        // Each call publishes the whole rule object under RECOVER_RULE with a PUT action.
        Cache.publish(Cache.CACHE_TYPE.RECOVER_RULE, Cache.ACTION_TYPE.PUT, recoverRule);
    }
}
