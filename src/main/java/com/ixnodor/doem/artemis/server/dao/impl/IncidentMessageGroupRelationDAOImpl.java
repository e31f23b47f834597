/*
 * Saves and pages message-group relation documents in the incident index, which are children of an
 * incident under the groupIdentity join relation. Adding a relation assigns a random UUID when its
 * id is missing and PUTs it routed by incident id, so it sits on its parent's shard. Paging by
 * incident id lists those children sorted by their message group's last data timestamp, newest
 * first. The other two read methods pass query text from the caller straight to inherited search
 * helpers.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.IncidentMessageGroupRelationDAO;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.Page;

import io.netty.handler.codec.http.HttpMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.rest.RestStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class IncidentMessageGroupRelationDAOImpl extends RestBaseDAOImpl<IncidentMessageGroupRelation> implements IncidentMessageGroupRelationDAO {

	/**
	 * Spring injects the query creator through this constructor into the field inherited from
	 * RestBaseDAOImpl.
	 */
	@Autowired
	public IncidentMessageGroupRelationDAOImpl(EsQueryCreator queryCreator) {
		this.queryCreator = queryCreator;
	}

	@Override
	public List<IncidentMessageGroupRelation> getIncidentMessageGroupRelations(String query) throws Exception {
		// The query text is used as-is, so the caller must supply a complete search body.
		return selectByQuery(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), query);
	}

	@Override
	public Page<IncidentMessageGroupRelation> pageIncidentMessageGroupRelationsByIncidentId(String incidentId, int currentPage, int pageSize) {
		// parent_id selects groupIdentity children of the incident; the sort key
		// messageGroup.lastDataTimeStamp is a field nested inside the stored message group.
		String query = "{\"query\":" +
				"{\"bool\":{\"must\":[" +
				"{\"parent_id\":{\"type\":\"groupIdentity\",\"id\":" + JSON.toJSONString(incidentId) + "}}" +
				"]}}," +
				"\"sort\":[{\"messageGroup.lastDataTimeStamp\":{\"order\":\"desc\"}}]}";

		return selectAllByQueryPage(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), query, currentPage, pageSize);

	}

	@Override
	public Page<IncidentMessageGroupRelation> pageIncidentMessageGroupRelation(String query, int currentPage, int pageSize) {
		// Only the query and paging values are passed here, with no index or type named.
		return selectByQueryPage(query, currentPage, pageSize);

	}

	@Override
	public boolean addIncidentMessageGroupRelation(IncidentMessageGroupRelation incidentMessageGroupRelation) throws Exception {
		try {
			// The generated id is set on the caller's object, so the caller can read it after the
			// call returns.
			if (StringUtils.isEmpty(incidentMessageGroupRelation.getId())) {
				incidentMessageGroupRelation.setId(this.getNextId());
			}
			String entityJson = JSON.toJSONString(incidentMessageGroupRelation, SerializerFeature.DisableCircularReferenceDetect);
			HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
			Map<String, String> params = new HashMap<>();
			// Routing by incident id is needed for the parent_id lookup above to find this child
			// on its parent's shard.
			params.put("routing", incidentMessageGroupRelation.getIncidentId());
			String indexPath = "/" + ESIndex.INCIDENT.getIndexName() + "/" + ESIndex.INCIDENT.getType() + "/";
			RestClient restClient = elasticsearchService.getRestClient();
			Response response = restClient.performRequest(HttpMethod.PUT.name(), indexPath + incidentMessageGroupRelation.getId(), params, entity);

			int statusCode = response.getStatusLine().getStatusCode();
			// Returns true for 201 (created) or 200 (replaced) and false for any other status;
			// exceptions reach the caller unchanged through the rethrow below.
			return statusCode == RestStatus.CREATED.getStatus() ||
					statusCode == RestStatus.OK.getStatus();
		} catch (Exception e) {
			throw e;
		}
	}


	private String getNextId() {
		// A random UUID string in the standard 36-character form with hyphens.
		return UUID.randomUUID().toString();
	}

}
