/*
 * Stores and looks up incident–CI-attribute relation documents in the incident index. A lookup
 * builds a bool term query on the id field with the Elasticsearch query builder, puts it under a
 * "query" key and returns the first hit, or null when there is none. A save PUTs the serialized
 * object under its own id, routed by its incident id. Save failures are logged and reported as
 * false instead of being thrown.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.column.UserSettingColumn;
import com.ixnodor.doem.artemis.server.dao.IncidentCiAttributeRelationDao;
import com.ixnodor.doem.artemis.server.po.IncidentCiAttributeRelation;

import io.netty.handler.codec.http.HttpMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class IncidentCiAttributeRelationDAOImpl extends  RestBaseDAOImpl<IncidentCiAttributeRelation> implements IncidentCiAttributeRelationDao {

	private static final Logger log = LoggerFactory.getLogger(IncidentCiAttributeRelationDAOImpl.class);

	@Override
	public IncidentCiAttributeRelation getIncidentCiAttributeRelation(String id) throws Exception {
		// BoolQueryBuilder.toString renders the query as JSON, which is parsed back and nested
		// under "query", giving a body like {"query":{"bool":{"must":[{"term":{"id":...}}]}}}.
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

		// UserSettingColumn.id.name() is the enum constant's name, so the term field is literally
		// id.
		TermQueryBuilder idTermQueryBuilder = new TermQueryBuilder(UserSettingColumn.id.name(), id);
		boolQueryBuilder.must(idTermQueryBuilder);
		JSONObject queryObject = new JSONObject();
		queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
		List<IncidentCiAttributeRelation> userSettings = selectByQuery(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), queryObject.toJSONString());
		// A null or empty result gives null; with several hits, only the first in the returned
		// order is used.
		if (CollectionUtils.isNotEmpty(userSettings)) {
			return userSettings.get(0);
		}
		return null;
	}

	@Override
	public boolean addIncidentCiAttributeRelation(IncidentCiAttributeRelation incidentCiAttributeRelation) {
		try {
			String entityJson = JSON.toJSONString(incidentCiAttributeRelation, SerializerFeature.DisableCircularReferenceDetect);
			HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
			Map<String, String> params = new HashMap<>();
			// Routing by incident id puts the document on the same shard as its incident.
			params.put("routing", incidentCiAttributeRelation.getIncidentId());
			// StringUtils.join concatenates with no separator, producing "/index/type/".
			String indexPath = StringUtils.join(new String[]{"/", ESIndex.INCIDENT.getIndexName(), "/", ESIndex.INCIDENT.getType(), "/"});
			RestClient restClient = elasticsearchService.getRestClient();
			Response response = restClient.performRequest(HttpMethod.PUT.name(), indexPath + incidentCiAttributeRelation.getId(), params, entity);
			int statusCode = response.getStatusLine().getStatusCode();
			// Elasticsearch answers 201 for a new document and 200 for a replaced one; any other
			// status code returns false.
			return statusCode == RestStatus.CREATED.getStatus() ||
					statusCode == RestStatus.OK.getStatus();
		} catch (Exception e) {
			// Any exception, including connection errors, is logged and turned into false, so
			// callers never see it.
			log.error("save ci attribute error", e);
			return false;
		}
	}

}
