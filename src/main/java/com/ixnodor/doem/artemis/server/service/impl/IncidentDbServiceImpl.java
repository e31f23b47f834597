/*
 * Reads incidents and their alerts through IncidentDAO, and reads alert source names through
 * AlertSourceDAO. Most methods hand their arguments straight to the DAO. A few reshape the result:
 * identity lookups become maps keyed by incident id, and the top-five alert source counts get
 * source names, with unnamed entries removed. The alert lookups build Elasticsearch bool queries,
 * turn them into JSON text and pass that text to IncidentDAO. The class keeps no state beyond its
 * two injected DAOs.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.po.AlertCountVO;
import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentHandlerCount;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentSumVO;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class IncidentDbServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(IncidentDbServiceImpl.class);

    @Autowired
    private IncidentDAO incidentDAO;
    @Autowired
    private AlertSourceDAO alertSourceDAO;

    public Page<Incident> listIncidentsByStatus(String accountId, List<String> alertStatuses, List<String> processStatuses,
                                                int fromIndex, int currentPage, int pageSize) throws Exception {
        return incidentDAO.selectIncidents(accountId, alertStatuses, processStatuses, fromIndex, currentPage, pageSize);
    }


    /**
     * Returns the incidents with this name identity, keyed by incident id. A null or empty DAO
     * result gives an empty map. If several incidents share an id, the last one put wins.
     */
    public Map<String, Incident> listIncidentByIdentity(String nameIdentity) {
        List<Incident> l = incidentDAO.listIncidentByIdentity(nameIdentity);
        Map<String, Incident> map = new HashMap<>();
        if (l != null && l.size() > 0) {
            for (Incident incident : l) {
                map.put(incident.getId(), incident);
            }
        }
        return map;
    }

    /**
     * Works like the single-identity form, but fetches several identities in one DAO call and
     * merges them into one map keyed by incident id.
     */
    public Map<String, Incident> listIncidentByIdentity(List<String> nameIdentitys) {
        List<Incident> l = incidentDAO.listIncidentByIdentity(nameIdentitys);
        Map<String, Incident> map = new HashMap<>();
        if (l != null && l.size() > 0) {
            for (Incident incident : l) {
                map.put(incident.getId(), incident);
            }
        }
        return map;
    }

    public Set<String> listIncidentNameIdentityByMergeRuleId(String accountId, String mergeRuleId) throws Exception {
        return incidentDAO.getIncidentIdentityByMergeRuleId(accountId, mergeRuleId);
    }

    /**
     * Passes FALSE as the DAO's second argument. getIncidentTodaySum makes the same call with
     * TRUE.
     */
    public IncidentSumVO getIncidentSum(String accountId) throws Exception {
        return incidentDAO.getIncidentSum(accountId, Boolean.FALSE);
    }

    /**
     * Fetches all matching alert sources in one DAO call using the counts' uuids. It copies a
     * source's name onto each count whose uuid equals that source's id, then drops counts whose
     * name is still null or empty. Example: counts for uuids a and b, with only source a returned,
     * leave a list holding just a's count.
     */
    public List<AlertCountVO> getIncidentOfAlertSourceTOP5(String accountId) throws Exception {
        List<AlertCountVO> alertCountVOList = incidentDAO.getIncidentOfAlertSourceTOP5(accountId);
        List<String> ids = alertCountVOList.stream().map(alertCountVO -> alertCountVO.getUuid()).collect(Collectors.toList());
        List<AlertSource> alertSourceList = alertSourceDAO.selectAlertSources(accountId, ids);
        alertCountVOList.forEach(alertCountVO -> {
            alertSourceList.forEach(alertSource -> {
                if (alertCountVO.getUuid().equals(alertSource.getId())) {
                    alertCountVO.setName(alertSource.getName());
                }
            });
        });

        // Removing through the iterator is what lets entries be dropped from the list while it is
        // walked; calling remove on the list inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<AlertCountVO> iterator = alertCountVOList.iterator();
        while (iterator.hasNext()) {
            if (Strings.isEmpty(iterator.next().getName())) {
                iterator.remove();
            }
        }
        return alertCountVOList;
    }

    public IncidentSumVO getIncidentTodaySum(String accountId) throws Exception {
        return incidentDAO.getIncidentSum(accountId, Boolean.TRUE);
    }

    public IncidentSumVO getIncidentTodaySumAndExcludeInvalid(String accountId) throws Exception {
        return incidentDAO.getIncidentTodaySumAndExcludeInvalid(accountId, true);
    }

    public void removeIncidentAssigners(String accountId, String incidentId, String assignRuleId) {
        incidentDAO.removeIncidentAssigners(accountId, incidentId, assignRuleId);
    }

    public void removeIncidentAssigners(String accountId, String incidentId) {
        incidentDAO.removeIncidentAssigners(accountId, incidentId);
    }

    /**
     * Makes two separate DAO counts. The PENDING count goes into unHandler and the PROCESSING
     * count into unResolved. No other IncidentSumVO field is set here.
     */
    public IncidentSumVO getIncidentSumAndExcludeInvalid(String accountId) throws Exception {
        int pendingCount = incidentDAO.getIncidentSumAndExcludeInvalid(accountId, "PENDING");
        int processingCount = incidentDAO.getIncidentSumAndExcludeInvalid(accountId, "PROCESSING");

        IncidentSumVO incidentSumVO = new IncidentSumVO();
        IncidentHandlerCount incidentHandlerCount = new IncidentHandlerCount();
        incidentHandlerCount.setUnHandler(pendingCount);
        incidentHandlerCount.setUnResolved(processingCount);
        incidentSumVO.setList(incidentHandlerCount);

        return incidentSumVO;
    }

    /**
     * 获取该事故下所有的告警
     */
    public List<MessageGroup> getAlertByIncidentId(String accountId, String incidentId) {
        // All three clauses are must clauses, so a relation document matches only when its
        // incidentId and accountId keyword values equal the arguments exactly and it has a
        // messageGroup field.
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery("incidentId.keyword", incidentId);
        boolQueryBuilder.must(termQueryBuilder);
        TermQueryBuilder accountTerm = QueryBuilders.termQuery("accountId.keyword", accountId);
        boolQueryBuilder.must(accountTerm);
        ExistsQueryBuilder existsQueryBuilder = QueryBuilders.existsQuery("messageGroup");
        boolQueryBuilder.must(existsQueryBuilder);

        JSONObject searchJson = new JSONObject();
        // The builder's toString gives the query as JSON text. Parsing it back into an object
        // makes it nest under "query" as an object, not as a quoted string. The size field caps
        // the returned hits at 100000.
        searchJson.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        searchJson.put("size",100000);
        List<IncidentMessageGroupRelation> l = incidentDAO.getAlertByQuery(searchJson.toString());
        List<MessageGroup> re = new ArrayList<>();
        // A null or empty DAO result gives an empty list; otherwise each relation's message group
        // is added in the order the DAO returned them.
        if (l != null && l.size() > 0) {
            for (IncidentMessageGroupRelation relation : l) {
                re.add(relation.getMessageGroup());
            }
        }
        return re;
    }

    /**
     * Matches on incident id, group identity and account id. Up to 1000 hits are requested, but
     * only the first hit's message group is returned, or null when nothing matches.
     */
    public MessageGroup getAlertById(String accountId, String incidentId, String groupIdentity) {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery("incidentId.keyword", incidentId);
        boolQueryBuilder.must(termQueryBuilder);
        TermQueryBuilder groupIdentityTermQueryBuilder = QueryBuilders.termQuery("messageGroup.groupIdentity.keyword", groupIdentity);
        boolQueryBuilder.must(groupIdentityTermQueryBuilder);
        TermQueryBuilder accountTerm = QueryBuilders.termQuery("accountId.keyword", accountId);
        boolQueryBuilder.must(accountTerm);
        JSONObject searchJson = new JSONObject();
        searchJson.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        searchJson.put("size",1000);
        List<IncidentMessageGroupRelation> l = incidentDAO.getAlertByQuery(searchJson.toString());
        if (l != null && l.size() > 0) {
            return l.get(0).getMessageGroup();
        }
        return null;
    }

    /**
     * Matches child documents whose parent, of type incidentId, has id.keyword equal to the
     * argument; no account filter is applied. It buckets them by messageGroup.level.keyword and
     * counts distinct id.keyword values in each bucket. Size 0 returns aggregations only, no hits.
     * Elasticsearch's terms aggregation returns at most 10 buckets when no size is given.
     */
    public List<AlertLevelAndCount> getAlertCountByLevel(String incidentId) {
        // incidentId is written as an escaped JSON string literal
        String query = "{\"query\":{\"bool\":{\"must\":[{\"has_parent\":{\"parent_type\":\"incidentId\",\"query\":{\"bool\":{\"must\":[{\"term\":{\"id.keyword\":" + JSON.toJSONString(incidentId) + "}}]}}}}]}},\"aggs\":{\"bizCount\":{\"terms\":{\"field\":\"messageGroup.level.keyword\"},\"aggs\":{\"count\":{\"cardinality\":{\"field\":\"id.keyword\"}}}}},\"size\":0}";
        return incidentDAO.getAlertCount(query);
    }

    /**
     * Passes true as the DAO's second argument; the result comes back unchanged.
     */
    public List<IncidentHandlerCount> getIncidentOfAlertSourceTOP5AndExcludeInvalid(String accountId) throws Exception {
        return incidentDAO.getAllValidIncidentLis(accountId, true);
    }

    /**
     * Forwards to the DAO; pageSize is handed through as given.
     */
    public List<Incident> getIncidentList(String accountId, List<String> incidentIdList, int pageSize) {
        return incidentDAO.getIncidentListByIds(accountId, incidentIdList, pageSize);
    }
}
