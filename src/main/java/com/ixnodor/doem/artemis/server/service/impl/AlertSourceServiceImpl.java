/*
 * Creates, edits, lists, starts, stops, deletes and recovers alert sources for an account, storing
 * them through AlertSourceDAO. After a successful create, edit, status change, delete or recovery,
 * updateAlertSourceCache republishes the source to the cache. Creating a source also creates a
 * default merge rule through MergeRuleService. Editing finds that rule by the old source name plus
 * the fixed suffix "事件默认合并策略", then renames and updates it, so the source and its rule stay linked
 * only by name. Reads by id check the cache first and fall back to the DAO, and doGetAlertSource
 * returns null for sources owned by another account.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.constant.AlertSourceTypeEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.MergeRuleDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AlertSourceReceiveTime;
import com.ixnodor.doem.artemis.server.po.AlgorithmParam;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.FieldSimilarity;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.util.MessageUtils;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRequest;
import com.ixnodor.doem.artemis.server.vo.AlertSourceUpdateRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AlertSourceServiceImpl implements AlertSourceService {

    private static final Logger log = LoggerFactory.getLogger(AlertSourceServiceImpl.class);

    @Autowired
    private AlertSourceDAO alertSourceDAO;

    @Autowired
    private AlertMsgDataDAO alertMsgDataDAO;

    /**
     * Serves lookups by id, by app key and by account; only doGetAlertSourceById falls back to the
     * DAO when the cache has no entry.
     */
    @Autowired
    private AlertSourceCaffeineCache alertSourceCache;

    /**
     * Creates the default merge rule and finds it again by name and default flag during edits.
     */
    @Autowired
    private MergeRuleService mergeRuleService;

    /**
     * Saves the edited default rule directly and lists all of an account's rules when filtering
     * sources for algorithm merging.
     */
    @Autowired
    private MergeRuleDAO mergeRuleDAO;

    /**
     * Nothing is stored until every check passes, in this order: name format, duplicate name in
     * the account, then compressed and merge fields for rule-based sources. The source is saved
     * first, then its default merge rule, and the cache is updated last.
     */
    @Override
    public AlertSource saveAlertSource(String accountId, AlertSourceRequest alertSourceVO) throws Exception {

        String name = alertSourceVO.getName();
        String type = alertSourceVO.getType();
        String tokenFromOtherOS = alertSourceVO.getTokenFromOtherOS();

        try {
            // The pattern, the limit of 50 and the label are handed to NameValidator; its
            // BaseException is rethrown as an HTTP 400 that keeps the same message.
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 50, "告警源");
        } catch (BaseException e) {
            log.error("#%&alertsource_error#%&告警源名称不符合规则", e);
            throw new HttpException(400, e.getMessage());
        }

        // The trimmed name is what gets checked and stored. Passing a null id makes any same-name
        // source in the account, compared ignoring case, a conflict.
        name = name.trim();
        checkNameDuplicate(accountId, null, name);

        // A blank or "0" isAlgorithm means a rule-based source, which needs 1 to 50 compressed
        // fields and at least one merge field. For example, 51 compressed fields or an empty merge
        // list gives a 400. Any other isAlgorithm value skips these checks.
        if (Strings.isBlank(alertSourceVO.getIsAlgorithm()) || "0".equalsIgnoreCase(alertSourceVO.getIsAlgorithm())) {
            List<String> compressedFields = alertSourceVO.getCompressedFields();
            List<String> mergeField = alertSourceVO.getMergeField();
            if (compressedFields.isEmpty() || compressedFields.size() > 50 || mergeField.isEmpty()) {
                throw new HttpException(400, "压缩/合并字段不能为空,且压缩字段数量上限为50个");
            }
            checkField(compressedFields, mergeField);
        }


        //声明告警源
        AlertSource alertSource = new AlertSource();

        //生成主键
        alertSource.setId(UUID.randomUUID().toString());

        //设置账户id
        alertSource.setAccountId(accountId);

        alertSource.setName(name);

        //设置类型，字母全转成小写
        alertSource.setType(type.toLowerCase());

        alertSource.setFirstAcceptedMessageTime(null);
        alertSource.setRecentlyAcceptedMessageTime(null);

        // duplicate-name checks and doGetAlertSourceByIgnoreCaseName query this lowercased copy of
        // the name.
        alertSource.setIgnoreCaseName(name.toLowerCase());

        // Level mappings are stored only when the request type equals the Prometheus source name,
        // compared ignoring case.
        if (AlertSourceTypeEnum.PROMETHEUS.getSourceName().equalsIgnoreCase(alertSourceVO.getType())) {
            alertSource.setLevelMappings(alertSourceVO.getLevelMappings());
        }
        // One timestamp is used for the create, update and recover times, so all three are equal
        // on a new source.
        long timeStamp = System.currentTimeMillis();
        // Field names are stored lowercased, so later comparisons such as in modifyAlertSource
        // work on lowercase values; a null or empty list leaves the field unset.
        if (CollectionUtils.isNotEmpty(alertSourceVO.getCompressedFields())) {
            List<String> conpressedFilds = alertSourceVO.getCompressedFields().stream().map(String::toLowerCase).collect(Collectors.toList());
            alertSource.setCompressedFields(conpressedFilds);
        }
        if (CollectionUtils.isNotEmpty(alertSourceVO.getMergeField())) {
            List<String> mergeFields = alertSourceVO.getMergeField().stream().map(String::toLowerCase).collect(Collectors.toList());
            alertSource.setMergeField(mergeFields);
        }
        alertSource.setCreateTime(timeStamp);

        alertSource.setUpdateTime(timeStamp);

        //非kafka使用请求中的appKey
        if (!AlertSourceTypeEnum.KAFKA.getSourceName().equalsIgnoreCase(alertSourceVO.getType())) {
            alertSource.setAppKey(alertSourceVO.getAppKey());
        } else {
        /*
        如果是kafka类型,则将IpPort/topic/GroupId这三个属性字段从DTO中取出，
        设置到alertSource对象中,并且将appKey这个字段设置成UUID
        */
            alertSource.setIpPort(alertSourceVO.getIpPort());
            alertSource.setTopic(alertSourceVO.getTopic());
            alertSource.setGroupId(alertSourceVO.getGroupId());
            /**
             * 用于控制如何从 Kafka 中消费消息
             * earliest（从开头消费）、latest（从结尾消费）
             */
            alertSource.setOffset("latest");
            alertSource.setAppKey(UUID.randomUUID().toString());
        }

        //默认状态
        alertSource.setStatus(AlertSourceStatusEnum.CREATED.name());
        //设置是否算法
        alertSource.setIsAlgorithm(alertSourceVO.getIsAlgorithm());

        //处理前端其它系统对接字段
        if (StringUtils.isNotBlank(tokenFromOtherOS)) {
            alertSource.setTokenFromOtherOS(tokenFromOtherOS);
        }

        // 默认告警恢复状态为否
        alertSource.setRecovered(false);
        alertSource.setRecoverTime(timeStamp);
        //设置预处理ids
        alertSource.setPretreatmentIds(alertSourceVO.getPretreatmentIds());
        //保存告警源
        if (alertSourceDAO.saveAlertSource(alertSource)) {
            saveMergeRule(alertSource);
        } else {
            throw new HttpException(500, MessageUtils.getMsg(99999));
        }
        updateAlertSourceCache(alertSource);
        return alertSource;
    }

    /**
     * 用于创建默认的合并策略
     *
     * @param alertSource
     * @throws Exception
     */
    private void saveMergeRule(AlertSource alertSource) throws Exception {
        // The default rule has isDefault 1, an empty Criteria, a time window of 30 and only this
        // source's id. Its name is the source name plus the fixed suffix, the same string
        // modifyAlertSource rebuilds to find it, so both places must use the same suffix.
        MergeRule mergeRule = new MergeRule();
        mergeRule.setIsDefault(1);
        mergeRule.setCriteria(new Criteria());
        mergeRule.setTimeWindow(30);
        mergeRule.setAlertSources(Arrays.asList(alertSource.getId()));
        mergeRule.setIsAlgorithm(alertSource.getIsAlgorithm());
        // When the source has no merge fields, the tags fall back to an empty list instead of
        // null.
        List<String> mergeField = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(alertSource.getMergeField())) {
            mergeField = alertSource.getMergeField();
        }

        mergeRule.setTags(mergeField);
        mergeRule.setName(alertSource.getName() + "事件默认合并策略");
        // Compressed fields are joined with commas, so [host, app] becomes "host,app". The
        // description is set only in this branch and lists the merge fields through
        // Internationalization.
        if (!CollectionUtils.isEmpty(alertSource.getCompressedFields())) {
            mergeRule.setCompressedFields(String.join(",", alertSource.getCompressedFields()));
            mergeRule.setDescription(alertSource.getName() + "警报按照不同" + Internationalization.internationHandle(alertSource.getMergeField(), ",") + "进行合并");
        }
        //如果是算法，再设置算法入口相关内容
        if ("1".equals(alertSource.getIsAlgorithm())) {
            mergeRule.setCompressedFields("");
            mergeRule.setAlertSources(Lists.newArrayList(alertSource.getId()));
            AlgorithmParam algorithmParam = new AlgorithmParam();
            algorithmParam.setAvgThreshold(0.8);
            algorithmParam.setMaxThreshold(0.8);
            algorithmParam.setIncidentName("$alert(targetname,1)");
            FieldSimilarity fieldSimilarity = new FieldSimilarity();
            fieldSimilarity.setField("targetname");
            fieldSimilarity.setValue(1.0);
            algorithmParam.setSimilarity(Lists.newArrayList(fieldSimilarity));
            mergeRule.setParam(algorithmParam);
        }
        //新增默认合并规则
        mergeRuleService.addMergeRule(alertSource.getAccountId(), mergeRule, true);
    }

    /**
     * Compressed fields are lowercased with empty entries dropped; they must not contain "level"
     * and must not repeat. At least one merge field must appear in the compressed list, compared
     * exactly as given. For example, [host, app] with merge [app] passes, while [Host, host] fails
     * as a duplicate.
     */
    private void checkField(List<String> compressedFields, List<String> mergeField) throws BaseException {

        List<String> compressedFieldsIgnoreCase = new ArrayList<>();
        List<String> levelList = new ArrayList<>();
        levelList.add("level");
        for (String compressed : compressedFields) {
            if (StringUtils.isNotEmpty(compressed)) {
                compressedFieldsIgnoreCase.add(compressed.toLowerCase());

            }
        }
        // If every compressed entry is empty, the lowercased list is empty and checkIntersection
        // throws its own 400 before the level check can reject anything.
        if (checkIntersection(levelList, compressedFieldsIgnoreCase)) {
            throw new BaseException(400, "不可设置level字段");
        }

        // The set is smaller than the list exactly when two entries are equal after lowercasing,
        // e.g. "Host" and "host".
        Set deDuplication = new HashSet<>(compressedFieldsIgnoreCase);
        if (compressedFieldsIgnoreCase.size() != deDuplication.size()) {
            throw new BaseException(400, "压缩警报的主key字段不可重复");
        }
        //判断合并字段是否从压缩字段选出
        if (!checkIntersection(compressedFields, mergeField)) {
            throw new BaseException(400, "合并字段从压缩字段选取,仅能设置一个合并字段");
        }

    }

    /**
     * Returns true if any element of c1 equals an element of c2, so strings are compared
     * case-sensitively. A null or empty collection on either side raises a 400 BaseException
     * instead of returning false.
     */
    public boolean checkIntersection(Collection<?> c1, Collection<?> c2) throws BaseException {
        if (CollectionUtils.isEmpty(c1) || CollectionUtils.isEmpty(c2)) {
            throw new BaseException(400, "比较字段不可为空");
        }
        return c1.stream().anyMatch(c2::contains);
    }

    /**
     * The source must belong to the account and must not be STARTED; a null status is refused as
     * well. The default rule is fetched by the old name before anything changes, then edited in
     * memory alongside the source. Both are saved only after all validation passes, and the rule
     * only after the source save succeeds.
     */
    @Override
    public void modifyAlertSource(String accountId, String id, AlertSourceUpdateRequest alertSourceVO) throws Exception {

        String name = alertSourceVO.getName();
        String type = alertSourceVO.getType();
        String tokenFromOtherOS = alertSourceVO.getTokenFromOtherOS();

        // 获取告警源
        AlertSource alertSourceOld = doGetAlertSource(accountId, id);
        // 校验告警源是否存在
        if (alertSourceOld == null) {
            throw new HttpException(400, MessageUtils.getMsg(200011));
        }
        if (alertSourceOld.getStatus() == null || alertSourceOld.getStatus().equalsIgnoreCase(AlertSourceStatusEnum.STARTED.name())) {
            log.error("#%&alertsource_error#%&保存告警源异常:请暂停告警源后修改！");
            throw new HttpException(400, "请暂停告警源后修改！");
        }

        String mergeRuleName = alertSourceOld.getName() + "事件默认合并策略";
        // The lookup works only while the rule's name still matches the pattern saveMergeRule
        // produced from the current source name.
        MergeRule mergeRuleOld = mergeRuleService.getByRuleNameAndDefault(accountId, 1, mergeRuleName);
        mergeRuleOld.setName(name + "事件默认合并策略");
        mergeRuleOld.setIgnoreCaseName(name.toLowerCase() + "事件默认合并策略");

        String oldDescription = mergeRuleOld.getDescription();
        if (Strings.isNotBlank(oldDescription)) {
            // 保留原描述中从最后一个“警”字开始的部分，前缀换成新名称
            mergeRuleOld.setDescription(name + oldDescription.substring(oldDescription.lastIndexOf(35686)));
        }

        // 修改告警源修改非关键信息
        List<String> compressedFields = CollectionUtils.isNotEmpty(alertSourceVO.getCompressedFields())
                ? alertSourceVO.getCompressedFields().stream().map(String::toLowerCase).collect(Collectors.toList()) : alertSourceOld.getCompressedFields();
        // Like the compressed fields above, a non-empty request list replaces the stored one after
        // lowercasing; otherwise the stored list is kept, so checkField always receives a full
        // pair.
        List<String> mergeFields = CollectionUtils.isNotEmpty(alertSourceVO.getMergeField())
                ? alertSourceVO.getMergeField().stream().map(String::toLowerCase).collect(Collectors.toList()) : alertSourceOld.getMergeField();
        // Fields are validated only when the request changes at least one list and the stored
        // source is rule-based. For example, sending only new merge fields checks them against the
        // stored compressed fields.
        if ((CollectionUtils.isNotEmpty(alertSourceVO.getCompressedFields()) || CollectionUtils.isNotEmpty(alertSourceVO.getMergeField()))
                && (Strings.isBlank(alertSourceOld.getIsAlgorithm()) || "0".equalsIgnoreCase(alertSourceOld.getIsAlgorithm()))) {
            try {
                checkField(compressedFields, mergeFields);
            } catch (BaseException e) {
                throw new HttpException(400, e.getMessage());
            }
        }
        // Each list updates the source and the rule together, so a list the request leaves out
        // keeps both stored copies unchanged.
        if (CollectionUtils.isNotEmpty(alertSourceVO.getCompressedFields())) {
            alertSourceOld.setCompressedFields(compressedFields);
            mergeRuleOld.setCompressedFields(String.join(",", compressedFields));
        }
        if (CollectionUtils.isNotEmpty(alertSourceVO.getMergeField())) {
            alertSourceOld.setMergeField(mergeFields);
            mergeRuleOld.setTags(mergeFields);
        }

        try {
            // Name validation runs after the rule edits, but those edits exist only in memory, so
            // a rejected name saves nothing.
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 50, "告警源");
        } catch (BaseException e) {
            log.error("#%&alertsource_error#%&告警源名称不符合规则", e);
            throw new HttpException(400, e.getMessage());
        }

        name = name.trim();
        // Passing the source's own id lets it keep its current name; only a different source with
        // the same lowercased name is a conflict.
        checkNameDuplicate(accountId, id, name);

        long timeStamp = System.currentTimeMillis();
        //设置名称
        alertSourceOld.setName(name);
        alertSourceOld.setIgnoreCaseName(name.toLowerCase());
        //设置修改时间
        alertSourceOld.setUpdateTime(timeStamp);

        // 重置为未回收状态
        alertSourceOld.setRecovered(false);
        // Every successful edit marks the source as not recovered and sets the recover time to
        // now.
        alertSourceOld.setRecoverTime(timeStamp);
        //设置类型，字母全转成小写
        alertSourceOld.setType(type.toLowerCase());


        //其它系统对接,用户提供的token存入
        if (StringUtils.isNotBlank(tokenFromOtherOS)) {
            alertSourceOld.setTokenFromOtherOS(tokenFromOtherOS);
        }

        if (AlertSourceTypeEnum.PROMETHEUS.getSourceName().equalsIgnoreCase(alertSourceVO.getType())) {
            alertSourceOld.setLevelMappings(alertSourceVO.getLevelMappings());
        }

        // The Kafka connection fields and pretreatment ids are replaced with whatever the request
        // holds, whatever the source type.
        alertSourceOld.setIpPort(alertSourceVO.getIpPort());
        alertSourceOld.setGroupId(alertSourceVO.getGroupId());
        alertSourceOld.setTopic(alertSourceVO.getTopic());
        alertSourceOld.setPretreatmentIds(alertSourceVO.getPretreatmentIds());
        //更新告警源
        if (alertSourceDAO.saveAlertSource(alertSourceOld)) {
            mergeRuleDAO.save(mergeRuleOld);
        } else {
            throw new HttpException(500, MessageUtils.getMsg(99999));
        }
        updateAlertSourceCache(alertSourceOld);
    }

    @Override
    public long countAlertSource(String queryStr, String accountId) throws Exception {
        return alertSourceDAO.countAlertSource(queryStr, accountId, "");
    }

    @Override
    public Page<AlertSource> listAlertSource(String queryStr, String accountId, int currentPage, int pageSize, String isAlgorithm) throws Exception {
        // Each listed source gets its first and most recent receive times overwritten from
        // alertMsgDataDAO. The total comes from a separate count query with the same filters.
        List<AlertSource> esList = alertSourceDAO.listAlertSource(queryStr, accountId, currentPage, pageSize, isAlgorithm);
        esList.forEach(alertSource -> setAlertSourceReceiveMessageTime(alertSource));
        long count = alertSourceDAO.countAlertSource(queryStr, accountId, isAlgorithm);
        // The page numbers become longs by way of a string round trip, so 2 becomes 2L.
        Page<AlertSource> result = new Page<>(Long.parseLong(currentPage + ""), Long.parseLong(pageSize + ""));
        result.setList(esList, count);
        return result;
    }

    @Override
    public Page<AlertSource> listAlertSourceForAlgorithm(String queryStr, String accountId, int currentPage, int pageSize, String isAlgorithm) throws Exception {
        // Up to 100 sources are fetched for the page, whatever pageSize says. Sources bound to a
        // started algorithm rule (isAlgorithm "1", status "started" ignoring case) are then
        // removed. The page total is the size of the filtered list, so 100 fetched with 3 bound
        // gives a total of 97.
        List<AlertSource> esList = alertSourceDAO.listAlertSource(queryStr, accountId, currentPage, 100, isAlgorithm);
        //已经加入到算法合并中的告警源不能再加入
        List<MergeRule> mergeRules = mergeRuleDAO.listAllMergeRules(accountId);
        List<String> alertSourceIds = Lists.newArrayList();
        mergeRules.stream().forEach(mergeRule -> {
            if ("1".equals(mergeRule.getIsAlgorithm()) && "started".equalsIgnoreCase(mergeRule.getStatus())) {
                alertSourceIds.addAll(mergeRule.getAlertSources());
            }
        });
        List<AlertSource> list = Lists.newArrayList();
        esList.stream().forEach(s -> {
            if (!alertSourceIds.contains(s.getId())) {
                list.add(s);
            }
        });

        Page<AlertSource> result = new Page<>(Long.parseLong(currentPage + ""), Long.parseLong(pageSize + ""));
        result.setList(list, list.size());
        return result;
    }

    @Override
    public List<AlertSource> listAlertSourceByType(String accountId, String type, int currentPage, int pageSize) throws Exception {
        return alertSourceDAO.listAlertSourceByType(accountId, type, currentPage, pageSize);
    }

    @Override
    public void doSetAlertSourceStatus(String accountId, String id, String status) throws Exception {
        AlertSource alertSourceVO = doGetAlertSource(accountId, id);
        if (alertSourceVO != null) {
            String currentStatus = alertSourceVO.getStatus();
            checkAlertSourceStatus(currentStatus, status);
            if (currentStatus.equals(AlertSourceStatusEnum.DELETED.name())) {
                throw new HttpException(400, MessageUtils.getMsg(200007));
            }
            if (!status.equals(AlertSourceStatusEnum.STARTED.name()) && !status.equals(AlertSourceStatusEnum.STOPPED.name())) {
                throw new HttpException(400, MessageUtils.getMsg(200012));
            }
            if (status.equals(AlertSourceStatusEnum.STARTED.name())) {
                if (currentStatus.equals(AlertSourceStatusEnum.STARTED.name())) {
                    throw new HttpException(400, MessageUtils.getMsg(200006));
                }
            } else if (status.equals(AlertSourceStatusEnum.STOPPED.name())) {
                if (!currentStatus.equals(AlertSourceStatusEnum.STARTED.name())) {
                    throw new HttpException(400, MessageUtils.getMsg(130001));
                }

            }
            boolean b = alertSourceDAO.doSetAlertSourceStatus(id, status);
            if (b) {
                alertSourceVO.setStatus(status);
                updateAlertSourceCache(alertSourceVO);
            } else {
                throw new HttpException(500, MessageUtils.getMsg(99999));
            }
        } else {
            throw new HttpException(400, MessageUtils.getMsg(200002));
        }
    }

    /**
     * Rejects a change to the current status. The message compares the target with STARTED
     * ignoring case, so any other repeated status, DELETED included, is reported as already
     * stopped.
     */
    private void checkAlertSourceStatus(String currentStatus, String status) throws Exception {
        if (status.equals(currentStatus)) {
            log.info("#%&alertsource_info#%&status:{}, result:{}", status, AlertSourceStatusEnum.STARTED.toString().equalsIgnoreCase(status));
            String message = AlertSourceStatusEnum.STARTED.toString().equalsIgnoreCase(status) ? "告警源已经开启!" : "告警源已经停止!";
            throw new HttpException(400, message);
        }
    }

    @Override
    public void deleteAlertSource(String accountId, String id) throws Exception {
        AlertSource alertSourceVO = doGetAlertSource(accountId, id);
        if (alertSourceVO != null) {
            if (alertSourceVO.getStatus().equals(AlertSourceStatusEnum.STARTED.name())) {
                throw new HttpException(400, MessageUtils.getMsg(200006));
            }
            boolean b = alertSourceDAO.deleteAlertSource(id);
            if (b) {
                alertSourceVO.setStatus(AlertSourceStatusEnum.DELETED.name());
                updateAlertSourceCache(alertSourceVO);
            } else {
                throw new HttpException(400, MessageUtils.getMsg(99999));
            }

        } else {
            throw new HttpException(400, MessageUtils.getMsg(200002));
        }
    }

    /**
     * 更新缓存
     */
    private void updateAlertSourceCache(AlertSource alertSourceVO) {
        // Publishes a PUT of the whole source under the alert-source cache type through
        // Cache.publish.
        log.info("#%&alertsource_info#%&send cache event to eventbus.... cacheType : {}, actionType : {}, value : {}",
                Cache.CACHE_TYPE.ALERT_SOURCE, Cache.ACTION_TYPE.PUT, JSON.toJSONString(alertSourceVO));
        Cache.publish(Cache.CACHE_TYPE.ALERT_SOURCE, Cache.ACTION_TYPE.PUT, alertSourceVO);

        // Any source that is not STARTED, including one with a null status, also has its schema
        // cache entry removed, keyed by appId set to the source id.
        if (alertSourceVO.getStatus() == null || !alertSourceVO.getStatus().equals(AlertSourceStatusEnum.STARTED.name())) {
            // An initial capacity of 1 is enough for the single appId entry.
            Map<String, Object> schemaParam = new HashMap<>(1);
            schemaParam.put("appId", alertSourceVO.getId());
            Cache.publish(Cache.CACHE_TYPE.ALERT_SOURCE_SCHEMA, Cache.ACTION_TYPE.REMOVE, schemaParam);
        }
    }

    @Override
    public AlertSource doGetAlertSource(String accountId, String id) throws Exception {
        AlertSource alertSource = doGetAlertSourceById(id);
        if (alertSource != null && !StringUtils.equals(accountId, alertSource.getAccountId())) {
            return null;
        }
        return alertSource;
    }

    @Override
    public AlertSource doGetAlertSourceByAppkey(String appKey) throws Exception {
        // App-key lookups use only the cache and never fall back to the DAO.
        return alertSourceCache.getByAppKey(appKey);
    }

    @Override
    public AlertSource doGetAlertSourceById(String id) throws Exception {
        // When the cache has no entry the DAO result is returned, but it is not put back into the
        // cache here.
        AlertSource alertSource = alertSourceCache.get(id);
        if (alertSource != null) {
            return alertSource;
        }
        return alertSourceDAO.doGetAlertSourceById(id);
    }

    @Override
    public AlertSource doGetAlertSourceByIgnoreCaseName(String accountId, String ignoreCaseName) throws Exception {
        return alertSourceDAO.doGetAlertSourceByIgnoreCaseName(accountId, ignoreCaseName);
    }

    @Override
    public Set<String> doGetSchema(String appId) throws ExecutionException {
        return null;
    }

    @Override
    public void updateAlertSourceAcceptedMessageTime(String accountId, String id) throws Exception {
        AlertSource alertSource = doGetAlertSource(accountId, id);
        if (alertSource != null) {
            long time = System.currentTimeMillis();
            boolean update = false;
            if (alertSource.getFirstAcceptedMessageTime() == null) {
                alertSource.setFirstAcceptedMessageTime(time);
                update = true;
            }
            if (alertSource.getRecentlyAcceptedMessageTime() == null || alertSource.getRecentlyAcceptedMessageTime() < time) {
                alertSource.setRecentlyAcceptedMessageTime(time);
                update = true;
            }
            if (update) {
                alertSourceDAO.saveAlertSource(alertSource, false);
            }
        }
    }

    @Override
    public Set<String> getAlertSourceSchema(String id) {

        try {
            return Sets.newHashSet();
        } catch (Exception e) {
            log.error(String.format("获取告警源Schema发生错误!告警源id : %s", id), e);
            return new HashSet<>();
        }
    }

    @Override
    public boolean checkCriteriaName(String id, String name) {
        // Matches name against the schema set ignoring case; an empty set gives false.
        Set<String> tags = getAlertSourceSchema(id);
        return tags.stream().anyMatch(t -> t.equalsIgnoreCase(name));
    }

    @Override
    public List<String> getAlertSourceNameByIds(String accountId, List<String> ids) {
        return alertSourceDAO.getAlertSourceNameByIds(accountId, ids);
    }

    @Override
    public List<AlertSource> getAlertSourceByIds(String accountId, List<String> ids) {
        return alertSourceDAO.getAlertSourceByIds(accountId, ids);
    }

    /**
     * 检查告警源名字是否重复
     *
     * @param id   告警源ID
     * @param name 告警源名字
     */
    @Override
    public boolean checkAlertSourceNameDuplicate(String accountId, String id, String name) throws Exception {
        // Returns false, meaning a duplicate, when another source in the account has the same
        // lowercased name. With a blank id any match counts; otherwise a match with the same id is
        // allowed. For example, id "a1" matching a record whose id is "a1" returns true.
        AlertSource as = doGetAlertSourceByIgnoreCaseName(accountId, name.toLowerCase());
        if (as != null && (Strings.isBlank(id) || !as.getId().equals(id))) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule as checkAlertSourceNameDuplicate but throws an HttpException 400 with
     * code 130004 instead of returning false.
     */
    public void checkNameDuplicate(String accountId, String id, String name) throws Exception {
        AlertSource as = doGetAlertSourceByIgnoreCaseName(accountId, name.toLowerCase());
        if (as != null && (Strings.isBlank(id) || !as.getId().equals(id)))
            throw new HttpException(400, 130004);
    }


    @Override
    public void setAlertSourceReceiveMessageTime(AlertSource alertSource) {
        if (alertSource == null) {
            return;
        }
        try {
            AlertSourceReceiveTime alertSourceReceiveTime = alertMsgDataDAO.getReceiveMessageTime(alertSource.getId());
            alertSource.setFirstAcceptedMessageTime(alertSourceReceiveTime.getFirstReceiveMessageTime());
            alertSource.setRecentlyAcceptedMessageTime(alertSourceReceiveTime.getRecentlyReceiveMessageTime());
        } catch (Exception e) {
            log.error("获取告警源接收消息时间", e);
        }
    }


    private void validAlertSourceName(String name, String type) throws BaseException {
        // Refuses the PHOEBE source name, compared ignoring case, for every type except PHOEBE,
        // keeping that name for that type only.
        if (!AlertSourceTypeEnum.PHOEBE.name().equalsIgnoreCase(type) && AlertSourceTypeEnum.PHOEBE.getSourceName().equalsIgnoreCase(name)) {
            throw new BaseException(String.format("该名称为专用告警源名称"));
        }
    }

    @Override
    public List<AlertSourceRecovery> getAlertSourceRecoveryByIds(String accountId, List<String> ids) {
        return alertSourceDAO.getAlertSourceRecoveryByIds(accountId, ids);
    }

    @Override
    public boolean doAlertSourceRecovery(String accountId, AlertSourceRecovery alertSourceRecovery) throws HttpException, Exception {
        // The requested recovered flag must differ from the current one, and the source must be
        // neither DELETED nor STARTED. A DAO failure returns false instead of throwing; a missing
        // or foreign source throws an HttpException.
        AlertSource alertSourceVO = doGetAlertSource(accountId, alertSourceRecovery.getId());
        if (alertSourceVO != null) {
            String currentStatus = alertSourceVO.getStatus();
            boolean currentRecovered = alertSourceVO.isRecovered();
            doAlertSourceRecoveryCheck(currentRecovered, alertSourceRecovery.getRecoveryStatus());
            if (currentStatus.equals(AlertSourceStatusEnum.DELETED.name())) {
                throw new HttpException(400, MessageUtils.getMsg(200007));
            }
            if (currentStatus.equals(AlertSourceStatusEnum.STARTED.name())) {
                if (currentStatus.equals(AlertSourceStatusEnum.STARTED.name())) {
                    throw new HttpException(400, MessageUtils.getMsg(200006));
                }
            }
            boolean b = alertSourceDAO.doSetAlertSourceRecovery(alertSourceRecovery.getId(), alertSourceRecovery.getRecoveryStatus());
            if (b) {
                alertSourceVO.setRecovered(alertSourceRecovery.getRecoveryStatus());
                updateAlertSourceCache(alertSourceVO);
                return true;
            }
            return false;
        } else {
            throw new HttpException(200002, MessageUtils.getMsg(200002));
        }
    }

    private void doAlertSourceRecoveryCheck(boolean currentRecovery, boolean recovery) throws HttpException {
        // Rejects a request that changes nothing, with a message based on the current flag: true
        // reports already reclaimed, false reports already restored.
        if (currentRecovery == recovery) {
            log.info(", value : 当前告警源状态为currentRecovery:{}, recovery:{}", currentRecovery, recovery);
            String message = currentRecovery ? "告警源已经回收!" : "告警源已经恢复!";
            throw new HttpException(110008, message);
        }
    }

    @Override
    public Page<AlertSource> listAlertSourceByRecovery(String queryStr, String accountId, int currentPage, int pageSize, String isAlgorithm, Boolean isRecovered, String types) throws Exception {
        // Works like listAlertSource, with recovered and types filters passed to both the list
        // query and the count query.
        List<AlertSource> esList = alertSourceDAO.listAlertSourceByRecovery(queryStr, accountId, currentPage, pageSize, isAlgorithm, isRecovered, types);
        esList.forEach(alertSource -> setAlertSourceReceiveMessageTime(alertSource));
        long count = alertSourceDAO.countAlertSourceByRecovery(queryStr, accountId, isAlgorithm, isRecovered, types);
        Page<AlertSource> result = new Page<>(Long.parseLong(currentPage + ""), Long.parseLong(pageSize + ""));
        result.setList(esList, count);
        return result;
    }

    @Override
    public Map<String, Long> getAlertSourceCountByStatus(String status) throws Exception {
        return alertSourceDAO.getAlertSourceCountByStatus(status);
    }

    @Override
    public List<AlertSource> listAlertSource() throws Exception {
        return alertSourceDAO.listAlertSource();
    }

    @Override
    public List<AlertSource> listAllAlertSources(String accountId) {
        // Served entirely from the cache, unlike the no-argument listAlertSource, which reads from
        // the DAO.
        return alertSourceCache.listAlertSource(Cache.createCacheKey(accountId, Strings.EMPTY));
    }
}
