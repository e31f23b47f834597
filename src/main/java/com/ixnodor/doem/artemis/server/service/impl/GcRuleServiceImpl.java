/*
 * Manages per-account GC rules and Elasticsearch snapshots. Create, modify, delete and status
 * changes go through gcRuleDAO, and all except create also write the Ignite cache keyed by rule
 * id. Single-rule lookups read only that cache, while list queries go to the DAO. Modify and
 * delete require the stored rule to be stopped. Snapshot restore hides this service's Nacos
 * instances, replaces the snapshot's indices and clears every EsSaveCacheEnum cache. The class
 * also matches rule criteria against a group map and turns a GC age into a cutoff date.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.constant.GcTimeUnitEnum;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.dao.GcRuleDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.executors.GcRuleSchedulerManager;
import com.ixnodor.doem.artemis.server.integration.ElasticsearchService;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.EsSnapshotVO;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.service.GcRuleService;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.ixnodor.doem.artemis.server.vo.GcRuleVO;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * <base of gc rule manage service>
 **/
@Service
@Primary
public class GcRuleServiceImpl implements GcRuleService {
    private static final Logger log = LoggerFactory.getLogger(GcRuleServiceImpl.class);
    /**
     * Fourteen digits with second resolution, so snapshot names created by createSnapshot sort in
     * creation order.
     */
    private static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
    /**
     * Repository name passed to every snapshot DAO call, so all snapshots handled here live in
     * this one repository.
     */
    private static String backcupName = "eventServer_backup";

    @Autowired
    private GcRuleDAO gcRuleDAO;

    /**
     * Taken from the singleton when the service is constructed; only restoreSnapshot uses it, to
     * drop indices before a restore.
     */
    private final ElasticsearchService elasticsearchService = ElasticsearchService.getInstance();

    /**
     * Not injected: stays null until a method needing it fetches it from
     * EsSaveCacheEnum.GC_RULE_CACHE, and every method that uses it repeats that null check first.
     */
    private IgniteCache<String, GcRule> gcRuleIgniteCache;

    @Autowired
    private NacosDiscoveryProperties nacosDiscoveryProperties;

    @Autowired
    private NacosServiceManager nacosServiceManager;

    @Autowired
    private GcRuleSchedulerManager gcRuleSchedulerManager;

    @Override
    public String addGCRule(String accountId, GcRule gcRule, boolean start)
            throws Exception {
        // The duplicate check runs on the name as given, before trimming, and a null name fails at
        // the trim on the next line.
        this.checkName(accountId, gcRule.getName(), null);
        gcRule.setName(gcRule.getName().trim());
        gcRule.setIgnoreCaseName(gcRule.getName().trim().toLowerCase());
        gcRule.setAccountId(accountId);
        gcRule.setId(ShortUUID.generate());
        // The start flag alone decides the initial status; this method saves only through the DAO
        // and does not touch the Ignite cache.
        gcRule.setStatus(start ? StatusEnum.STARTED.toString() : StatusEnum.STOPPED.toString());
        gcRule.setCreatedTime(System.currentTimeMillis());
        gcRule.setUpdatedTime(System.currentTimeMillis());
        gcRule.setVersion(1);
        gcRuleDAO.save(gcRule);
        return gcRule.getId();
    }

    @Override
    public void modifyGCRule(String accountId, GcRule gcRule)
            throws Exception {
        // Order matters: the id must be non-empty before the cache lookup, and a missing rule or
        // one from another account gives 400/120019.
        checkRuleId(gcRule.getId());
        // 判断ID对应的gc规则是否存在
        GcRule oldGCRule = getGCRule(accountId, gcRule.getId());
        if (oldGCRule == null) {
            log.info("#%&gcrule_info#%&modifyGCRule : gc rule is not exist");
            throw new HttpException(400, 120019);
        }
        checkStopped(oldGCRule.getStatus());
        // 判断名称是否重复
        if (!oldGCRule.getName().equals(gcRule.getName())) {
            this.checkName(accountId, gcRule.getName(), null);
        }
        gcRule.setAccountId(accountId);
        gcRule.setUpdatedTime(new Date().getTime());
        gcRule.setName(gcRule.getName().trim());
        gcRule.setIgnoreCaseName(gcRule.getName().trim().toLowerCase());
        // Only the creation time is carried over from the stored rule; other fields come from the
        // caller's object as sent.
        gcRule.setCreatedTime(oldGCRule.getCreatedTime());
        // Every edit leaves the rule stopped, whatever status the caller sent, so it has to be
        // started again explicitly.
        gcRule.setStatus(StatusEnum.STOPPED.toString());
        // The DAO is written before the cache; if save throws, the cache keeps the old rule.
        gcRuleDAO.save(gcRule);
        if(gcRuleIgniteCache == null){
            gcRuleIgniteCache = EsSaveCacheEnum.GC_RULE_CACHE.getIgniteCache();
        }
        gcRuleIgniteCache.put(gcRule.getId(), gcRule);
    }

