/*
 * Turns analysis models, which are graphs of nodes carrying rule criteria, into Elasticsearch join
 * queries and summarizes the incidents they match. Rule criteria become bool queries on child
 * message-group documents (getRuleFilter, then getSearchJson), tied to parent incident documents
 * through has_child on "groupIdentity" or has_parent on "incidentId". The JSON is handed to DAO
 * methods as strings. Matching incidents are converted to view objects and paged in memory.
 * Dashboard nodes are summarized into highest level, counts, per-minute log histograms and mean
 * handling times. getAnalysisResult walks the model's edges, querying each neighbour for
 * unresolved incidents, to name affected and root nodes.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.AlertLevelAnalysisEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentLogDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentMessageGroupRelationDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AnalysisModel;
import com.ixnodor.doem.artemis.server.po.AnalysisModelCriteria;
import com.ixnodor.doem.artemis.server.po.AnalysisNode;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.DomcAnalysisModel;
import com.ixnodor.doem.artemis.server.po.DomcAnalysisNode;
import com.ixnodor.doem.artemis.server.po.DomcIncidentVo;
import com.ixnodor.doem.artemis.server.po.Edge;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.IncidentProperties;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AnalysisSearchService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.util.Md5Util;
import com.ixnodor.doem.artemis.server.vo.AnalysisResult;
import com.ixnodor.doem.artemis.server.vo.DomcIncidentCountVO;
import com.ixnodor.doem.artemis.server.vo.IncidentInAnalysisModelVO;
import com.ixnodor.doem.artemis.server.vo.IncidentNameVO;
import com.ixnodor.doem.artemis.server.vo.IncidentVO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.join.query.HasChildQueryBuilder;
import org.elasticsearch.join.query.HasParentQueryBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable instance state beyond the collaborators set in the constructor, so each public
 * method builds its queries and intermediate maps locally per call.
 */
@Service
public class AnalysisSearchServiceImpl implements AnalysisSearchService {

    private static final Logger log = LoggerFactory.getLogger(AnalysisSearchServiceImpl.class);
    private AlertSourceDAO alertSourceDAO;
    private IncidentMessageGroupRelationDAO incidentMessageGroupRelationDAO;
    private EsSaveCacheService esSaveCacheService;


    private IncidentDAO incidentDAO;
    private IncidentLogDAO incidentLogDAO;

    /**
     * The position in this list is the level rank used everywhere here. A later index counts as a
     * higher level, and the code takes the maximum index as "highestLevel". indexOf yields -1 for
     * a value not in the list.
     */
    private static List<String> levelList = AlertLevelAnalysisEnum.levelList;
    private AlertSourceCaffeineCache alertSourceCaffeineCache;

    /**
     * Constructor injection: every collaborator is assigned exactly once here, and no setter
     * changes them afterwards.
     */
    @Autowired
    public AnalysisSearchServiceImpl(AlertSourceDAO alertSourceDAO, IncidentDAO incidentDAO, IncidentLogDAO incidentLogDAO, IncidentMessageGroupRelationDAO incidentMessageGroupRelationDAO,
                                     EsSaveCacheService esSaveCacheService, AlertSourceCaffeineCache alertSourceCaffeineCache) {
        this.alertSourceDAO = alertSourceDAO;
        this.incidentDAO = incidentDAO;
        this.incidentLogDAO= incidentLogDAO;
        this.incidentMessageGroupRelationDAO = incidentMessageGroupRelationDAO;
        this.esSaveCacheService = esSaveCacheService;
        this.alertSourceCaffeineCache = alertSourceCaffeineCache;
    }

    /**
     * Parses a stored node query, wraps it with the account and UNRESOLVED post_filter, and asks
     * for only the "level" source field of up to 1000 parent hits. The DAO turns those hits into
     * the returned properties. queryStr is expected to be a JSON object string.
     */
    @Override
    public IncidentProperties getIncidentPropertiesByNodeSql(String accountId, String queryStr) {
        JSONObject searchJson = getUnresolvedIncidentQuery(JSON.parseObject(queryStr), accountId);
        JSONArray jsonArray = new JSONArray();
        jsonArray.add("level");
        searchJson.put("_source", jsonArray);
        searchJson.put("size", 1000);
        IncidentProperties incidentProperties = incidentDAO.getIncidentPropertiesByAnalysisNode(searchJson.toString());
        return incidentProperties;
    }


    /**
     * Finds the parent incidents matched by one node (nodeId given) or by all nodes OR-ed together
     * (nodeId blank). They are returned sorted newest-updated first, one page at a time.
     * getAffectNodeNameSet and getRootNodeNameSet call this with page 1 of size 10 only to read
     * the total count. Any exception is logged and the page is returned without a list being set
     * by this method.
     */
    @Override
    public Page<IncidentInAnalysisModelVO> searchIncidentByModel(String accountId, AnalysisModel analysisModel, String nodeId, int pageSize, int currentPage) {

        Page<IncidentInAnalysisModelVO> pageVo = new Page<IncidentInAnalysisModelVO>(currentPage,pageSize);
        try{
            List<AnalysisNode> nodeList = analysisModel.getRules();
            JSONObject jsonQuery =null;

            //查询当前节点
            if (!StringUtils.isBlank(nodeId)){
                for (AnalysisNode node: nodeList) {
                    // Takes the first node whose id matches and whose queryJson is non-empty. A
                    // matching node with an empty queryJson is passed over, so jsonQuery can stay
                    // null and an empty page comes back.
                    if (node.getId().equals(nodeId) && StringUtils.isNotEmpty(node.getQueryJson())){
                        jsonQuery = JSON.parseObject(node.getQueryJson());
                        break;
                    }
                }
            }else {
                // A blank nodeId merges every node's stored query into one should list. So an
                // incident counts if any node's rules match one of its groups.
                jsonQuery = getAnalysisNodeQuery(nodeList);
            }
            // With no usable query there is nothing to run, so the page reports an empty list with
            // a total of 0 instead of querying everything.
            if (jsonQuery == null || jsonQuery.isEmpty()){
                pageVo.setList(null,0);
                return pageVo;
            }

            //wrap query for child
            JSONObject innerJsonObject = new JSONObject();
            // has_child on "groupIdentity" makes the outer query return parent incidents that have
            // at least one child group document matching the node query. The children themselves
            // are not returned.
            innerJsonObject.put("type", "groupIdentity");
            innerJsonObject.put("query", jsonQuery);
            JSONObject hasChildObject= new JSONObject();
            hasChildObject.put("has_child",innerJsonObject);
            //wrap query and sort for parent
            JSONObject searchJson = new JSONObject();
            searchJson.put("query", hasChildObject);
            // The sort builder prints JSON; parsing it back into a fastjson object lets it nest
            // under "sort" as an object rather than as a quoted string.
            String sort = SortBuilders.fieldSort("updatedTime").order(SortOrder.DESC).toString();

            searchJson.put("sort", JSON.parseObject(sort));
            // currentPage is 1-based. For example, page 3 with a size of 10 gives from = 20, and
            // page 1 gives 0.
            searchJson.put("from", (currentPage -1) * pageSize);
            searchJson.put("size", pageSize);
            BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
            TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery("mergeRule.accountId.keyword", accountId);
            boolQueryBuilder.must(termQueryBuilder);
            TermQueryBuilder unresolvedTermQueryBuilder = QueryBuilders.termQuery("status.keyword", "UNRESOLVED");
            boolQueryBuilder.must(unresolvedTermQueryBuilder);
            // A post_filter is applied to hits after the main query. Here it restricts the parents
            // to this account and to UNRESOLVED status.
            searchJson.put("post_filter",JSON.parseObject(boolQueryBuilder.toString()));
            log.info(searchJson.toString());

            JSONObject jsonObject = incidentDAO.getJsonObjectByAnalysis(searchJson.toString());


            JSONArray resultArray = new JSONArray();
            // The DAO response is expected to carry a "hits" array and a "total". Without "hits"
            // the list stays empty, but the total is still read below.
            if (jsonObject.containsKey("hits")) {
                resultArray = jsonObject.getJSONArray("hits");
            }

            List<IncidentInAnalysisModelVO> incidentVOList = Lists.newArrayList();

            if(!resultArray.isEmpty()){
                for (int i = 0; i < resultArray.size(); i++) {
                    JSONObject tmp = (JSONObject) resultArray.get(i);
                    // Each hit's _source is deserialized into an Incident. If convert throws for
                    // one hit, the outer catch abandons the whole page.
                    Incident incident = JSONObject.parseObject(tmp.getString("_source"), Incident.class);
                    IncidentInAnalysisModelVO incidentInAnalysisModelVO = convert(incident);
                    if (incidentInAnalysisModelVO != null) {
                        incidentVOList.add(incidentInAnalysisModelVO);
                    }
                }
                // Re-sorts in memory by updatedTime descending, the same order the query
                // requested. Order therefore does not depend on how the DAO returned the hits.
                sortByUpdatedTime(incidentVOList);
            }
            // The total comes from the DAO response, not from the list size. fastjson's
            // getIntValue gives 0 when "total" is absent.
            pageVo.setList(incidentVOList, jsonObject.getIntValue("total"));
        }catch (Exception e){
            log.error("searchIncidentByModel error !!!",e);
        }

        return pageVo;
    }

