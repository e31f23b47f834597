/*
 * Manages assignment rules for an account: rules are validated and saved through the DAO, and
 * after each write a PUT or REMOVE event is published so the rule cache stays in step, while reads
 * go through that cache. A rule starts STOPPED and can be edited or deleted only while stopped;
 * modifyStatus switches it between states. debugAssignRule previews a rule set by turning its
 * merge-rule filters into Elasticsearch queries over incident and message-group relations and
 * sampling the newest matching incidents. The later methods resolve the people to notify: operator
 * work numbers come from CMDB calls or from alert-message fields named in EventConfiguration, and
 * getDoucUser turns them into active users over Dubbo.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.UpRelationCiRequestVo;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.cache.caffeine.AssignRuleCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.AssignRuleStatusEnum;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.ReceiverErrorEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.dao.AssignRuleDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentMessageGroupRelationDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlarmMode;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.AssignRuleAuthorityData;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.UpgradeReceiver;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;
import com.ixnodor.doem.artemis.server.service.AlertTemplateService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.util.Md5Util;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.ixnodor.doem.artemis.server.util.ReceiverValidator;
import com.ixnodor.doem.artemis.server.util.RoleParseUtil;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.ixnodor.doem.artemis.server.vo.AssignRuleDebugAlertDetail;
import com.ixnodor.doem.artemis.server.vo.AssignRuleDebugIncidentDetail;
import com.ixnodor.doem.artemis.server.vo.AssignRuleDebugRequest;
import com.ixnodor.doem.artemis.server.vo.AssignRuleDebugResponse;
import com.ixnodor.doem.artemis.server.vo.AssignRuleFront;
import com.ixnodor.doem.artemis.server.vo.AssignRuleVO;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboUserAliasReq;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.advantageous.qbit.http.HttpStatusCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.logging.log4j.util.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.join.query.HasParentQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Marked Primary, so Spring injects this bean when more than one AssignRuleService implementation
 * is present.
 */
@Service
@Primary
public class AssignRuleServiceImpl implements AssignRuleService {
    private static final Logger log = LoggerFactory.getLogger(AssignRuleServiceImpl.class);

    /**
     * Persistent store for rules; every write below is followed by a cache publish so readers that
     * use the cache see the change.
     */
    @Autowired
    private AssignRuleDAO assignRuleDAO;
    @Autowired
    private AlertSourceService alertSourceService;
    @Autowired
    private MergeRuleService mergeRuleService;
    /**
     * Cache keyed by account and rule id; get and listAllAssignRule read only from here, never
     * from the DAO.
     */
    @Autowired
    private AssignRuleCaffeineCache assignRuleCaffeineCache;

    @Autowired
    private IncidentDAO incidentDAO;
    @Autowired
    private IncidentMessageGroupRelationDAO incidentMessageGroupRelationDAO;

    @Autowired
    private AlertSourceCaffeineCache alertSourceCache;
    @Autowired
    private AlertTemplateService alertTemplateService;


