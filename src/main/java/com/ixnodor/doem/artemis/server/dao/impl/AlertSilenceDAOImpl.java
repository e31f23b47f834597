/*
 * Stores, deletes, looks up, counts and lists AlertSilence records in the ESIndex.ALERT_SILENCE
 * index and type through helpers inherited from RestBaseDAOImpl. The paged and full listings pass
 * QueryCondition lists and a sort map to search. The per-source lookup and the name count build
 * Elasticsearch bool queries, turn them into a JSON body and run it with selectByQuery. The paged
 * listing also wraps each result in an AlertSilenceVO before returning a Page with a total from
 * count.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceEnum;
import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceStatusEnum;
import com.ixnodor.doem.artemis.server.dao.AlertSilenceDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.vo.AlertSilenceVO;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AlertSilenceDAOImpl extends RestBaseDAOImpl<AlertSilence> implements AlertSilenceDAO {

	private static final Logger log = LoggerFactory.getLogger(AlertSilenceDAOImpl.class);

	@Autowired
	public AlertSilenceDAOImpl(EsQueryCreator queryCreator) {
		this.queryCreator = queryCreator;
	}

	@Override
	public void save(AlertSilence AlertSilence) throws Exception {
		super.save(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), AlertSilence);
	}

	@Override
	public AlertSilence get(String id) throws Exception {
		try {
			return get(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), id);
		} catch (ResponseException e) {
			// Any ResponseException is logged and becomes null. Unlike AlertDAOImpl.get, there is
			// no check for 404, and other exceptions propagate.
			log.error("alert silence is not exist, is:{}", id, e);
			return null;
		}
	}

	@Override
	public Page<AlertSilenceVO> listAlertSilences(
			String accountId, AlertSilenceStatusEnum alertSilenceStatusEnum, int currentPage, int pageSize, String queryName) throws Exception {
		List<QueryCondition> match = new ArrayList<>();

		QueryCondition accountCondition = new QueryCondition(AlertSilenceEnum.ACCOUNT_ID.toString(),accountId,"must","term",true);

		// ALL adds no status filter. Any other value supplies its own condition built from the
		// current time, so which silences fall under a given state depends on when the call is
		// made.
		if(alertSilenceStatusEnum != AlertSilenceStatusEnum.ALL ){
			match.add(alertSilenceStatusEnum.getQueryCondition(System.currentTimeMillis()));
		}
		
		match.add(accountCondition);
		
		if (!Strings.isNullOrEmpty(queryName)) {
			// Escaping keeps * and ? in the user's text from acting as wildcards. The lowercased
			// value is matched against the ignoreCaseName field, as in getCountByRuleName.
			queryName = QueryParser.escape(queryName);
			QueryCondition nameCondition = new QueryCondition(
					AlertSilenceEnum.IGNORE_CASE_NAME.toString(), queryName.toLowerCase(), "must", "wildcard", true);
			match.add(nameCondition);
		}

		LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
		sort.put(AlertSilenceEnum.UPDATED_TIME.toString(), false); 
		
		// currentPage is 1-based, so the offset is pageSize * (currentPage - 1); page 2 with a
		// page size of 10 starts at 10. The total below uses the same conditions, so it counts
		// every match, not only this page.
		List<AlertSilence> alertSilenceList = search(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(),
				match, sort, pageSize * (currentPage - 1), pageSize);

		long totalCount = count(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), match);

		// Each AlertSilence on the page is wrapped in an AlertSilenceVO in the same order; the
		// total count is unaffected.
		List<AlertSilenceVO> alertSilenceVOList = new ArrayList<>();
		for (AlertSilence alertSilence : alertSilenceList) {
			alertSilenceVOList.add(new AlertSilenceVO(alertSilence));
		}

		Page<AlertSilenceVO> result = new Page<>((long) currentPage, (long) pageSize);
		result.setList(alertSilenceVOList, totalCount);
		return result;
	}

	@Override
	public List<AlertSilence> listAllAlertSilences(String accountId) throws Exception{
		List<QueryCondition> match = new ArrayList<>();

		QueryCondition queryCondition = new QueryCondition(AlertSilenceEnum.ACCOUNT_ID.toString(),accountId,"must","term",true);
		match.add(queryCondition);

		LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
		sort.put(AlertSilenceEnum.UPDATED_TIME.toString(), false);

		// Unlike the paged listing, no status or name filter applies here, and offset and size are
		// both passed to search as 0.
		return search(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), match, sort, 0, 0);
	}
	
	@Override
	public List<AlertSilence> listAlertSilences(String accountId, String alertSourceId){
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AlertSilenceEnum.ACCOUNT_ID.toString(), accountId);
		MatchQueryBuilder statusQueryBuilder = QueryBuilders.matchQuery(AlertSilenceEnum.STATUS.toString(), StatusEnum.STARTED.toString());
		// Finds the account's started silences that cover one alert source. appIdQuery holds only
		// should clauses, so inside the must at least one of them has to match: alertSources
		// matching alertSourceId as a wildcard pattern, or allAlertSources being true.
		// alertSourceId is not escaped, so any * or ? in it acts as a wildcard.
		BoolQueryBuilder appIdQuery = new BoolQueryBuilder();
		WildcardQueryBuilder alertSourcesQueryBuilder = QueryBuilders.wildcardQuery(AlertSilenceEnum.ALERT_SOURCES.toString(), alertSourceId);
		MatchQueryBuilder allAlertSourcesQueryBuilder = QueryBuilders.matchQuery(AlertSilenceEnum.ALL_ALERT_SOURCES.toString(), true);
		appIdQuery.should(alertSourcesQueryBuilder).should(allAlertSourcesQueryBuilder);

		boolQueryBuilder.must(accountIdQueryBuilder)
				.must(statusQueryBuilder)
				.must(appIdQuery);

		String query = boolQueryBuilder.toString();
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put("query", JSON.parseObject(query));

		LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
		sort.put(AlertSilenceEnum.UPDATED_TIME.toString(), false);

		// Produces [{"updatedTime":{"order":"DESC"}}]: false maps to DESC and true to ASC, in the
		// LinkedHashMap's key order.
		List<Map<String, Map<String, String>>> orders = new ArrayList<>();
		for (Map.Entry<String, Boolean> entry : sort.entrySet()) {
			Map<String, String> m = new HashMap<>();
			m.put("order", Boolean.TRUE.equals(entry.getValue()) ? SortOrder.ASC.name() : SortOrder.DESC.name());
			Map<String, Map<String, String>> sortM = new HashMap<>();
			sortM.put(entry.getKey(), m);
			orders.add(sortM);
		}
		queryMap.put("sort", orders);
		String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});

		return selectByQuery(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), queryJson);
	}
	
	@Override
	public void delete(String id) throws Exception {
		delete(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), id);
	}

	@Override
	public int getCountByRuleName(String accountId, String id, String name) throws Exception {
		// Uses the same rule as the pretreatment name check: counts the account's records whose
		// ignoreCaseName keyword equals the lowercased name, leaving out the record with the given
		// id when id is non-empty. name must be non-null. Renaming silence 'a1' to 'Mute' while
		// 'mute' exists under one other id gives 1.
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery(AlertSilenceEnum.ACCOUNT_ID.toString(), accountId);
		MatchQueryBuilder nameQueryBuilder = QueryBuilders.matchQuery(
				AlertSilenceEnum.IGNORE_CASE_NAME.toString().concat(".keyword"), name.toLowerCase());

		if (!Strings.isNullOrEmpty(id)) {
			MatchQueryBuilder idQueryBuilder = QueryBuilders.matchQuery(AlertSilenceEnum.ID.toString(), id);
			boolQueryBuilder.mustNot(idQueryBuilder);
		}
		boolQueryBuilder.must(accountIdQueryBuilder)
				.must(nameQueryBuilder);

		String query = boolQueryBuilder.toString();
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put("query", JSON.parseObject(query));
		String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});

		List<AlertSilence> list = selectByQuery(ESIndex.ALERT_SILENCE.getIndexName(), ESIndex.ALERT_SILENCE.getType(), queryJson);
		// Returns the size of the result list, or 0 when it is null or empty.
		return CollectionUtils.isNotEmpty(list) ? list.size() : 0;
	}

}