    @Override
    public GcRule getGCRule(String accountId, String gcRuleId)
            throws Exception {
        if(gcRuleIgniteCache == null){
            gcRuleIgniteCache = EsSaveCacheEnum.GC_RULE_CACHE.getIgniteCache();
        }
        // The cache is the only source here; a rule that is stored but not cached is reported as
        // absent.
        GcRule gcRule = gcRuleIgniteCache.get(gcRuleId);
        // A rule that belongs to another account comes back as null, the same as a missing id.
        // StringUtils.equals is null-safe, so two null account ids count as a match.
        if (gcRule != null && !StringUtils.equals(accountId, gcRule.getAccountId())) {
            return null;
        }
        return gcRule;
    }

    @Override
    public void deleteGCRule(String accountId, String gcRuleId) throws Exception {
        GcRule gcRule = getGCRule(accountId, gcRuleId);
        if(gcRule == null){
            log.info("#%&gcrule_info#%&deleteGCRule : gc rule is not exist");
            throw new HttpException(400, 120019);
        }
        checkStopped(gcRule.getStatus());
        // Same order as modify: if the DAO delete throws, the rule stays in the cache.
        gcRuleDAO.delete(gcRuleId);
        if(gcRuleIgniteCache == null){
            gcRuleIgniteCache = EsSaveCacheEnum.GC_RULE_CACHE.getIgniteCache();
        }
        gcRuleIgniteCache.remove(gcRuleId);
    }

    @Override
    public Page<GcRuleVO> listGcRules(String accountId, int currentPage, int pageSize, String queryName, String status) throws Exception {
        return gcRuleDAO.listGcRules(accountId, currentPage, pageSize, queryName, status);
    }

    @Override
    public List<GcRule> listAllGCRules(String accountId) throws Exception {
        return gcRuleDAO.listAllGcRules(accountId);
    }

    @Override
    public void modifyGCRuleStatus(String accountId, String gcRuleId, String status, String userId) throws Exception {
        GcRule gcRule = getGCRule(accountId, gcRuleId);
        if (gcRule == null) {
            log.info("#%&gcrule_info#%&modifyGCRuleStatus : gc rule is not exist");
            throw new HttpException(400, 120019);
        }
        // Validation order: existence, then a legal status value, then a real change, each with
        // its own error code.
        checkStatus(status);
        checkGCRuleStatus(gcRule, status);
        gcRule.setUpdatedTime(new Date().getTime());
        gcRule.setStatus(status);
        // Both branches end with the DAO and the cache holding the updated rule. The start branch
        // also writes the cache before saving, so the cache already shows the new status if save
        // throws.
        if (StatusEnum.STOPPED.toString().equals(status.toLowerCase())) {
            gcRuleDAO.save(gcRule);
            if(gcRuleIgniteCache == null){
                gcRuleIgniteCache = EsSaveCacheEnum.GC_RULE_CACHE.getIgniteCache();
            }
            gcRuleIgniteCache.put(gcRuleId, gcRule);
        } else {
            if(gcRuleIgniteCache == null){
                gcRuleIgniteCache = EsSaveCacheEnum.GC_RULE_CACHE.getIgniteCache();
            }
            gcRuleIgniteCache.put(gcRuleId, gcRule);
            gcRuleDAO.save(gcRule);
            gcRuleIgniteCache.put(gcRuleId, gcRule);
        }
    }

    @Override
    public void checkName(String accountId, String name, String id)
            throws Exception {
        // The id argument is passed to the DAO unchanged; every caller in this class passes null.
        int count = gcRuleDAO.getByRuleName(accountId, id, name);
        if (count > 0) {
            log.error("#%&gcgerule_error#%&gc rule ----> name duplicate!!");
            throw new HttpException(400, 120004);
        }
    }

    @Override
    public boolean createSnapshot(String userName, String remark) throws Exception {
        String formatTime = new SimpleDateFormat(YYYYMMDDHHMMSS).format(new Date());
        // Name is "snapshot_" followed by the local time in the pattern above, so two calls within
        // the same second produce the same name.
        String snapshotName = "snapshot_" + formatTime;
        return gcRuleDAO.createSnapshot(backcupName, snapshotName, userName, remark);
    }