    /**
     * Counts unresolved alerts under any node of the model, using the same merged query and
     * unresolved filter as searchIncidentByModel. Returns 0 when no node has a stored query.
     */
    @Override
    public Long countUnresolvedAlertsByAnalysisModel(String accountId, AnalysisModel analysisModel) {
        JSONObject jsonQuery = getAnalysisNodeQuery(analysisModel.getRules());
        log.info("countUnresolvedAlertsByAnalysisModel:"+jsonQuery);
        if (jsonQuery == null || jsonQuery.isEmpty()){
            return 0L;
        }

        JSONObject searchJson = getUnresolvedIncidentQuery(jsonQuery, accountId);
        searchJson.put("_source", "");
        searchJson.put("size", 1000);
        return incidentDAO.getUnresolvedAlertCount(searchJson.toString());

    }


    /**
     * OR-combines the stored node queries. The first non-empty one is kept, and every later node's
     * top-level bool.should clauses are appended to it. Example: node A has should [a1] and node B
     * has should [b1, b2], giving should [a1, b1, b2]. Each stored query must have a bool.should
     * array, which is the shape the public getSearchJson writes. Returns null when no node has a
     * query.
     */
    private JSONObject getAnalysisNodeQuery(List<AnalysisNode> nodeList) {
        JSONObject jsonQuery=null;
        for (AnalysisNode node : nodeList) {
            String searchJson = node.getQueryJson();
            if (StringUtils.isNotEmpty(searchJson)) {
                JSONObject nodeSearchJson = JSON.parseObject(searchJson);
                if (nodeSearchJson == null || nodeSearchJson.isEmpty()) {
                    continue;
                }
                if (jsonQuery == null) {
                    jsonQuery = nodeSearchJson;
                } else {
                    // Appends in place to the object parsed from the first node's string. Only the
                    // parsed copy changes; the stored queryJson strings are left as they are.
                    jsonQuery.getJSONObject("bool").getJSONArray("should").addAll(nodeSearchJson.getJSONObject("bool").getJSONArray("should"));
                }
            }
        }
        return jsonQuery;
    }

    /**
     * Wraps a child query in has_child on groupIdentity and adds a post_filter on the account and
     * UNRESOLVED status.
     */
    private JSONObject getUnresolvedIncidentQuery(JSONObject jsonQuery, String accountId){

        //wrap query for child
        JSONObject innerJsonObject = new JSONObject();
        innerJsonObject.put("type", "groupIdentity");
        innerJsonObject.put("query", jsonQuery);
        JSONObject hasChildObject = new JSONObject();
        hasChildObject.put("has_child", innerJsonObject);
        //wrap query for parent
        JSONObject searchJson = new JSONObject();
        searchJson.put("query", hasChildObject);

        TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery("status.keyword", "UNRESOLVED");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        boolQueryBuilder.must(QueryBuilders.termQuery("mergeRule.accountId.keyword", accountId));
        boolQueryBuilder.must(termQueryBuilder);
        searchJson.put("post_filter", JSON.parseObject(boolQueryBuilder.toString()));
        return  searchJson;
    }

    /**
     * Computes one count and level summary per node that has rules. Nodes with empty rules are
     * skipped, so the result can be shorter than the node list. Per node, the steps are: query
     * child ids, keep cached incidents that are PENDING or PROCESSING, count them, then find the
     * highest level among those that still have a child group document.
     */
    @Override
    public List<DomcIncidentCountVO> getIncidentPropertiesByNode(String accountId, DomcAnalysisModel analysisModel) throws IOException {

        List<AnalysisNode> nodeList = analysisModel.getNodes();
        List<DomcIncidentCountVO> result = new ArrayList<>();

        for(AnalysisNode analysisNode:nodeList){
            // Also covers a null rule list. The private getSearchJson calls isEmpty on it directly
            // and returns null for an empty one, and the must call below needs a non-null builder.
            if (CollectionUtils.isEmpty(analysisNode.getRule())) {
                continue;
            }
            BoolQueryBuilder boolQueryBuilder = getSearchJson(analysisNode, null,null,null);
            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(".keyword"), accountId);
            boolQueryBuilder.must(termQueryBuilder);
            JSONObject queryJsonObject = new JSONObject();
            queryJsonObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
            // Only the incidentId field of each matching child document is fetched, up to 100000
            // hits.
            queryJsonObject.put("_source", "incidentId");
            queryJsonObject.put("size", 100000);
            Set<JSONObject> incidentIdJsonObject = incidentDAO.selectOneFieldByQuery(JSON.toJSONString(queryJsonObject));
            List<String> incidentIds = incidentIdJsonObject.stream().map(s -> s.getString("incidentId")).collect(Collectors.toList());
            // Cache keys combine account and incident id as "accountId@incidentId"; for example,
            // account a1 and incident i9 give "a1@i9".
            List<String> keyList = incidentIds.stream().map(s -> accountId + "@" + s).collect(Collectors.toList());
            Map<String, Incident> allIncidents = esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_CACHE, Sets.newHashSet(keyList));
            // Ids missing from the cache drop out here, as do incidents whose process status is
            // neither PENDING nor PROCESSING. The ids kept are the incidents' own getId values.
            incidentIds = allIncidents.values().stream().filter(s -> Lists.newArrayList(IncidentProcessStatusEnum.PENDING.name(), IncidentProcessStatusEnum.PROCESSING.name()).contains(s.getProcessStatus().name()))
            .map(s -> s.getId()).collect(Collectors.toList());


