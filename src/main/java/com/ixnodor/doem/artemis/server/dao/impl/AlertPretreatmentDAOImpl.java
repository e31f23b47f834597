/*
 * Stores, deletes, looks up, counts and lists AlertPretreatment records in the index and type
 * given by ESIndex.ALERT_PRETREATMENT, using helpers inherited from RestBaseDAOImpl. The paged
 * listing passes QueryCondition lists and a sort map to search and count. The name count and the
 * id-list lookup instead build an Elasticsearch bool query, turn it into a JSON body and run it
 * with selectByQuery. Every listing and count is limited to one accountId.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceEnum;
import com.ixnodor.doem.artemis.server.dao.AlertPretreatmentDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;
import com.ixnodor.doem.artemis.server.util.JsonUtil;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * @Api alert pretreatment es realize
 */

@Repository
@Primary
public class AlertPretreatmentDAOImpl extends RestBaseDAOImpl<AlertPretreatment> implements AlertPretreatmentDAO {

	private static final Logger log = LoggerFactory.getLogger(AlertPretreatmentDAOImpl.class);

	@Autowired
	public AlertPretreatmentDAOImpl(EsQueryCreator queryCreator) {
		this.queryCreator = queryCreator;
	}

	@Override 
	public void save(AlertPretreatment alertPretreatment) throws Exception{
		super.save(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(), alertPretreatment);
	}
	
	@Override
	public int getCountByRuleName(String accountId, String id, String name) throws Exception{
		// Counts the account's records whose ignoreCaseName keyword equals name.toLowerCase().
		// When id is given, the record with that id is left out, so a record keeping its own name
		// does not count itself. For example, saving 'CPU' while 'cpu' exists under one other id
		// returns 1. name must be non-null, since it is lowercased before any check.
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		MatchQueryBuilder accountIdQueryBuilder = QueryBuilders.matchQuery("accountId", accountId);
		MatchQueryBuilder nameQueryBuilder = QueryBuilders.matchQuery
				("ignoreCaseName".concat(".keyword"), name.toLowerCase());

		if (!Strings.isNullOrEmpty(id)) {
			MatchQueryBuilder idQueryBuilder = QueryBuilders.matchQuery("id", id);
			boolQueryBuilder.mustNot(idQueryBuilder);
		}
		boolQueryBuilder.must(accountIdQueryBuilder)
				.must(nameQueryBuilder);

		// The builder's JSON text is reparsed into a map so it can sit under the query key of the
		// request body built here.
		String query = boolQueryBuilder.toString();
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put("query", JSON.parseObject(query));
		String queryJson = JsonUtil.parseObject2Json(queryMap, new String[]{"auto_generate_synonyms_phrase_query"});

		List<AlertPretreatment> list = selectByQuery(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(), queryJson);
		return CollectionUtils.isNotEmpty(list) ? list.size() : 0;
	}
	
	@Override
	public Page<AlertPretreatment> listAlertPretreatments(
			String accountId, String status, int currentPage, int pageSize, String queryName) throws Exception{
		List<QueryCondition> match = new ArrayList<>();

		QueryCondition accountCondition = new QueryCondition("accountId",accountId,"must","term",false);
		match.add(accountCondition);

		// Status and name filters are added only when given, so an empty status and queryName list
		// every record of the account.
		if(StringUtils.isNotEmpty(status)){
			match.add(new QueryCondition("status",status, "must", "term", true));
		}

		if (!Strings.isNullOrEmpty(queryName)) {
			// Escaping stops Lucene special characters such as * or ? in the user's text from
			// acting as query syntax in the wildcard condition. Lowercasing matches the lowercased
			// ignoreCaseName values also used by getCountByRuleName.
			queryName = QueryParser.escape(queryName);
			QueryCondition nameCondition = new QueryCondition(
					AlertSilenceEnum.IGNORE_CASE_NAME.toString(), queryName.toLowerCase(), "must", "wildcard", true);
			match.add(nameCondition);
		}

		LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>(5);
		sort.put("updatedTime", false);

		// currentPage is 1-based: the offset is pageSize * (currentPage - 1), so page 3 with a
		// page size of 20 starts at 40, and page 1 starts at 0.
		List<AlertPretreatment> alertPretreatmentList = search(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(),
				match, sort, pageSize * (currentPage - 1), pageSize);

		// The total uses the same conditions as the page, so the Page total counts every matching
		// record, not just this page.
		long totalCount = count(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(), match);

		Page<AlertPretreatment> result = new Page<>((long) currentPage, (long) pageSize);
		result.setList(alertPretreatmentList, totalCount);
		return result;
	}
	
	@Override
	public AlertPretreatment getAlertPretreatment(String id) throws Exception {
		try {
			return get(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(), id);
		} catch (ResponseException e) {
			// Any ResponseException, not only a missing document, is logged and turned into null;
			// other exceptions propagate.
			log.error("alert pretreatment is not exist, is:{}", id, e);
			return null;
		}
	}

	@Override
	public void delete(String id) throws Exception {
		delete(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(), id);
	}

	@Override
	public List<AlertPretreatment> listAlertPretreatments(String accountId,String [] ids,StatusEnum status){

		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		TermQueryBuilder accountIdQueryBuilder = QueryBuilders.termQuery("accountId", accountId);
		boolQueryBuilder.must(accountIdQueryBuilder);

		if(status!=null){
			TermQueryBuilder statusQueryBuilder = QueryBuilders.termQuery("status",status.toString().toLowerCase());
			boolQueryBuilder.must(statusQueryBuilder);
		}

		// A null or empty ids array adds no id filter, so every record of the account with the
		// given status is returned. A null status likewise drops the status filter, which
		// otherwise compares the enum's lowercased name.
		if(ids!=null&&ids.length>0){
			TermsQueryBuilder idQueryBuilder = QueryBuilders.termsQuery("id.keyword",ids);
			boolQueryBuilder.must(idQueryBuilder);
		}

		String query = boolQueryBuilder.toString();
		Map<String, Object> queryMap = new HashMap<>();
		queryMap.put("query", JSON.parseObject(query));

		LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
		sort.put("updatedTime", false);

		// Builds the sort list [{"updatedTime":{"order":"DESC"}}]: false maps to DESC and true to
		// ASC, and the LinkedHashMap's key order sets sort priority.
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

		return selectByQuery(ESIndex.ALERT_PRETREATMENT.getIndexName(), ESIndex.ALERT_PRETREATMENT.getType(), queryJson);
	}
}