    @Override
    public List<EsSnapshotVO> getSnapshotList() throws Exception {
        // Raw list from the DAO; each element is converted by serialising it to JSON and parsing
        // that into EsSnapshotVO, so fields map by name. An empty list gives an empty result.
        List list = gcRuleDAO.getSnapshotList(backcupName);
        List<EsSnapshotVO> esSnapshotList = new ArrayList<>();
        list.forEach(obj -> {
            EsSnapshotVO esSnapshot = JSONObject.parseObject(JSONObject.toJSONString(obj), EsSnapshotVO.class);
            esSnapshotList.add(esSnapshot);
        });
        return esSnapshotList;
    }

    @Override
    public boolean deleteSnapshot(String snapshotName) throws Exception {
        return gcRuleDAO.deleteSnapshot(backcupName, snapshotName);
    }

    // Instances are disabled in nacos while the snapshot is restored and enabled again afterwards
    @Override
    public boolean restoreSnapshot(String snapshotName) throws Exception {

        String serviceName = nacosDiscoveryProperties.getService();

        // Fetched outside the try block, so a Nacos failure here throws before any instance is
        // disabled and the finally block never runs.
        List<Instance> allInstances = nacosServiceManager.getNamingService().getAllInstances(serviceName);

        try {
            allInstances.forEach(instance -> {
                try {
                    instance.setEnabled(false);
                    nacosServiceManager.getNamingService().registerInstance(serviceName, instance);
                } catch (NacosException e1) {
                    // A failure for one instance is logged and the loop goes on, so the restore
                    // continues even with some instances still enabled.
                    log.error("deregister from nacos error, ip: {}, exception: {}", instance.getIp(), ExceptionUtils.getStackTrace(e1));
                }
            });

            JSONObject snapshotJson = (JSONObject) gcRuleDAO.getEsSnapshot(backcupName, snapshotName);
            JSONArray indicis = snapshotJson.getJSONArray("indices");
            List<String> indexList = JSONObject.parseArray(indicis.toJSONString(), String.class);
            // The snapshot's index names are joined into one comma list, for example ["a","b"]
            // gives "a,b", which is used for both the delete and the restore.
            String indexs = String.join(",",indexList);
            boolean deleteIndex = elasticsearchService.deleteIndexByName(indexs);
            if(!deleteIndex){
                // Returning here still runs the finally block, so the instances are re-enabled
                // after a failed delete too.
                return false;
            }
            boolean restoreSnapshot = gcRuleDAO.restoreSnapshot(indexs, backcupName, snapshotName);
            if (restoreSnapshot) {
                // After a successful restore every cache in EsSaveCacheEnum is emptied, so entries
                // loaded before the restore are dropped. Caches not yet created (null) are
                // skipped.
                Arrays.stream(EsSaveCacheEnum.values()).forEach(esSaveCacheEnum -> {
                    IgniteCache igniteCache = esSaveCacheEnum.getIgniteCache();
                    if (null != igniteCache) {
                        igniteCache.clear();
                    }
                });
            } else {
                return false;
            }
        } catch (HttpException e) {
            log.error("#%&backup_error#%&备份数据恢复异常，{}", ExceptionUtils.getStackTrace(e));
            throw HttpResponseUtil.throwException(500, 100001);
        } finally {
            allInstances.forEach(instance -> {
                try {
                    instance.setEnabled(true);
                    nacosServiceManager.getNamingService().registerInstance(serviceName, instance);
                } catch (NacosException e1) {
                    log.error("register from nacos error, ip: {}, exception: {}", instance.getIp(), ExceptionUtils.getStackTrace(e1));
                }
            });
        }
        return true;
    }

    @Override
    public void maunalExeGcRule(String accountId, String gcRuleId) throws Exception {
        gcRuleSchedulerManager.manualGc(accountId,gcRuleId);
    }

    @Override
    public boolean matchCriteria(String mergeRuleId, Map<String, Object> group, GcRule rule) throws Exception {
        List<Rule> ruleList = rule.getRules();
        // True if at least one rule has the given merge rule id and all of its criteria match. An
        // empty rule list gives false.
        return ruleList.stream().anyMatch(r -> r.getMergeRuleId().equals(mergeRuleId) &&  matchCriteria(group, r));
    }