            //calculate node level
            IncidentProperties incidentProperties = new IncidentProperties();
            // The count is fixed before the level query, so it includes the kept incidents whether
            // or not they match that query.
            incidentProperties.setCount(incidentIds.size());
            BoolQueryBuilder boolLevelQueryBuilder = new BoolQueryBuilder();
            // The terms clause on the parent id together with has_child match_all keeps only the
            // kept incidents that still have at least one group document. An empty id list matches
            // no parents, so the level falls back to OK below.
            TermsQueryBuilder topLevelTermsQueryBuilder = new TermsQueryBuilder("id".concat(".keyword"), incidentIds);
            HasChildQueryBuilder hasChildQueryBuilder = new HasChildQueryBuilder("groupIdentity", new MatchAllQueryBuilder(), ScoreMode.None);
            boolLevelQueryBuilder.must(topLevelTermsQueryBuilder).must(hasChildQueryBuilder);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("query", JSON.parseObject(boolLevelQueryBuilder.toString()));
            jsonObject.put("_source", IncidentColumn.level.name());
            jsonObject.put("size", 100000);
            log.info("selectIncidentTopLevelByQuery sql :"+jsonObject.toJSONString());
            Set<JSONObject> levelJsonObject = incidentDAO.selectOneFieldByQuery(jsonObject.toJSONString());
            if (CollectionUtils.isEmpty(levelJsonObject)){
                incidentProperties.setLevel(AlertLevelAnalysisEnum.OK.name());
            }else {
                Set<Object> levels = levelJsonObject.stream().map(s->s.get(IncidentColumn.level.name())).collect(Collectors.toSet());
                // Each distinct level value is mapped to its levelList index and the largest wins.
                // For example, values at indexes 1 and 3 give the level at index 3.
                int levelIndex = levels.stream().map(s->levelList.indexOf(s)).max(Integer::compareTo).get();
                incidentProperties.setLevel(levelList.get(levelIndex));
            }