    /**
     * With check set to false, Dubbo does not require the user service provider to be reachable at
     * startup. Version and group come from configuration properties.
     */
    @DubboReference(id = "userV2DubboFacade", interfaceClass = UserV2DubboFacade.class, check = false, version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
    private UserV2DubboFacade userV2DubboFacade;

    /**
     * CMDB client used by getUpRelationCi and getCiDetail; like the user facade, it is not checked
     * for a provider at startup.
     */
    @DubboReference(id = "ciRpcService", interfaceClass = CiRpcService.class, check = false, version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
    private CiRpcService ciRpcService;

    // cmdb的相关配置参数
    @Autowired
    private EventConfiguration eventConfiguration;

    /**
     * {@inheritDoc }
     */
    @Override
    public String add(String accountId, String roles, AssignRule assignRule) throws Exception {
        // 非空校验
        if (assignRule == null) {
            throw new HttpException(400, "策略不能为空!");
        }
        // init runs before any check, so the checks below see the rule after init has set it up.
        assignRule.init();
        String name = assignRule.getName();
        // A null id means the duplicate check compares against every rule in the account.
        checkName(accountId, name, null);

        // 通知级别及人员为必须的
        checkState(CollectionUtils.isEmpty(assignRule.getNoticeLevels()), "事件级别为空");
        // Validates both the direct receivers and those nested in upgrade receivers; the first
        // invalid one aborts the add with a 400.
        checkReceivers(assignRule);

        // 合并规则校验
        checkRules(accountId, assignRule);

        // 入库
        String id = UUID.randomUUID().toString();
        // One timestamp is used for both created and updated time, so a new rule has equal values
        // until its first change.
        long createdTime = System.currentTimeMillis();
        assignRule.setId(id);
        // The lower-cased copy of the name is stored next to the original so the name can be
        // matched regardless of case.
        assignRule.setIgnoreCaseName(name.toLowerCase());
        assignRule.setAccountId(accountId);
        assignRule.setCreatedTime(createdTime);
        assignRule.setUpdatedTime(createdTime);
        // A fresh version is issued here; modify keeps it unless the merge-rule list changes.
        assignRule.setVersion(ShortUUID.generate().toString());
        // New rules are always stored STOPPED and must be started through modifyStatus.
        assignRule.setStatus(AssignRuleStatusEnum.STOPPED.toString());

        // 添加assignRule中角色的赋值
        if (StringUtils.isNotEmpty(roles)) {
            // Roles come in as a raw roles object and are converted to the stored string form; an
            // empty roles value leaves the rule without roles.
            assignRule.setRoles(RoleParseUtil.getRolesStrByRolesObj(roles));
        }

        // The rule is saved before the cache event is published, so a cache reload cannot miss the
        // new row.
        assignRuleDAO.save(assignRule);

        putAssignRuleIntoCache(assignRule);

        return id;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public AssignRule get(String accountId, String id) throws Exception {
        // Reads only the cache. The key is built from both account and id, and the account is
        // checked again below, so a rule from another account is reported as 404 and not returned.
        AssignRule assignRule = assignRuleCaffeineCache.get(Cache.createCacheKey(accountId, id));
        if (assignRule == null || !assignRule.getAccountId().equals(accountId)) {
            throw new HttpException(404, "分派策略不存在!");
        }
        return assignRule;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public AssignRuleVO getAssignRuleVO(String accountId, String id) throws Exception{
        // A JSON round trip makes a separate copy, so the merge-rule names and template names
        // written below change only the copy and not the instance held in the cache.
        AssignRule assignRule = JSON.parseObject(JSON.toJSONString(this.get(accountId, id)), AssignRule.class);
        AssignRuleVO assignRuleVO = new AssignRuleVO();
        BeanUtils.copyProperties(assignRule, assignRuleVO);
        if (CollectionUtils.isNotEmpty(assignRule.getNoticeLevelChanges())) {
            // Notice levels are enums on the rule but plain names on the VO; noticeLevelChanges is
            // converted only when present, while noticeLevels is assumed to be present.
            assignRuleVO.setNoticeLevelChanges(assignRule.getNoticeLevelChanges().stream().map(Enum::name).collect(Collectors.toList()));
        }
        assignRuleVO.setNoticeLevels(assignRule.getNoticeLevels().stream().map(Enum::name).collect(Collectors.toList()));

        List<Rule> rules = assignRule.getRules();

        // Each rule gets the current name of its merge rule by id, so a renamed merge rule shows
        // its new name.
        for (Rule rule : rules) {
            String mergeRuleId = rule.getMergeRuleId();
            MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, mergeRuleId);
            rule.setMergeRuleName(mergeRule.getName());
        }
        // 保证接收人信息始终正确，查询接收人绑定的通知告警模板名称
        List<Receiver> receivers = assignRule.getReceivers();
        resetTemplateName(receivers, accountId);

        List<UpgradeReceiver> upgradeReceivers = assignRule.getUpgradeReceiver();
        // Upgrade receivers are optional; when present, each nested receiver list gets the same
        // template-name refresh.
        if(upgradeReceivers != null) {
            for(UpgradeReceiver receiver : upgradeReceivers) {
                resetTemplateName(receiver.getReceivers(), accountId);
            }
        }

        // 数据展示做处理，由后端处理，前端例如下拉选框等展示只做id的判断
        assignRuleVO.forDisplay();
        return assignRuleVO;
    }

    // 查询接收人绑定的通知告警模板名称
    private void resetTemplateName(List<Receiver> receivers, String accountId) throws Exception {
        // For each alarm mode, the template is looked up by id. The mode keeps the id and gets the
        // template name only when the template exists, is enabled and has the same type, compared
        // without case. Otherwise both name and id are blanked, so the display never points at a
        // template that cannot be used.
        for(Receiver receiver : receivers) {
            List<AlarmMode> alarmModes = receiver.getAlarmModes();
            for(AlarmMode mode: alarmModes) {
                AlertTemplate alertTemplate = alertTemplateService.detailTemplate(accountId, mode.getAlertTemplateId());
                if (alertTemplate == null || alertTemplate.getEnabled() == 0 || !mode.getType().equalsIgnoreCase(alertTemplate.getTemplateType())) {
                    mode.setAlertTemplateName("");
                    mode.setAlertTemplateId("");
                }else{
                    mode.setAlertTemplateName(alertTemplate.getTemplateName());
                }
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Page<AssignRuleFront> list(String accountId, String roles, int currentPage, int pageSize, String queryName, String mergeRuleIds) throws Exception {
        Page<AssignRuleFront> page = new Page<>(currentPage, pageSize);
        //根据roles做分派策略筛选
        List<String> roleList = RoleParseUtil.getRolesByRolesObj(roles);
        if (CollectionUtils.isNotEmpty(roleList)) {
            ObjectMapper objectMapper = new ObjectMapper();
            Page<AssignRule> list = assignRuleDAO.list(accountId, currentPage, pageSize, queryName,
                    objectMapper.writeValueAsString(roleList), mergeRuleIds);
            List<AssignRuleFront> result = new ArrayList<>();
            for (AssignRule rule : list.getList()) {
                AssignRuleFront assignRuleFront = new AssignRuleFront();
                BeanUtils.copyProperties(rule, assignRuleFront);
                result.add(assignRuleFront);
            }
            // Total count comes from the DAO pagination, not from the size of the current page.
            page.setList(result, list.getPagination().getTotalCount());
            return page;
        }
        Page<AssignRule> list = assignRuleDAO.list(accountId, currentPage, pageSize, queryName, null,mergeRuleIds);
        List<AssignRuleFront> listFront = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(list.getList())) {
            for (AssignRule assignRule : list.getList()) {
                AssignRuleFront assignRuleFront = new AssignRuleFront();
                BeanUtils.copyProperties(assignRule, assignRuleFront);
                listFront.add(assignRuleFront);
            }
            page.setList(listFront, list.getPagination().getTotalCount());
        } else {
            page.setList(Lists.newArrayList(), 0L);
        }

        return page;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void modify(String accountId, AssignRule assignRule) throws Exception {
        // Loading through get makes sure the rule exists in this account, with a 404 otherwise,
        // and gives the stored status, version, timestamps and roles to carry over.
        AssignRule oldRule = this.get(accountId, assignRule.getId());
        assignRule.init();
        String status = oldRule.getStatus();
        // Status must be a known value and must be STOPPED; a started rule must be stopped before
        // it can be edited.
        checkState(!AssignRuleStatusEnum.valid(status), "策略状态错误");
        checkState(!AssignRuleStatusEnum.STOPPED.toString().equalsIgnoreCase(status), "策略已启动");


        // The rule's own id is passed so that keeping its current name does not count as a
        // duplicate.
        this.checkName(accountId, assignRule.getName(), assignRule.getId());
        this.checkReceivers(assignRule);
        this.checkRules(accountId, assignRule);

        // 只有在合并规则发生变化时才更新版本号
        if(oldRule.getRules().equals(assignRule.getRules())) {
            assignRule.setVersion(oldRule.getVersion());
        } else {
            assignRule.setVersion(ShortUUID.generate().toString());
        }

        assignRule.setAccountId(accountId);
        assignRule.setIgnoreCaseName(assignRule.getName().toLowerCase());
        // Status, creation time and roles always come from the stored rule, so an edit cannot
        // change them; only updatedTime moves forward.
        assignRule.setStatus(oldRule.getStatus());
        assignRule.setCreatedTime(oldRule.getCreatedTime());
        assignRule.setUpdatedTime(System.currentTimeMillis());
        assignRule.setRoles(oldRule.getRoles());// 角色保持一致

        // The old entry is removed from the cache before the save and the new one is published
        // after it, which also clears any entry kept under the previous state.
        assignRuleCaffeineCache.remove(oldRule);
        assignRuleDAO.save(assignRule);

        putAssignRuleIntoCache(assignRule);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void modifyStatus(String accountId, String userId, String id, String status) throws Exception {
        AssignRule assignRule = this.get(accountId, id);
        // The target status must be valid and must differ from the current one. The error text
        // depends on the target, so asking to start an already started rule reports that it is
        // started.
        checkState(!AssignRuleStatusEnum.valid(status), "策略状态错误");
        checkState(assignRule.getStatus().equalsIgnoreCase(status), AssignRuleStatusEnum.STARTED.toString().equalsIgnoreCase(status) ? "策略已启动" : "策略已停用");

        assignRule.setStatus(status);
        assignRule.setUpdatedTime(System.currentTimeMillis());
        // The cached instance returned by get is changed in place before being saved and
        // republished.
        assignRuleDAO.save(assignRule);

        putAssignRuleIntoCache(assignRule);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void delete(String accountId, String id) throws Exception {
        AssignRule assignRule = this.get(accountId, id);

        // 查看该规则是否在使用
        checkState(!AssignRuleStatusEnum.STOPPED.toString().equalsIgnoreCase(assignRule.getStatus()), "策略正在使用中");

        assignRuleDAO.delete(id);
        // Eviction goes through a published REMOVE event and not a direct cache call, the same
        // path other writes use.
        Cache.publish(Cache.CACHE_TYPE.ASSIGN_RULE, Cache.ACTION_TYPE.REMOVE, assignRule);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public List<String> getCompressFieldByMergeRule(String accountId, String mergeRuleId) throws Exception {
        //查询指定合并规则
        MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, mergeRuleId);
        //所有接入源
        List<String> alertSources = mergeRule.getAlertSources();
        //压缩字段
        List<String> compressFields = Lists.newArrayList();
        // Collects the compressed fields of every alert source of the merge rule in order.
        // Duplicates are kept, so two sources sharing a field give that field twice.
        for (String id : alertSources) {
            //查询指定接入源
            AlertSource alertSource = alertSourceService.doGetAlertSource(accountId, id);
            compressFields.addAll(alertSource.getCompressedFields());
        }
        return compressFields;
    }

    @Override
    public List<AssignRule> listAllAssignRule(String accountId, String mergeRuleId) {
        // The cache key here pairs the account with a merge-rule id, so this returns the cached
        // rules listed under that merge rule.
        return assignRuleCaffeineCache.list(Cache.createCacheKey(accountId, mergeRuleId));
    }



    @Override
    public AssignRuleDebugResponse debugAssignRule(String accountId, AssignRuleDebugRequest request) throws Exception{
        // An empty rule list returns an empty response with count 0 without querying
        // Elasticsearch.
        if (CollectionUtils.isEmpty(request.getRules())) {
            return new AssignRuleDebugResponse(Lists.newArrayList(), 0L);
        }
        List<Rule> rules = request.getRules();
        long endTime = System.currentTimeMillis();
        // The window is the last seven days ending now: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms
        // before endTime.
        long startTime = endTime - 7 * 24 * 60 * 60 * 1000L;
        long currentTime = System.currentTimeMillis();
        log.info("#%&assignrule_info#%&调试时间范围： " + startTime + " : " + endTime);
        checkState(startTime > endTime, "调试时间返回选择错误");
        checkState(endTime - startTime > 90L * 24 * 60 * 60 * 1000, "最大时间范围为90天");
        checkState(currentTime < endTime, "不允许选择当前时刻之后的时间点");

        BoolQueryBuilder topBool = new BoolQueryBuilder();

        BoolQueryBuilder timeFilter = new BoolQueryBuilder();
        RangeQueryBuilder timeRange = new RangeQueryBuilder("messageGroup.lastDataTimeStamp");
        timeRange.gte(startTime).lte(endTime);
        timeFilter.filter(timeRange);

            /*
                [
                  {
                    合并规则一
                  },
                  {
                    合并规则二
                  }
                ]
             */
        if (CollectionUtils.isNotEmpty(rules)) {
            // Each usable rule becomes one should clause, so a relation matches if it meets any
            // rule. Inside a clause, the merge-rule id and all criteria are required together.
            BoolQueryBuilder rulesFilter = new BoolQueryBuilder();
            for (Rule rule : rules) {
                // Term queries compare against the keyword sub-field, so ids and criteria values
                // must match exactly.
                String keyMergeruleId = IncidentColumn.mergeRuleId.name().concat(".keyword");
                MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, rule.getMergeRuleId());
                //合并规则不存在或者已停用，跳过，不作过滤
                if (mergeRule == null || "STOPPED".equalsIgnoreCase(mergeRule.getStatus()))
                    continue;
                //合并规则过滤
                BoolQueryBuilder ruleFilter = new BoolQueryBuilder();
                TermQueryBuilder mergeRuleIdFilter = QueryBuilders.termQuery(keyMergeruleId, rule.getMergeRuleId());
                ruleFilter.must(mergeRuleIdFilter);

                List<Criteria> criterias = rule.getCriterias();
                if (CollectionUtils.isNotEmpty(criterias)) {
                    for (Criteria criteria : criterias) {
                        String operator = criteria.getOperator();
                        // Criteria names refer to keys in the message group's group map, for
                        // example a criterion on host becomes messageGroup.group.host.keyword.
                        String name = "messageGroup.group.".concat(criteria.getName()).concat(".keyword");
                        List<String> value = criteria.getValue();

                        // E and NE use only the first value, while IN and NIN use the whole list.
                        // Operators with no case here add nothing.
                        switch (Operator.operatorMaps.get(operator)) {
                            // 等于
                            case E:
                                TermQueryBuilder term = QueryBuilders.termQuery(name, value.get(0));
                                ruleFilter.must(term);
                                break;

                            case IN:
                                TermsQueryBuilder terms = QueryBuilders.termsQuery(name, value);
                                ruleFilter.must(terms);
                                break;

                            case NE:
                                TermQueryBuilder termNe = QueryBuilders.termQuery(name, value.get(0));
                                ruleFilter.mustNot(termNe);
                                break;

                            case NIN:
                                TermsQueryBuilder termsNin = QueryBuilders.termsQuery(name, value);
                                ruleFilter.mustNot(termsNin);
                                break;

                            case LIKE:
                                // Each LIKE value is wrapped as *value* and every pattern is
                                // required, so values a and b need both substrings. NLIKE excludes
                                // a relation that contains any of them.
                                for (String val : value) {
                                    WildcardQueryBuilder like = QueryBuilders.wildcardQuery(name, "*" + val + "*");
                                    ruleFilter.must(like);
                                }
                                break;

                            case NLIKE:
                                for (String val : value) {
                                    WildcardQueryBuilder nlike = QueryBuilders.wildcardQuery(name, "*" + val + "*");
                                    ruleFilter.mustNot(nlike);
                                }
                                break;

                            default:
                                break;

                        }
                    }
                }
                rulesFilter.should(ruleFilter);
            }
            // If every rule was skipped there is no should clause, so an empty response is
            // returned.
            if (CollectionUtils.isEmpty(rulesFilter.should())) {
                return new AssignRuleDebugResponse(Lists.newArrayList(), 0L);
            }
            topBool.must(rulesFilter);
        }

        QueryBuilder queryBuilder = new MatchAllQueryBuilder();
        // Keeps only relation documents joined to a parent of type incidentId; the match_all inner
        // query accepts any such parent.
        HasParentQueryBuilder hasParentQueryBuilder = new HasParentQueryBuilder("incidentId",queryBuilder,false);
        topBool.must(hasParentQueryBuilder);

        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("query", JSONObject.parseObject(topBool.toString()));
        LinkedHashMap<String,Boolean> sort = new LinkedHashMap<>();
        // A false flag means descending, so the newest message groups come first; the relation
        // loop below depends on this order.
        sort.put("messageGroup.lastDataTimeStamp", false);
        List<Map<String, Map<String, String>>> orders = new ArrayList<>();
        if (sort.size() > 0) {
            for(String key : sort.keySet()){
                Map<String, String> m = new HashMap<>();
                m.put("order", sort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String,Map<String,String>> sortM = new HashMap<>();
                sortM.put(key,m);
                orders.add(sortM);
            }
            queryMap.put("sort", orders);
        }
        // The listed key is left out of the generated JSON before it is sent to the DAO.
        String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});
        log.info("#%&assignrule_info#%&分派策略调试ES查询语句： "+queryJson);
        List<IncidentMessageGroupRelation> incidentMessageGroupRelations = incidentMessageGroupRelationDAO.getIncidentMessageGroupRelations(queryJson);
        // The set removes duplicate incident ids, since one incident can have many message-group
        // relations.
        Set<String> incidentIds = incidentMessageGroupRelations.stream().map(IncidentMessageGroupRelation::getIncidentId).collect(Collectors.toSet());

        BoolQueryBuilder incidentTopBool = new BoolQueryBuilder();
        // The second query loads the incidents themselves by id, newest lastDataTimestamp first.
        TermsQueryBuilder idTermsQuery = new TermsQueryBuilder(IncidentColumn.id.name().concat(".keyword"), incidentIds);
        incidentTopBool.must(idTermsQuery);

        String filterJson = incidentTopBool.toString();
        Map<String, Object> incidentQueryMap = new HashMap<>();
        incidentQueryMap.put("query", JSONObject.parseObject(filterJson));
        LinkedHashMap<String,Boolean> incidentSort = new LinkedHashMap<>();
        incidentSort.put("lastDataTimestamp", false);
        List<Map<String, Map<String, String>>> incidentOrders = new ArrayList<>();
        if (incidentSort.size() > 0) {
            for(String key : incidentSort.keySet()){
                Map<String, String> m = new HashMap<>();
                m.put("order", incidentSort.get(key) ? SortOrder.ASC.name() : SortOrder.DESC.name());
                Map<String,Map<String,String>> sortM = new HashMap<>();
                sortM.put(key,m);
                incidentOrders.add(sortM);
            }
            incidentQueryMap.put("sort", incidentOrders);
        }

        // Only page 1 with 10 incidents is loaded; the total hit count is still read from the
        // pagination below.
        Page<Incident> incidentPage = incidentDAO.selectAllByQueryPage(JSON.toJSONString(incidentQueryMap), 1, 10);

        if (CollectionUtils.isEmpty(incidentPage.getList())) {
            return new AssignRuleDebugResponse(Lists.newArrayList(), 0L);
        }
        List<Incident> incidents = incidentPage.getList();
        // 一次性查出来
        Map<String, List<String>> compressedFieldsMap = Maps.newHashMap();
        // Maps each incident on the page to the compressed fields of its alert source, so the
        // relation loop can look them up without calling the service again.
        for (Incident incident : incidents) {
            compressedFieldsMap.put(incident.getId(), alertSourceService.doGetAlertSource(accountId, incident.getSourceId()).getCompressedFields());
        }
        Map<String, List<AssignRuleDebugAlertDetail>> assignRuleDebugAlertDetailMap = Maps.newHashMap();

        for (IncidentMessageGroupRelation incidentMessageGroupRelation : incidentMessageGroupRelations) {
            AssignRuleDebugAlertDetail assignRuleDebugAlertDetail = new AssignRuleDebugAlertDetail();
            // A null tagKeys means the relation's incident is not among the ten loaded incidents.
            List<String> tagKeys = compressedFieldsMap.get(incidentMessageGroupRelation.getIncidentId());
            // 不在当前事件页中的关联记录跳过
            if (tagKeys == null || incidentMessageGroupRelation.getMessageGroup() == null) {
                continue;
            }
            // The list holds the compressed field names that have a non-null value in the group,
            // not the values themselves.
            List<Object> primaryValues = tagKeys.stream().filter(s -> incidentMessageGroupRelation.getMessageGroup().getGroup().get(s) != null).collect(Collectors.toList());

            assignRuleDebugAlertDetail.setPrimaryKey(primaryValues);
            assignRuleDebugAlertDetail.setLastUpdatedTime(incidentMessageGroupRelation.getMessageGroup().getLastDataTimeStamp());

            // 最新10个incident
            if (assignRuleDebugAlertDetailMap.get(incidentMessageGroupRelation.getIncidentId()) == null) {
                assignRuleDebugAlertDetailMap.put(incidentMessageGroupRelation.getIncidentId(), Lists.newArrayList(assignRuleDebugAlertDetail));
            } else {
                List<AssignRuleDebugAlertDetail> assignRuleDebugAlertDetails = assignRuleDebugAlertDetailMap.get(incidentMessageGroupRelation.getIncidentId());
                //若超过5条Alert查询关联MessageGroup，则停止新增
                if (assignRuleDebugAlertDetails.size() < 5) {
                    assignRuleDebugAlertDetails.add(assignRuleDebugAlertDetail);
                }
            }
            //若事件达到10个，则停止循环(若事件不够10个，则继续新增)
            if (assignRuleDebugAlertDetailMap.keySet().size() >= 10) break;
        }

        //incident & alert详情展示
        List<AssignRuleDebugIncidentDetail> incidentDetails = Lists.newArrayList();
        for (Incident incident : incidents) {
            AssignRuleDebugIncidentDetail assignRuleDebugIncidentDetail = new AssignRuleDebugIncidentDetail();
            // 接入源不存在时使用事件记录的接入源名称
            AlertSource alertSource = alertSourceCache.get(incident.getSourceId());
            if (alertSource == null) {
                assignRuleDebugIncidentDetail.setSourceName(incident.getSourceName());
            }else {
                assignRuleDebugIncidentDetail.setSourceName(alertSource.getName());
            }
            // Alerts is null for an incident that had no usable relation in the loop above.
            assignRuleDebugIncidentDetail.setAlerts(assignRuleDebugAlertDetailMap.get(incident.getId()));
            assignRuleDebugIncidentDetail.setIncidentName(new IncidentDisplay(incident).getNameDisplay());
            incidentDetails.add(assignRuleDebugIncidentDetail);
        }
        AssignRuleDebugResponse assignRuleDebugResponse = new AssignRuleDebugResponse();
        // The count is the total number of matching incidents, which can be larger than the ten
        // shown.
        assignRuleDebugResponse.setIncidentCount(incidentPage.getPagination().getTotalCount());
        assignRuleDebugResponse.setIncidents(incidentDetails);
        return assignRuleDebugResponse;
    }

    /**
     * 名称校验
     */
    @Override
    public void checkName(String accountId, String name, String id) throws Exception {
        try {
            // The validator enforces the allowed characters and a 50-character limit. Its
            // BaseException is rethrown as an HTTP 500 with the same message.
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 50, "策略");
        } catch (BaseException e) {
            throw new HttpException(500, e.getMessage());
        }
        checkNameDuplicate(accountId, name, id);
    }

    /**
     * 判重校验
     */
    private void checkNameDuplicate(String accountId, String name, String ruleId) throws Exception {
        // 名称是否重复
        int count = assignRuleDAO.getByRuleName(accountId, ruleId, name);
        if (count > 0) {
            throw new HttpStatusCodeException(500, "名称重复");
        }
    }

    /**
     * 检查条件
     */
    private void checkState(boolean expression, String message) throws Exception {
        // Throws when the expression is true, so callers pass the failure condition, not the
        // condition that must hold.
        if (expression) {
            throw new HttpException(400, message);
        }
    }

    /**
     * 校验通知信息
     */
    private void checkReceivers(AssignRule assignRule) throws Exception {
        List<Receiver> receiverList = assignRule.getReceivers();
        // At least one direct receiver is required even when upgrade receivers are configured.
        if (CollectionUtils.isEmpty(receiverList)) {
            throw new HttpException(400, "负责人信息不可为空");
        }
        // The direct receivers are copied into a new list so that adding the nested receivers does
        // not change the rule's own list.
        List<Receiver> checkList = new ArrayList<>(receiverList);

        List<UpgradeReceiver> upgradeReceivers = assignRule.getUpgradeReceiver();
        if (upgradeReceivers != null) {
            // Upgrade entries may only have the incident status unpending or unresolve, compared
            // without case; any other value fails the whole check.
            List<UpgradeReceiver> collect = upgradeReceivers.stream().filter(s -> !Lists.newArrayList("unpending", "unresolve").contains(s.getIncidentStatus().toLowerCase())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                throw new HttpException(400, "事件状态有误");
            }
            // Nested receiver lists that are null are skipped, and the rest are added to the same
            // list for validation.
            upgradeReceivers.stream().filter(s -> s.getReceivers() != null)
                    .forEach(d -> checkList.addAll(new ArrayList<>(d.getReceivers())));
        }

        for (Receiver receiver : checkList) {
            // The validator returns an enum instead of throwing; anything other than OK becomes a
            // 400 carrying the enum's text.
            ReceiverErrorEnum receiverErrorEnum = ReceiverValidator.validate(receiver);
            if (!receiverErrorEnum.equals(ReceiverErrorEnum.OK)) {
                String message = receiverErrorEnum.toString();
                throw new HttpException(400, message);
            }
        }
    }

    /**
     * 校验合并规则
     */
    private void checkRules(String accountId, AssignRule assignRule) throws Exception {
        List<Rule> rules = assignRule.getRules();
        // At least one merge rule must be selected.
        this.checkState(CollectionUtils.isEmpty(rules), "请选择合并规则");

        for (Rule rule : rules) {
            Set<String> compressFields = Sets.newHashSet();
            String mergeRuleId = rule.getMergeRuleId();
            MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, mergeRuleId);
            // The merge rule's compressed fields are a comma-separated string. Criteria may only
            // filter on these fields, for example "host,app" allows only host and app.
            if(Strings.isNotBlank(mergeRule.getCompressedFields()))
                compressFields.addAll(Lists.newArrayList(mergeRule.getCompressedFields().split(",")));

            List<Criteria> criterias = rule.getCriterias();
            if (CollectionUtils.isNotEmpty(criterias)) {
                for (Criteria criteria : criterias) {
                    String name = criteria.getName();
                    this.checkState(StringUtils.isBlank(name), "过滤条件名称不能为空");
                    this.checkState(!compressFields.contains(name), String.format("该合并规则压缩字段不包含%s", name));
                    // The operator must pass Operator.validate; otherwise a 400 lists the allowed
                    // comparisons.
                    this.checkState(!Operator.validate(criteria.getOperator()), "比较条件为：【等于】【不等于】【在列表中】【不在列表中】");
                    List<String> values = criteria.getValue();
                    if (CollectionUtils.isNotEmpty(values)) {
                        // Lengths are summed across all values of one criterion and checked after
                        // each value is added. Values of 1500 and 600 characters fail on the
                        // second, when the total reaches 2100.
                        int totalLength = 0;
                        for(String value : values) {
                            totalLength += value.length();
                            this.checkState(totalLength > 2000, "条件内容最多允许输入2000字符");
                        }
                    }
                }
            }
        }
    }

    /**
     * Every save in this class ends here, so caches that listen for the event pick up the stored
     * rule.
     */
    private void putAssignRuleIntoCache(AssignRule assignRule) {
        Cache.publish(Cache.CACHE_TYPE.ASSIGN_RULE, Cache.ACTION_TYPE.PUT, assignRule);
    }

    @Override
    public AssignRuleAuthorityData getDataByTag(String accountId, String userId, String mergeRuleId, String tag, int pageNum, int pageSize) throws Exception {
        return null;
    }

    @Override
    public void refreshCmdbAuthorityByAssignRule(AssignRule assignRule) throws Exception {
    }

    public boolean createTagsIgniteTable(String tableName) {
        return false;
    }

    public boolean clearTagsIgniteTable(String tableName) {
        return false;
    }

    protected void mergeTagsIntoIgnite(String tableName, String alertSourceName, String tagName, List<String> values) {
    }

    /**
     * Builds a table name from a fixed prefix and the MD5 of the rule id, so the same rule id
     * always maps to the same name.
     */
    public static String getTableName(String ruleId) {
        return "artemis_" + Md5Util.encoding(ruleId);
    }

    @Override
    public Map<String, List<String>> getDatafromIgniteTable(String ruleId) {
        return null;
    }

    /**
     * 通过 cmdb的 getUpRelationCi 接口查询
     */
    private Set<String> getUpRelationCi(Set<String> workNumSet, List<String> cmdbOperatorFields, String accountId, String ciId) {
        // Asks CMDB for the upstream related CIs of just this one CI, with no model filters and no
        // filter strings.
        UpRelationCiRequestVo upRelationCiRequestVo = new UpRelationCiRequestVo();
        upRelationCiRequestVo.setCiIds(Lists.newArrayList(ciId));
        upRelationCiRequestVo.setModelIds(Lists.newArrayList());
        upRelationCiRequestVo.setFilterStr(Lists.newArrayList());
        long beforeTimestamp = System.currentTimeMillis();
        log.info("#%&invoke_cmdb#%&调用CMDB的getUpRelationCi开始，请求参数：[s:{},s1:{},var3:{}]", accountId, null, upRelationCiRequestVo);
        ResponseMessage<Map<String, Object>> responseMessage = ciRpcService.getUpRelationCi(accountId, null, upRelationCiRequestVo);
        log.info("#%&invoke_cmdb#%&调用CMDB的getUpRelationCi结束，返回结果：{}，共花费时间：{}ms", JSON.toJSONString(responseMessage), System.currentTimeMillis() - beforeTimestamp);
        // The response data is keyed by CI id, and each entry is a list of maps with the related
        // CI's attributes.
        Map<String, Object> result = responseMessage.getData();
        if (result != null) {
            Object object = result.get(ciId);
            if (object != null) {
                List<Map<String, String>> list = (List<Map<String, String>>) object;
                if (CollectionUtils.isNotEmpty(list)) {
                    for (Map<String, String> map : list) {
                        // Only attributes named in the configured operator fields are read, and
                        // each value is split on commas. Blank values and the literal text null
                        // are skipped, so "u1,u2" adds two work numbers.
                        List<String> keys = map.keySet().stream().filter(s1 -> cmdbOperatorFields.contains(s1)).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(keys)) {
                            for (String key : keys) {
                                if(Strings.isNotBlank(String.valueOf(map.get(key))) && !"null".equalsIgnoreCase(String.valueOf(map.get(key)))) {
                                    String[] split = String.valueOf(map.get(key)).split(",");
                                    for (String s : split) {
                                        workNumSet.add(s);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The same set passed in is filled and returned.
        return workNumSet;
    }

    /**
     * 通过 getCiDetail 接口进行查询
     */
    private Set<String> getCiDetail(Set<String> workNumSet, List<String> cmdbOperatorFields, String accountId, String ciId) {
        long beforeTimestamp = System.currentTimeMillis();
        log.info("#%&invoke_cmdb#%&调用CMDB的getCiDetail开始，请求参数：[s:{},s1{},s2{},s3:{}]", accountId, "2", null, ciId);
        // Fetches this CI's own details; a missing response or missing data returns the input set
        // unchanged with a warning.
        ResponseMessage<CiDetailVo> ciDetail = ciRpcService.getCiDetail(accountId, "2", null, ciId);
        log.info("#%&invoke_cmdb#%&调用CMDB的getCiDetail结束，返回结果：{}，共花费时间：{}ms", JSON.toJSONString(ciDetail), System.currentTimeMillis() - beforeTimestamp);
        if (ciDetail == null || ciDetail.getData() == null) {
            log.warn("CiId {},cmdb的CI负责人为空", ciId);
            return workNumSet;
        }
        CiDetailVo data = ciDetail.getData();
        Map<String, Object> content = data.getContent();
        if (content != null) {
            // Every content key that is listed in the configured operator fields is split on
            // commas into work numbers, for example owner "u1,u2" adds u1 and u2.
            List<String> keys = content.keySet().stream().filter(s1 -> cmdbOperatorFields.contains(s1)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(keys)) {
                for (String key : keys) {
                    String[] split = String.valueOf(content.get(key)).split(",");
                    for (String s : split) {
                        workNumSet.add(s);
                    }
                }
            }
        }
        return workNumSet;
    }
    /**
     * 根据CI获取CMDB负责人对应的用户信息
     */
    @Override
    public Set<User> getCMDBOperator(String ciId, String accountId) {
        Set<User> userSet = Sets.newHashSet();
        // An empty CI id returns an empty set without calling CMDB or the user service.
        if (StringUtils.isEmpty(ciId)) {
            return userSet;
        }
        Set<String> workNumSet = new HashSet<>();
        // 查看配置，cmdb负责人相关 字段
        List<String> cmdbOperatorFields = Arrays.asList(eventConfiguration.getCmdbOperatorFields().split(","));
        // When the configured flag parses as true, operators are taken from upstream related CIs;
        // any other value uses the CI's own details.
        if (Boolean.parseBoolean(eventConfiguration.getCmdbOperatorFlag())) {
            workNumSet = getUpRelationCi(workNumSet,cmdbOperatorFields,accountId,ciId);
            log.info("#%&invoke_cmdb#%&UpRelationCi cmdb负责人名字:{}", JSON.toJSONString(workNumSet));
        } else {
            workNumSet = getCiDetail(workNumSet,cmdbOperatorFields,accountId,ciId);
            log.info("#%&invoke_cmdb#%&CiDetail cmdb负责人名字:{}", JSON.toJSONString(workNumSet));
        }
        // 去douc 获取userId 信息
        userSet = getDoucUser(accountId,workNumSet);
        log.info("#%&invoke_cmdb#%&cmdb负责人信息:{}", JSON.toJSONString(userSet));
        return userSet;
    }


    /**
     * 告警消息中获取通知的负责人
     */
    @Override
    public Set<User> getCMDBOperator(String accountId, Map<String, Object> alertMessage) {
        // 查看配置，cmdb负责人相关 字段
        List<String> cmdbOperatorFields = Arrays.asList(eventConfiguration.getCmdbOperatorFields().split(","));
        Set<String> workNumSet = new HashSet<>();
        // A message key counts when it equals a configured field or starts with operator_. Its
        // value is split on commas, for example owner "a,b" and operator_x "c" give a, b and c.
        // The set drops repeats that occur when operator_ keys are visited once for each
        // configured field.
        cmdbOperatorFields.forEach(f -> {
            alertMessage.forEach((k, v) -> {
                if (k.equals(f) || k.startsWith("operator_")) {
                    String s = String.valueOf(v);
                    if (StringUtils.isNotEmpty(s)) {
                        workNumSet.addAll(Arrays.asList(s.split(",")));
                    }
                }
            });
        });
        log.info("#%&invoke_cmdb#%&cmdb负责人信息:{},原始告警消息{}", JSON.toJSONString(workNumSet), alertMessage);

        // 去douc 获取userId 信息
        Set<User> userSet = getDoucUser(accountId,workNumSet);
        log.info("#%&invoke_douc#%&douc负责人信息:{},", JSON.toJSONString(userSet));
        return userSet;
    }


    /**
     * 通过账户和名字获取用户信息
     */
    @Override
    public Set<User> getDoucUser(String accountId, Set<String> workNumSet) {
        HashSet<User> userSet = new HashSet<>();
        // An empty set returns an empty result and logs a warning without calling the user
        // service.
        if (CollectionUtils.isNotEmpty(workNumSet)) {
            DubboUserAliasReq req = new DubboUserAliasReq();
            // The account id must be numeric, since Long.valueOf throws otherwise. The same number
            // is sent as both account id and user id.
            req.setAccountId(Long.valueOf(accountId));
            req.setUseralias(new ArrayList<>(workNumSet));
            req.setUserId(Long.valueOf(accountId));
            long beforeTimestamp = System.currentTimeMillis();
            log.info("#%&invoke_cmdb#%&调用DOUC的getUsersByAliasList开始，请求参数：{}", JSON.toJSONString(req));
            DubboCommonResp<String> usersByAliasList = userV2DubboFacade.getUsersByAliasList(req);
            log.info("#%&invoke_cmdb#%&调用DOUC的getUsersByAliasList结束，返回结果：{}，共花费时间：{}ms", JSON.toJSONString(usersByAliasList), System.currentTimeMillis() - beforeTimestamp);
            if (usersByAliasList.getData() != null) {
                String userJsonData = usersByAliasList.getData();
                // The response data is a JSON array string parsed into User objects.
                List<User> userList = JSONArray.parseArray(userJsonData, User.class);
                if (CollectionUtils.isNotEmpty(userList)) {
                    for (User user : userList) {
                        // Only users with status "1" are kept. For these, the user id is copied
                        // into id and the enterprise WeChat account into wechat, so callers can
                        // read both fields directly.
                        if ("1".equalsIgnoreCase(user.getStatus())) {
                            user.setId(user.getUserId());
                            user.setWechat(user.getWeixinworkAccount());
                            userSet.add(user);
                        }
                    }
                }
            }
        } else {
            log.warn("get user from douc warn, workNumSet is empty");
        }
        return userSet;
    }

}