    @Override
    public Date getGcTime(Long gcTime, String gcTimeUnit) throws Exception {
        // Returns now minus gcTime units. For example, gcTime 2 with unit "week" becomes
        // DAY_OF_MONTH -14, which is 14 days before now.
        Calendar calendar = Calendar.getInstance();
        // 符合时间unit 生成 calendar格式
        if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.MONTH.name())) {
            // Math.toIntExact throws ArithmeticException when the product leaves the int range,
            // and a null gcTime fails when it is unboxed.
            calendar.add(Calendar.MONTH, Math.toIntExact(-1 * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.WEEK.name())) {
            calendar.add(Calendar.DAY_OF_MONTH, Math.toIntExact(-7 * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.DAY.name())) {
            calendar.add(Calendar.DAY_OF_MONTH, Math.toIntExact(-1 * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.HOUR.name())) {
            calendar.add(Calendar.HOUR_OF_DAY, Math.toIntExact(-1 * gcTime));
        } else if (gcTimeUnit.equalsIgnoreCase(GcTimeUnitEnum.MINUTE.name())) {
            calendar.add(Calendar.MINUTE, Math.toIntExact(-1 * gcTime));
        } else {
            calendar.add(Calendar.MONTH, Math.toIntExact(-1 * gcTime));
        }

        Date time = calendar.getTime();

        return time;
    }


    private boolean matchCriteria(Map<String, Object> group,Rule rule){
        // A criterion with a blank operator counts as met, and a rule with no criteria matches any
        // group. Operators are looked up in lower case; a key missing from operatorMaps makes get
        // return null and the call throws NullPointerException.
        return rule.getCriterias().stream().allMatch(c -> StringUtils.isBlank(c.getOperator()) || Operator.operatorMaps.get(c.getOperator().toLowerCase()).calcResult(group, c));
    }


    private void checkRuleId(String id) throws HttpException {
        // Only null or empty fails; an id made only of whitespace passes.
        if (Strings.isNullOrEmpty(id)) {
            log.info("#%&gcgerule_error#%&checkRuleId: rule id is null!");
            throw new HttpException(400, 120020);
        }
    }

    private void checkStopped(String status) throws HttpException {
        // Compared without case, and a null status fails, which gives 400/120017.
        if (!StatusEnum.STOPPED.toString().equalsIgnoreCase(status)) {
            log.error("#%&gcgerule_error#%&modifyGCRule：only deal with THE STOPED status！！");
            throw new HttpException(400, 120017);
        }
    }

    private void checkStatus(String status) throws HttpException {
        if (Strings.isNullOrEmpty(status)) {
            throw new HttpException(400, 120021);
        }
        // Unlike checkStopped, this comparison is exact, so the value must equal the enum's
        // toString output exactly.
        if (!StatusEnum.STARTED.toString().equals(status) && !StatusEnum.STOPPED.toString().equals(status)) {
            throw new HttpException(400, 120022);
        }
    }

    private void checkGCRuleStatus(GcRule gcRule, String status)
            throws HttpException {
        // Asking for the current status again is rejected, for example STARTED to STARTED gives
        // 120023 and STOPPED to STOPPED gives 120024.
        if (status.equals(gcRule.getStatus())) {
            int message = StatusEnum.STARTED.toString().equals(status) ? 120023 : 120024;
            throw new HttpException(400, message);
        }
    }

    /**
     * Builds one AssignRule with two rules for merge rule "sample_mr": the first has no criteria,
     * the second requires host "my_host" and application "app". It then prints what
     * AssignRuleMatchServiceImpl.matchAssignRules returns for the sample group.
     */
    public static void main(String[] args){
        String mergeRuleId = "sample_mr";
        Map<String, Object> group = Maps.newHashMap();
        group.put("application","my_app");
        group.put("host","my_host");
        group.put("task_name","my_task");
        group.put("check","my_check");

        List<AssignRule> ruleList = Lists.newArrayList();
        AssignRule assignRule = new AssignRule();
        List<Rule> rules = Lists.newArrayList();

        Rule rule = new Rule();
        rule.setCriterias(Lists.<Criteria>newArrayList());
        rule.setMergeRuleId("sample_mr");

        rules.add(rule);

        Rule rule1 = new Rule();

        Criteria c1 = new Criteria();
        c1.setName("host");
        c1.setOperator("=");
        c1.setValue(Lists.newArrayList("my_host"));

        Criteria c2 = new Criteria();
        c2.setName("application");
        c2.setOperator("=");
        c2.setValue(Lists.newArrayList("app"));
        rule1.setCriterias(Lists.newArrayList(c1,c2));
        rule1.setMergeRuleId(mergeRuleId);

        rules.add(rule1);
        assignRule.setRules(rules);

        ruleList.add(assignRule);

        AssignRuleMatchServiceImpl aimpl = new AssignRuleMatchServiceImpl();

        List<AssignRule> asrule = aimpl.matchAssignRules(mergeRuleId,ruleList,group);

        // The list is concatenated into a String first, so toJSONString prints that text as a
        // quoted JSON string.
        System.out.println(JSON.toJSONString("====>"+asrule));
    }
}