            DomcIncidentCountVO vo = new DomcIncidentCountVO();
            vo.setId(analysisNode.getId());
            vo.setIncidentProperties(incidentProperties);
            result.add(vo);
        }

        return result;
    }


    /**
     * Lists the incidents of one dashboard node. Child groups at OK level are excluded. Ids are
     * collected either from one tag-value group (dashboard type 3) or from all matches. The
     * incidents are loaded, and OK-level ones are dropped. The list is trimmed to currentPage ×
     * pageSize entries and then sorted newest-updated first. Exceptions are printed and the page
     * is returned as built so far.
     */
    @Override
    public Page<IncidentInAnalysisModelVO> searchIncidentByNode(String accountId, DomcAnalysisNode analysisNode, int pageSize, int currentPage) {

        Page<IncidentInAnalysisModelVO> pageVo = new Page<IncidentInAnalysisModelVO>(currentPage,pageSize);
        try{
            List<IncidentInAnalysisModelVO> incidentVOList = Lists.newArrayList();
            // The trim length covers all pages up to the current one. For example, page 2 of size
            // 10 allows up to 20 entries.
            int size = currentPage * pageSize;
            List<String> groupTags = Lists.newArrayList();
            JSONObject jsonObject = new JSONObject();


            //查询当前节点
            BoolQueryBuilder boolQueryBuilder = getSearchJson(analysisNode, groupTags, null,null);
            if (boolQueryBuilder == null) {
                pageVo.setList(null, 0);
                return pageVo;
            }

            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(".keyword"), accountId);
            boolQueryBuilder.must(termQueryBuilder);
            // Child groups whose level is OK are excluded from the id search.
            TermQueryBuilder levelQueryBuilder = new TermQueryBuilder("messageGroup.level".concat(".keyword"), AlertLevel.OK.name());
            boolQueryBuilder.mustNot(levelQueryBuilder);
            jsonObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
            log.info("searchIncidentByModel sql:"+jsonObject.toJSONString());
            Set<JSONObject> idJsonObject = Sets.newHashSet();
            Set<String> idSet = Sets.newHashSet();
            // For dashboard type 3 with EXISTS tags, relations are grouped by their tag values.
            // Only the group whose key equals the node's rule name is used. For example, tags
            // [host, app] and group {host: h1, app: a1} give the key "host:h1,app:a1". A missing
            // tag value becomes "null" through string concatenation.
            if (Integer.valueOf(3).equals(analysisNode.getDashboardType()) && CollectionUtils.isNotEmpty(groupTags)) {
                List<IncidentMessageGroupRelation> incidentMessageGroupRelations = incidentMessageGroupRelationDAO.getIncidentMessageGroupRelations(JSON.toJSONString(jsonObject));

                Map<String,Set<String>> map = Maps.newHashMap();
                for (IncidentMessageGroupRelation incidentMessageGroupRelation : incidentMessageGroupRelations) {
                    Map<String, Object> object = incidentMessageGroupRelation.getMessageGroup().getGroup();
                    List<String> keys = Lists.newArrayList();
                    for (String groupTag : groupTags) {
                        String value = object.get(groupTag)+"";
                        keys.add(groupTag +":"+value);
                    }
                    String key = String.join(",",keys);
                    if (map.keySet().contains(key)) {
                        map.get(key).add(incidentMessageGroupRelation.getIncidentId());
                    }else {
                        map.put(key,Sets.newHashSet(incidentMessageGroupRelation.getIncidentId()));
                    }
                }
                // Yields null when no group key equals the node's rule name.
                idSet = map.get(analysisNode.getRulename());

            } else {
                // Without grouping, up to 100000 child hits are read and their incidentId values
                // collected into a set, so duplicates collapse.
                jsonObject.put("size", 100000);
                idJsonObject = incidentDAO.selectOneFieldByQuery(jsonObject.toJSONString());
                idSet = idJsonObject.stream().map(s -> s.getString("incidentId")).collect(Collectors.toSet());
            }

            List<Incident> incidentList = Lists.newArrayList();
            // Dashboard type 2 loads incidents through selectUninvalidIncidents. Every other type,
            // including a null type, goes through selectUnreslovedAndUninvalidIncidents.
            if(analysisNode.getDashboardType() != null&&analysisNode.getDashboardType()==2){
                incidentList =  incidentDAO.selectUninvalidIncidents(accountId, idSet);
            }else {
                incidentList =  incidentDAO.selectUnreslovedAndUninvalidIncidents(accountId, idSet);
            }
            if (CollectionUtils.isNotEmpty(incidentList)) {
                for (Incident incident : incidentList) {
                    // OK-level incidents are excluded from the page. Their ids are also taken out
                    // of idSet.
                    if (AlertLevel.OK.name().equalsIgnoreCase(incident.getLevel().name())) {
                        idSet.remove(incident.getId());
                        continue;
                    }
                    IncidentInAnalysisModelVO incidentInAnalysisModelVO = convert(incident);
                    if (incidentInAnalysisModelVO != null) {
                        incidentVOList.add(incidentInAnalysisModelVO);
                    }
                }



                // The total is the number of converted incidents before trimming. So it can exceed
                // the number of entries returned.
                long totalSize = incidentVOList.size();
                size = incidentVOList.size() > size ? size : incidentVOList.size();

                // The trim happens before the sort, so which incidents survive depends on the
                // order the DAO returned them. subList returns a view, and sorting it reorders
                // only that leading part.
                incidentVOList = incidentVOList.subList(0, size);
                sortByUpdatedTime(incidentVOList);

                // When the DAO returns no incidents, setList is never called and the page keeps
                // whatever state its constructor gave it.
                pageVo.setList(incidentVOList, totalSize);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return pageVo;
    }

    /**
     * Builds one summary object per node, or per tag-value group when a node has EXISTS criteria.
     * Incident logs for charts and mttr nodes are gathered into one list shared by all nodes.
     * Entries are filtered by each node's level setting. For model type 3 they are sorted, then
     * capped, and only the kept entries get their chart or timing values in getNodeResult.
     */
    @Override
    public List<JSONObject> searchGlobalManagementByNode(String accountId, DomcAnalysisModel analysisModel)throws Exception{
        log.debug("analysisModel:{}, accountId:{}",JSON.toJSONString(analysisModel),accountId);
        List<AnalysisNode> nodes = analysisModel.getNodes();
        List<JSONObject> jsonObjects = Lists.newArrayList();
        // These identity maps link each result object back to its incidents and node. Identity
        // keys are needed because fastjson JSONObject equality compares contents, so two groups
        // with equal fields would collide in an ordinary HashMap.
        Map<JSONObject, AnalysisNode> analysisNodeMap = Maps.newIdentityHashMap();
        Map<JSONObject, List<DomcIncidentVo>> incidentsInNode = Maps.newIdentityHashMap();
        // Collects logs from every node into one list. getNodeResult later filters it by each
        // node's incident ids.
        List<IncidentLog> incidentLogList = Lists.newArrayList();
        long currentTimestamp = System.currentTimeMillis();
        // The chart window is the last hour, [now − 3,600,000 ms, now), and this single timestamp
        // is shared by all nodes.
        long oneHourAgeTimestamp = currentTimestamp - 60 * 60 * 1000;

        for (AnalysisNode analysisNode : nodes) {
            if (CollectionUtils.isEmpty(analysisNode.getRule())) {
                log.debug("analysisNode rule");
                continue;
            }

            List<String> groupTags = Lists.newArrayList();

            // Never null here, because nodes with empty rules were skipped above.
            BoolQueryBuilder boolChildQueryBuilder = getSearchJson(analysisNode, groupTags,null,null);

            log.debug("boolChildQueryBuilder1:{}", JSON.toJSONString(boolChildQueryBuilder));
            TermQueryBuilder termAccountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(".keyword"), accountId);
            boolChildQueryBuilder.must(termAccountIdQueryBuilder);
            log.debug("boolChildQueryBuilder2:{}", JSON.toJSONString(boolChildQueryBuilder));
            TermQueryBuilder levelQueryBuilder = new TermQueryBuilder("messageGroup.level".concat(".keyword"), AlertLevel.OK.name());
            boolChildQueryBuilder.mustNot(levelQueryBuilder);
            log.debug("boolChildQueryBuilder3:{}", JSON.toJSONString(boolChildQueryBuilder));
            JSONObject queryJsonObject = new JSONObject();
            queryJsonObject.put("query", JSON.parseObject(boolChildQueryBuilder.toString()));
            List<IncidentMessageGroupRelation> incidentMessageGroupRelations = incidentMessageGroupRelationDAO.getIncidentMessageGroupRelations(JSON.toJSONString(queryJsonObject));
            log.debug("incidentMessageGroupRelations:{}", incidentMessageGroupRelations.size());
            List<String> incidentIds = incidentMessageGroupRelations.stream().map(IncidentMessageGroupRelation::getIncidentId).collect(Collectors.toList());
            log.debug("incidentIds:{}", incidentIds.size());
            //query incidents
            List<DomcIncidentVo> incidentList = Lists.newArrayList();
            long beforeIncidentCacheTimestamp =System.currentTimeMillis();
            List<DomcIncidentVo> domcIncidentVo = incidentDAO.getDomcIncidentVo(accountId,Sets.newHashSet(incidentIds));
            log.debug("domcIncidentVo:{}",JSON.toJSONString(domcIncidentVo));
            if (CollectionUtils.isNotEmpty(domcIncidentVo)){
                incidentList = domcIncidentVo;
            }
            long afterIncidentCacheTimestamp =System.currentTimeMillis();
            log.info("search domc incident:"+(afterIncidentCacheTimestamp-beforeIncidentCacheTimestamp));

            //filter invalid incidents
            List<DomcIncidentVo> validIncidentList = incidentList.stream().filter(s -> !IncidentStatusEnum.INVALID.name().equalsIgnoreCase(s.getStatus())).collect(Collectors.toList());
            List<String> finalIncidentIds = validIncidentList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            log.debug("validIncidentList:{}", validIncidentList.size());
            // Relations are narrowed to valid incidents, so the tag grouping below never forms a
            // group from INVALID incidents alone.
            incidentMessageGroupRelations = incidentMessageGroupRelations.stream().filter(incidentMessageGroupRelation -> finalIncidentIds.contains(incidentMessageGroupRelation.getIncidentId())).collect(Collectors.toList());

            long beforeIncidentLogTimestamp =System.currentTimeMillis();
            // charts nodes fetch logs of incidents opened within the last hour. mttr nodes fetch
            // handled-incident logs from the last 24 hours (86,400,000 ms). Other node types fetch
            // no logs.
            if ("charts".equalsIgnoreCase(analysisNode.getNodeType())) {
                incidentLogList.addAll(incidentLogDAO.getOpenedIncidentLogsByIncidentIds(finalIncidentIds, oneHourAgeTimestamp, currentTimestamp));
            } else if ("mttr".equalsIgnoreCase(analysisNode.getNodeType())) {
                long now = currentTimestamp;
                long then = now - 1000 * 60 * 60 * 24L; // one day before now
                incidentLogList.addAll(incidentLogDAO.getHandledIncidentLogsByIncidentIds(finalIncidentIds, then, now));

            }
            long afterIncidentLogTimestamp =System.currentTimeMillis();
            log.info("search domc incident log:"+(afterIncidentLogTimestamp-beforeIncidentLogTimestamp));

            // The node's level field is a comma-separated list of allowed highestLevel values; for
            // example, "A,B" keeps results whose highestLevel is A or B. An empty field disables
            // this filter.
            String[] split = !StringUtils.isEmpty(analysisNode.getLevel()) ? analysisNode.getLevel().split(",") : null;
            Map<String, Set<IncidentMessageGroupRelation>> map = Maps.newHashMap();

            long beforeHandleNodeName =System.currentTimeMillis();
            // With EXISTS tags, one result object is produced per distinct tag-value combination.
            // Its nodeName is the combination key, for example "host:h1,app:a1".
            if (CollectionUtils.isNotEmpty(groupTags)) {
                //group relations by their tag values
                for (IncidentMessageGroupRelation incidentMessageGroupRelation : incidentMessageGroupRelations) {
                    Map<String, Object> object = incidentMessageGroupRelation.getMessageGroup().getGroup();
                    List<String> keys = Lists.newArrayList();
                    for (String groupTag : groupTags) {
                        String value = object.get(groupTag)+"";
                        keys.add(groupTag +":"+value);
                    }
                    String key = String.join(",",keys);
                    if (map.keySet().contains(key)) {
                        map.get(key).add(incidentMessageGroupRelation);
                    }else {
                        map.put(key,Sets.newHashSet(incidentMessageGroupRelation));
                    }
                }

                for (String key : map.keySet()) {
                    Set<String> incidentIdSet = map.get(key).stream().map(IncidentMessageGroupRelation::getIncidentId).collect(Collectors.toSet());

                    List<DomcIncidentVo> groupIncidents = validIncidentList.stream().filter(incident -> incidentIdSet.contains(incident.getId())).collect(Collectors.toList());
                    log.debug("groupIncidents:{}", groupIncidents.size());
                    // getNodeProperties fills nodeName and id from the node, and both are
                    // overwritten just below for the group.
                    JSONObject jsonObject = getNodeProperties(groupIncidents, analysisNode);
                    jsonObject.put("nodeName",key);
                    // When the node has no id, each group gets an id from the MD5 of its key, so
                    // different groups get different ids. When the node has an id, every group of
                    // that node shares it.
                    String nodeId = StringUtils.isEmpty(analysisNode.getId()) ? Md5Util.encoding(key) : analysisNode.getId();
                    jsonObject.put("id", nodeId);
                    // Both lookup maps are filled before the level filter. Kept entries are later
                    // looked up by their result object in the final loop.
                    incidentsInNode.put(jsonObject, groupIncidents);
                    analysisNodeMap.put(jsonObject, analysisNode);
                    if (split != null && !Lists.newArrayList(split).contains(jsonObject.getString("highestLevel"))) {
                        continue;
                    }
                    jsonObjects.add(jsonObject);
                }
            } else {
                log.debug("valid incident list:{}",validIncidentList.size());
                // Without EXISTS tags the node yields exactly one result object over all of its
                // valid incidents, kept only if its highestLevel passes the level filter.
                JSONObject jsonObject = getNodeProperties(validIncidentList, analysisNode);

                incidentsInNode.put(jsonObject, validIncidentList);
                analysisNodeMap.put(jsonObject, analysisNode);

                if (split == null || Lists.newArrayList(split).contains(jsonObject.getString("highestLevel"))){
                    jsonObjects.add(jsonObject);
                }
            }
            long afterHandleNodeName =System.currentTimeMillis();
            log.info("handle node name:"+(afterHandleNodeName-beforeHandleNodeName));

        }

        // For model type 3, entries whose highestLevel is OK are removed. The rest are ordered by
        // level index descending, so index 3 comes before index 1. Ties are ordered by nodeName if
        // the model's first node is a charts node. Otherwise ties go by totalCount descending,
        // then nodeName ascending.
        if (analysisModel.getType().intValue() == 3) {
            jsonObjects = jsonObjects.stream().filter(s -> !SeverityLevelEnum.OK.name().equalsIgnoreCase(s.getString("highestLevel"))).sorted((o1, o2) -> {
                int o1num = levelList.indexOf(o1.getString("highestLevel"));
                int o2num = levelList.indexOf(o2.getString("highestLevel"));
                if (o2num > o1num) {
                    return 1;
                } else if (o2num < o1num) {
                    return -1;
                } else if ("charts".equalsIgnoreCase(analysisModel.getNodes().get(0).getNodeType())){
                    // chart nodes are ordered by nodeName instead of totalCount
                    return o1.getString("nodeName").compareTo(o2.getString("nodeName"));
                }else if (o2.getInteger("totalCount") > o1.getInteger("totalCount")) {
                    return 1;
                } else if (o2.getInteger("totalCount") < o1.getInteger("totalCount")) {
                    return -1;
                } else {
                    return o1.getString("nodeName").compareTo(o2.getString("nodeName"));
                }
            }).collect(Collectors.toList());

        }

        // Caps the list at the model's size, or at 500 when no size is set. For example, 800
        // entries with no size keep 500, and a size of 20 with 5 entries keeps 5. Capping before
        // getNodeResult limits the per-node work to the entries returned.
        if (analysisModel.getSize() != null) {
            int size = analysisModel.getSize() > jsonObjects.size() ? jsonObjects.size() : analysisModel.getSize();
            jsonObjects = jsonObjects.subList(0, size);
        } else {
            int size = jsonObjects.size() > 500 ? 500 : jsonObjects.size();
            jsonObjects = jsonObjects.subList(0, size);
        }

        long beforeCalculateNodeValue =System.currentTimeMillis();
        // The identity lookups still work because filtering, sorting and subList keep the same
        // object references that were stored as keys.
        for (JSONObject jsonObject : jsonObjects) {
            List<DomcIncidentVo> incidentList = incidentsInNode.get(jsonObject);
            AnalysisNode analysisNode = analysisNodeMap.get(jsonObject);
            getNodeResult(jsonObject, incidentList, incidentLogList, accountId, analysisNode, oneHourAgeTimestamp, currentTimestamp);
        }
        long afterCalculateNodeValue =System.currentTimeMillis();

        log.info("calculate node value:"+(afterCalculateNodeValue-beforeCalculateNodeValue));

        return jsonObjects;
    }
    /**
     * Summarizes a node's incidents into id, nodeName, highestLevel, totalCount and nodeType.
     * highestLevel is the level with the largest levelList index among the distinct incident
     * levels, after uppercasing. It stays the OK name when the list is empty. totalCount counts
     * incidents whose level is not OK, compared without case.
     */
    private JSONObject getNodeProperties(List<DomcIncidentVo> incidentList,AnalysisNode analysisNode) {
        int levelIndex=0;
        JSONObject jsonObject = new JSONObject();
        String highestLevel = IncidentStatusEnum.OK.name();
        List<DomcIncidentVo> unResolvedIncidents = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(incidentList)) {
            levelIndex = incidentList.stream().collect(Collectors.groupingBy(DomcIncidentVo::getLevel)).keySet().stream().map(s -> levelList.indexOf(s.toUpperCase())).max(Integer::compareTo).get();
            highestLevel = levelList.get(levelIndex);
            unResolvedIncidents = incidentList.stream().filter(s -> !AlertLevel.OK.name().equalsIgnoreCase(s.getLevel())).collect(Collectors.toList());
        }
        if (StringUtils.isEmpty(analysisNode.getRulename())) {
            // Writes the default name into the node itself, so later groups of the same node and
            // later callers see it too.
            analysisNode.setRulename("node:未命名");
        }

        if (StringUtils.isEmpty(analysisNode.getId())) {
            // Without a node id, the id is the MD5 of the rule name, so nodes with the same name
            // get the same id.
            jsonObject.put("id", Md5Util.encoding(analysisNode.getRulename()));
        } else {
            jsonObject.put("id", analysisNode.getId());
        }

        return jsonObject.fluentPut("nodeName", analysisNode.getRulename()).fluentPut("highestLevel", highestLevel).fluentPut("totalCount",unResolvedIncidents.size()).fluentPut("nodeType",analysisNode.getNodeType());
    }

    /**
     * Adds type-specific values to a result object. charts nodes get counts per level and a
     * 60-slot per-minute histogram of the last hour's logs. mttr nodes get mean times and the
     * longest current open duration. Other node types are left unchanged.
     */
    private void getNodeResult(JSONObject jsonObject,List<DomcIncidentVo> incidentList,List<IncidentLog> incidentLogList,String accountId, AnalysisNode analysisNode, long oneHourAgeTimestamp, long currentTimestamp) throws Exception {
            if ("charts".equalsIgnoreCase(analysisNode.getNodeType())){
                List<DomcIncidentVo> oneHourObjects = incidentList.stream().filter(s -> s.getLastOpenTimestamp() >= oneHourAgeTimestamp).filter(s -> s.getLastOpenTimestamp() < currentTimestamp).collect(Collectors.toList());
                // Counts every incident of the node by level, not only those opened in the last
                // hour. For example, levels [X, X, Y] give {X: 2, Y: 1}.
                Map<String, Long> groupByLevel = incidentList.stream().map(incident -> incident.getLevel()).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                // Buckets the last hour's logs of this node's incidents by minute of the hour in the
                // JVM's default time zone, so a log at 10:37 goes into array[37]. Because getMinutes
                // is always 0 to 59, the 60-slot array cannot overflow.
                Set<String> nodeIncidentIds = incidentList.stream().map(BaseEntity::getId).collect(Collectors.toSet());
                Map<Integer, Long> map = incidentLogList.stream().filter(incidentLog -> nodeIncidentIds.contains(incidentLog.getIncidentId()) && incidentLog.getTimestamp() >= oneHourAgeTimestamp && incidentLog.getTimestamp() < currentTimestamp).map(incidentLog -> new Date(incidentLog.getTimestamp()).getMinutes()).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

                long[] array = new long[60];
                for (Integer minute : map.keySet()) {
                    array[minute] = map.get(minute);
                }

                // currentTimestamp is read at this moment, so it can be slightly later than the
                // window end used to select the logs.
                jsonObject.fluentPut("levelCount", groupByLevel).fluentPut("incidents", array).fluentPut("currentTimestamp", System.currentTimeMillis());

            }else if ("mttr".equalsIgnoreCase(analysisNode.getNodeType())){
                List<String> incidentIds = incidentList.stream().map(BaseEntity::getId).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(incidentIds)){
                    incidentIds = new ArrayList<>();
                }
                List<String> finalIncidentIds = incidentIds;

            // Fills a missing processTime with the milliseconds since the log was created. This
            // runs over the whole shared log list, not only this node's logs, and changes those
            // entries for every later node.
            incidentLogList.stream().forEach(r -> {
                if (r.getProcessTime() == null) {
                    r.setProcessTime(System.currentTimeMillis() - r.getCreatedTime().getTime());
                }
            });
            // Averages processTime per log type over this node's logs. For example, two PROCESSING
            // logs taking 1,000 and 3,000 ms give mtta 2,000. CLOSED logs give mttr. A type with
            // no logs leaves its key out of avgTimeMap.
            Map<String, Double> map = incidentLogList.stream().filter(incidentLog -> finalIncidentIds.contains(incidentLog.getIncidentId())).collect(Collectors.groupingBy(IncidentLog::getType, Collectors.averagingLong(IncidentLog::getProcessTime)));
            Map<String, Long> avgTimeMap = Maps.newHashMap();
            if (map.get(IncidentProcessStatusEnum.PROCESSING.name()) != null) {
                // longValue truncates the averaged double; for example, 1,500.7 ms becomes 1,500.
                avgTimeMap.put("mtta", map.get(IncidentProcessStatusEnum.PROCESSING.name()).longValue());
            }
            if (map.get(IncidentProcessStatusEnum.CLOSED.name()) != null) {
                avgTimeMap.put("mttr", map.get(IncidentProcessStatusEnum.CLOSED.name()).longValue());
            }
            List<DomcIncidentVo> unResolvedIncidents = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(incidentList)) {
                unResolvedIncidents = incidentList.stream().filter(s -> !AlertLevel.OK.name().equalsIgnoreCase(s.getLevel())).collect(Collectors.toList());
            }

            long affectTime = 0l;
            if (CollectionUtils.isNotEmpty(unResolvedIncidents)) {
                // affectTime is the longest time since last open among the node's non-OK
                // incidents, in milliseconds, and 0 when there are none.
                affectTime = unResolvedIncidents.stream().mapToLong(s->System.currentTimeMillis() - s.getLastOpenTimestamp()).max().getAsLong();
            }
            jsonObject.fluentPut("avgTime", avgTimeMap).fluentPut("affectTime", affectTime);
        }

    }


    /**
     * Builds the analysis view of an incident. The display name is its tags, or a single tag
     * carrying the merge rule name when there are no tags. Alert source names are joined with "/".
     * The compressed fields of its cached alert sources are merged.
     */
    public IncidentInAnalysisModelVO convert(Incident incident) throws Exception {
        IncidentNameVO incidentNameVO;
        if (incident.getIncidentDisplayName().getTags().isEmpty()) {
            incidentNameVO = new IncidentNameVO(Lists.newArrayList(new IncidentNameTag("合并规则", incident.getMergeRuleName())));
        } else {
            incidentNameVO = new IncidentNameVO(incident.getIncidentDisplayName().getTags());
        }

        String alertSourceNames = String.join("/", alertSourceDAO.getAlertSourceNameByIds(incident.getAccountId(), incident.getAlertSources()));

        List<String> keys = Lists.newArrayList();
        List<String> alertSourceIds = incident.getAlertSources();
        for (String alertSourceId : alertSourceIds) {
            AlertSource alertSource = alertSourceCaffeineCache.get(alertSourceId);
            if (alertSource != null && CollectionUtils.isNotEmpty(alertSource.getCompressedFields())) {
                // Fields already collected from earlier sources are skipped. The check runs
                // against keys as they stood before this source, so duplicates inside one source's
                // own list are all kept.
                keys.addAll(alertSource.getCompressedFields().stream().filter(s->!keys.contains(s)).collect(Collectors.toList()));
            }
        }


        return new IncidentInAnalysisModelVO(incident.getId(),incidentNameVO, keys, incident.getStatus().name(), incident.getLevel().name(),
                alertSourceNames, incident.getUnresolvedAlertCount(), incident.getCreatedTime(), incident.getUpdatedTime());
    }

    /**
     * ANDs the criteria of one group into a bool query on child group documents. Each criterion
     * targets messageGroup.group.<name>.keyword. A mergeRuleId criterion instead becomes a term on
     * mergeRuleId.keyword with its first value, whatever its operator. A criterion with an empty
     * operator adds nothing. The result always ends with a has_parent clause.
     */
    private BoolQueryBuilder getRuleFilter(List<AnalysisModelCriteria> criterias, List<String> tags, List<String> statusList, List<String> processStatusList) {
        BoolQueryBuilder ruleFilter = new BoolQueryBuilder();
        for (AnalysisModelCriteria criteria : criterias) {

            if (criteria.getName().equalsIgnoreCase(IncidentColumn.mergeRuleId.name())) {
                TermQueryBuilder term = QueryBuilders.termQuery(criteria.getName().concat(".keyword"), criteria.getValue().get(0));
                ruleFilter.must(term);
                continue;
            }
            String operator = criteria.getOperator();
            String name = "messageGroup.group.".concat(criteria.getName()).concat(".keyword");
            List<String> value = criteria.getValue();
            if (StringUtils.isNotEmpty(operator)) {
                // A non-empty operator must be a key of Operator.operatorMaps. E, NE, and the
                // first value of each are used. IN and NIN use the whole value list.
                switch (Operator.operatorMaps.get(operator)) {
                    case E:
                        TermQueryBuilder term = QueryBuilders.termQuery(name, value.get(0));
                        ruleFilter.must(term);
                        break;
                    case IN:
                        TermsQueryBuilder terms = QueryBuilders.termsQuery(name, value);
                        ruleFilter.must(terms);
                        break;
                    case NE:
                        TermQueryBuilder term1 = QueryBuilders.termQuery(name, value.get(0));
                        ruleFilter.mustNot(term1);
                        break;
                    case NIN:
                        TermsQueryBuilder terms1 = QueryBuilders.termsQuery(name, value);
                        ruleFilter.mustNot(terms1);
                        break;
                    case LIKE:
                        for (String val : value) {
                            // Each value becomes a contains-style wildcard, and for LIKE all of
                            // them must match. For example, "db" matches "mydb01".
                            WildcardQueryBuilder term2 = QueryBuilders.wildcardQuery(name, "*" + val + "*");
                            ruleFilter.must(term2);
                        }

                        break;
                    case NLIKE:
                        for (String val : value) {
                            WildcardQueryBuilder term3 = QueryBuilders.wildcardQuery(name, "*" + val + "*");
                            ruleFilter.mustNot(term3);
                        }
                        break;
                    case EXISTS:
                        ExistsQueryBuilder existsQueryBuilder = QueryBuilders.existsQuery(name);
                        ruleFilter.must(existsQueryBuilder);
                        // The tag list is null when called from the public getSearchJson, which
                        // does no grouping, so EXISTS names are collected only when a list is
                        // supplied.
                        if (tags != null) {
                            tags.add(criteria.getName());
                        }
                    default:
                        break;
                }
            }

        }

        // The parent status restriction applies only when both lists are non-empty. With, say,
        // only a status list given, the parent clause falls back to match_all, and a child merely
        // needs to have a parent.
        if (CollectionUtils.isNotEmpty(statusList) && CollectionUtils.isNotEmpty(processStatusList)) {
            BoolQueryBuilder queryBuilder = new BoolQueryBuilder();
            TermsQueryBuilder statusTerm = QueryBuilders.termsQuery("status.keyword", statusList);
            TermsQueryBuilder processStatusTerm = QueryBuilders.termsQuery("processStatus.keyword", processStatusList);
            queryBuilder.must(statusTerm).must(processStatusTerm);
            HasParentQueryBuilder hasParentQueryBuilder = new HasParentQueryBuilder("incidentId", queryBuilder, false);
            ruleFilter.must(hasParentQueryBuilder);
        } else {
            HasParentQueryBuilder hasParentQueryBuilder = new HasParentQueryBuilder("incidentId", QueryBuilders.matchAllQuery(), false);
            ruleFilter.must(hasParentQueryBuilder);
        }

        return ruleFilter;

    }




    /**
     * Precomputes and stores each node's query string. Every inner criteria group is AND-ed by
     * getRuleFilter and the groups are OR-ed as should clauses. The stored JSON is a bool object
     * with a should array, the shape getAnalysisNodeQuery merges. Nodes with an empty rule list
     * keep their previous queryJson.
     */
    @Override
    public  void getSearchJson(AnalysisModel analysisModel)  {
        log.info("analysismodel is :" + JSON.toJSONString(analysisModel));
        for (AnalysisNode ruleNode : analysisModel.getRules()) {
            BoolQueryBuilder rulesFilter = new BoolQueryBuilder();
            if (!ruleNode.getRule().isEmpty()){
                //生成每个node的searchjson
                for (AnalysisModelCriteria rule : ruleNode.getRule()) {
                    //将二级规则中查询条件合并在一起
                    for (AnalysisModelCriteria criteriaOr : rule.getCriterias()) {
                        // Nesting is node rules, then each rule's criteria groups (OR-ed), then
                        // each group's criteria (AND-ed inside getRuleFilter).
                        rulesFilter.should(getRuleFilter(criteriaOr.getCriterias(), null, null,null));
                    }
                }

                //输出json格式
                ruleNode.setQueryJson(rulesFilter.toString());
            }
        }



    }


    /**
     * Builds the node query for the callers above. The OR-ed groups sit inside a must clause so
     * callers can add account and level clauses beside them. With no must or filter next to them,
     * at least one should clause has to match. For example, groups G1 and G2 give
     * bool{must:[bool{should:[G1, G2]}]}. Returns null for an empty rule list.
     */
    private BoolQueryBuilder getSearchJson(AnalysisNode analysisNode,List<String> groupTags,List<String> statusList,List<String> processStatusList)  {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        BoolQueryBuilder rulesFilter = new BoolQueryBuilder();
        boolQueryBuilder.must(rulesFilter);
        if (!analysisNode.getRule().isEmpty()){
            for (AnalysisModelCriteria rule : analysisNode.getRule()) {
                for (AnalysisModelCriteria criteriaOr : rule.getCriterias()) {
                    //调用getRuleFilter得到查询条件，布尔查询
                    rulesFilter.should(getRuleFilter(criteriaOr.getCriterias(), groupTags, statusList,processStatusList));
                }
            }
            return  boolQueryBuilder;
        }
        return  null;
    }

    /**
     * Names the analysis result's nodes and, per node in analysisNodeList, its affected and root
     * nodes. Without edges, each node is reported as its own root. The maps are
     * ConcurrentHashMaps, so node ids and rule names must be non-null.
     */
    @Override
    public AnalysisResult getAnalysisResult(AnalysisResult analysisResult,AnalysisModel analysisModel,List<AnalysisNode> analysisNodeList){
        //查询模型下各个节点信息
        Map<String,String> map = Maps.newConcurrentMap();
        List<AnalysisNode> rules= analysisModel.getRules();
        List<String> nodeNameList = Lists.newArrayList();
        Map<String,String> nameMap = Maps.newConcurrentMap();
        for (AnalysisNode node: rules){
            // map resolves ids of all model rules to names for the graph walk, while nameMap
            // limits which nodes get a result entry.
            map.put(node.getId(),node.getRulename());
        }
        for (AnalysisNode node: analysisNodeList){
            nameMap.put(node.getId(),node.getRulename());
        }
        analysisNodeList.forEach(s -> nodeNameList.add(s.getRulename()));
        analysisResult.setAnalysisNodeNameList(nodeNameList);
        analysisResult.setAnalsysModelName(analysisModel.getName());
        //查询模型中节点的父子关系
        List<Edge> edges= analysisModel.getEdges();
        Map<String,List<String>> fromMap = Maps.newConcurrentMap();
        Map<String,List<String>> toMap = Maps.newConcurrentMap();
        if (CollectionUtils.isNotEmpty(edges)){
            for (Edge edge: edges){
                // Builds adjacency both ways. For example, edges A→B and A→C give fromMap {A: [B,
                // C]} and toMap {B: [A], C: [A]}.
                if (CollectionUtils.isEmpty(fromMap.get(edge.getFrom()))){
                    fromMap.put(edge.getFrom(), Lists.newArrayList(edge.getTo()));
                }else {
                    List<String> value = fromMap.get(edge.getFrom());
                    value.add(edge.getTo());
                }
                if (CollectionUtils.isEmpty(toMap.get(edge.getTo()))){
                    toMap.put(edge.getTo(), Lists.newArrayList(edge.getFrom()));
                }else {
                    List<String> value = toMap.get(edge.getTo());
                    value.add(edge.getFrom());
                }
            }
            Map<String,String> affectNodeMap = Maps.newConcurrentMap();
            Map<String,String> rootNodeMap = Maps.newConcurrentMap();
            // The two name maps are shared across nodes and keyed by node name. Each call stores
            // the same map object into the result, so the result ends up holding every node's
            // entry.
            for (String nodeId: nameMap.keySet()){
                Set<String> affectNodeNameSet = Sets.newConcurrentHashSet();
                Set<String> rootNodeNameSet = Sets.newConcurrentHashSet();
                //查询当前节点受影响的节点有哪些
                analysisResult = getAffectNodes(affectNodeMap,affectNodeNameSet,fromMap,analysisResult,analysisModel,map,nodeId);
                //查询当前节点的根节点有哪些
                analysisResult = getRootNodes(rootNodeMap,rootNodeNameSet,toMap,analysisResult,analysisModel,map,nodeId);
            }
        }else {
            Map<String,String> rootNodeMap = Maps.newConcurrentMap();
            for (String nodeId: nameMap.keySet()){
                Set<String> rootNodeNameSet = Sets.newConcurrentHashSet();
                analysisResult = getRootNodes(rootNodeMap,rootNodeNameSet,toMap,analysisResult,analysisModel,map,nodeId);
            }
        }
        return analysisResult;
    }


    /**
     * Joins the affected node names with "、". A node with no affected nodes gets no entry in the
     * map.
     */
    private AnalysisResult getAffectNodes (Map<String,String> affectNodeMap, Set<String> affectNodeNameSet, Map<String,List<String>> fromMap, AnalysisResult analysisResult, AnalysisModel analysisModel, Map<String,String> map, String nodeId){
        //查询当前节点受影响的节点有哪些
        affectNodeNameSet = getAffectNodeNameSet (affectNodeNameSet,fromMap,analysisResult,analysisModel,map,nodeId);
        if (CollectionUtils.isEmpty(affectNodeNameSet)){
            return analysisResult;
        }
        String affectNodeStr = affectNodeNameSet.stream().collect(Collectors.joining("、"));
        affectNodeMap.put(map.get(nodeId),affectNodeStr);
        analysisResult.setAffectNodeNameListMap(affectNodeMap);
        return analysisResult;
    }

    /**
     * Walks downstream depth-first and adds each child that has at least one unresolved incident,
     * then continues from it. For example, with A→B→C where B and C both have incidents, A yields
     * {B, C}. If B has none, B is not added and C is not reached through B.
     */
    private Set<String> getAffectNodeNameSet (Set<String> affectNodeNameSet,Map<String,List<String>> fromMap,AnalysisResult analysisResult,AnalysisModel analysisModel, Map<String,String> map,String nodeId){
        //查询当前节点受影响的节点有哪些
        List<String> toNodeList = fromMap.get(nodeId);
        if (CollectionUtils.isNotEmpty(toNodeList)){
            for (String toNode: toNodeList){
                //查询有事件的节点
                int pageSize = 10;
                int currentPage = 1;
                // Only the total count of the first page is used, to test whether the child
                // currently has matching unresolved incidents.
                Page<IncidentInAnalysisModelVO> pageVo= searchIncidentByModel(analysisModel.getAccountId(),analysisModel,toNode,pageSize,currentPage);
                if (pageVo.getPagination().getTotalCount()>0){
                    affectNodeNameSet.add(map.get(toNode));
                    getAffectNodeNameSet(affectNodeNameSet,fromMap,analysisResult,analysisModel,map,toNode);
                }

            }
        }
        return affectNodeNameSet;
    }

    /**
     * Falls back to the node itself when the upstream walk found no root, then stores the joined
     * names under the node's name.
     */
    private AnalysisResult getRootNodes (Map<String,String> rootNodeMap,Set<String> rootNodeNameSet,Map<String,List<String>> toMap,AnalysisResult analysisResult,AnalysisModel analysisModel, Map<String,String> map,String nodeId){
        //查询当前节点的根节点有哪些
        rootNodeNameSet = getRootNodeNameSet (rootNodeNameSet,toMap,analysisResult,analysisModel,map,nodeId);
        if (CollectionUtils.isEmpty(rootNodeNameSet)){
            rootNodeNameSet.add(map.get(nodeId));
        }
        String rootNodeStr = rootNodeNameSet.stream().collect(Collectors.joining("、"));
        rootNodeMap.put(map.get(nodeId),rootNodeStr);
        analysisResult.setRootNodeNameListMap(rootNodeMap);
        return analysisResult;
    }



    /**
     * Walks upstream through parents that have unresolved incidents. A node reached with no
     * incoming edges is added as a root, while intermediate parents are never added. For example,
     * with A→B→C and incidents on A and B, C yields {A}. If B has none, nothing is added and
     * getRootNodes falls back to C.
     */
    private Set<String> getRootNodeNameSet (Set<String> rootNodeNameSet,Map<String,List<String>> toMap,AnalysisResult analysisResult,AnalysisModel analysisModel,Map<String,String> map, String nodeId){
        //查询当前节点的根节点有哪些
        List<String> fromNodeList = toMap.get(nodeId);
        if (CollectionUtils.isNotEmpty(fromNodeList)){
            for (String fromNode: fromNodeList){
                //查询有事件的节点
                int pageSize = 10;
                int currentPage = 1;
                Page<IncidentInAnalysisModelVO> pageVo= searchIncidentByModel(analysisModel.getAccountId(),analysisModel,fromNode,pageSize,currentPage);
                if (pageVo.getPagination().getTotalCount()>0){
                    getRootNodeNameSet(rootNodeNameSet,toMap,analysisResult,analysisModel,map,fromNode);
                }
            }
        }else {
            // A node with no incoming edges is its own root, including the starting node when
            // nothing points to it.
            rootNodeNameSet.add(map.get(nodeId));
        }
        return rootNodeNameSet;
    }

    /**
     * Sorts in place by updatedTime, newest first, and equal times compare as 0. The raw List must
     * hold only IncidentInAnalysisModelVO, since each element is cast.
     */
    @SuppressWarnings("unchecked")
    public void sortByUpdatedTime(List list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                IncidentInAnalysisModelVO i1 = (IncidentInAnalysisModelVO) o1;
                IncidentInAnalysisModelVO i2 = (IncidentInAnalysisModelVO) o2;
                if (i1.getUpdatedTime() < i2.getUpdatedTime()) {
                    return 1;
                } else if (i1.getUpdatedTime() > i2.getUpdatedTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Pages the incidents matched by a node given as JSON, optionally limited by comma-separated
     * status and processStatus values. Each value is checked against its enum, and an unknown one
     * raises a 400. The parent filter applies only when both lists are non-empty, as getRuleFilter
     * requires. Up to currentPage × pageSize incidents are requested, and the current page is
     * sliced from them.
     */
    @Override
    public Page<IncidentVO> searchAnyGlobalManagementByNode(String accountId, int currentPage, int pageSize,String status,String processStatus,String node) throws Exception{
        List<String> statusList = Lists.newArrayList();
        if (Strings.isNotBlank(status)){
            statusList = Lists.newArrayList(status.split(","));
            for (String s: statusList){
                if (!IncidentStatusEnum.isContain(s)){
                    throw new HttpException(400,"事件状态("+s+")不符合规范");
                }
            }
        }
        List<String> processStatusList = Lists.newArrayList();
        if (Strings.isNotBlank(processStatus)){
            processStatusList  = Lists.newArrayList(processStatus.split(","));
            for (String s: processStatusList){
                if (!IncidentProcessStatusEnum.isContain(s)){
                    throw new HttpException(400,"接手状态("+s+")不符合规范");
                }
            }
        }
        Page<IncidentVO> page = new Page<IncidentVO>(currentPage,pageSize);
        List<String> groupTags = Lists.newArrayList();
        AnalysisNode analysisNode = JSONObject.parseObject(node,AnalysisNode.class);
        //查询当前节点
        BoolQueryBuilder boolChildQueryBuilder = getSearchJson(analysisNode, groupTags, statusList,processStatusList);
        if (boolChildQueryBuilder == null) {
            page.setList(null, 0);
            return page;
        }
        TermQueryBuilder termAccountIdQueryBuilder = new TermQueryBuilder(IncidentColumn.accountId.name().concat(".keyword"), accountId);
        boolChildQueryBuilder.must(termAccountIdQueryBuilder);
        JSONObject queryJsonObject = new JSONObject();
        queryJsonObject.put("query",JSON.parseObject(boolChildQueryBuilder.toString()));
        List<IncidentMessageGroupRelation> incidentMessageGroupRelations = incidentMessageGroupRelationDAO.getIncidentMessageGroupRelations(JSON.toJSONString(queryJsonObject));
        List<String> incidentIds = incidentMessageGroupRelations.stream().map(IncidentMessageGroupRelation::getIncidentId).collect(Collectors.toList());
        List<Incident> incidentList = incidentDAO.getIncidentListByIds(accountId,incidentIds,currentPage * pageSize);
        // totalCount is the size of the list the DAO returned, taken before slicing.
        long totalCount = incidentList == null ? 0L : incidentList.size();
        if (incidentList != null) {
            // Both slice ends are clamped to the list size. For example, with page 3 of size 10:
            // 25 incidents give [20, 25), and 15 give an empty slice instead of an exception.
            incidentList = incidentList.subList(Math.min((currentPage - 1) * pageSize, incidentList.size()), Math.min(currentPage * pageSize, incidentList.size()));
        }
        List<IncidentVO> incidentVOList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(incidentList)){
            incidentList.stream().forEach(intcident -> incidentVOList.add(convert(accountId,intcident)));
        }
        // The total counts every matching incident, not just this page.
        page.setList(incidentVOList,totalCount);


        return page;
    }

    /**
     * Maps an incident to the list view. lastCreateTime and lastUpdateTime hold elapsed
     * milliseconds since those times, not timestamps; for example, an incident updated 5,000 ms
     * ago gets 5000.
     */
    private IncidentVO convert(String accountId,Incident incident){
        log.info("convert incident:"+JSON.toJSONString(incident));
        long currentTime = System.currentTimeMillis();

        IncidentVO incidentVO = new IncidentVO();
        incidentVO.setIncidentId(incident.getId());
        incidentVO.setIncidentName(incident.getIncidentDisplayName());
        incidentVO.setAlertSourceNames(incident.getSourceName());
        incidentVO.setMergeRuleName(incident.getMergeRuleName());
        incidentVO.setLastCreateTime(currentTime-incident.getCreatedTime());
        incidentVO.setLastUpdateTime(currentTime-incident.getUpdatedTime());
        incidentVO.setLevel(incident.getLevel().name());
        incidentVO.setProcessStatus(incident.getProcessStatus().name());
        incidentVO.setStatus(incident.getStatus().name());
        incidentVO.setAlertCount(incident.getAlertCount());
        incidentVO.setUnresolvedAlertCount(incident.getUnresolvedAlertCount());

        return incidentVO;
    }





    public static void main(String[] args) {
    }


}
