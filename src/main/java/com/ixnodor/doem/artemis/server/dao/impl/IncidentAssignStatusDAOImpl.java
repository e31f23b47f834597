/*
 * Stores and reads assignment-status records in Elasticsearch as child documents of a send record.
 * Saves PUT each record under its id, routed by its sendId so it lands on the same shard as its
 * parent. Reads use a parent_id query for the assign_status relation, optionally filtered by
 * status and a name wildcard, with the newest first. Query bodies are built as JSON text, and each
 * caller value is encoded by fastjson so it stays inside a quoted JSON string. Searching and
 * paging go through helpers inherited from RestBaseDAOImpl.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.IncidentAssignStatusDAO;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AssignStatus;

import io.netty.handler.codec.http.HttpMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * 事件派单数据操作
 *
 */
@Repository
@Primary
public class IncidentAssignStatusDAOImpl extends RestBaseDAOImpl<AssignStatus> implements IncidentAssignStatusDAO {

	private static final Logger log = LoggerFactory.getLogger(IncidentAssignStatusDAOImpl.class);
	/**
	 * Index and type both come from ESIndex.ASSIGN_LOG and serve for searches as well as for the
	 * PUT path in batchSaveAssignStatus.
	 */
	public static final String INDEX = ESIndex.ASSIGN_LOG.getIndexName();
	public static final String TYPE = ESIndex.ASSIGN_LOG.getType();


	@Autowired
	public IncidentAssignStatusDAOImpl(EsQueryCreator queryCreator) {
		this.queryCreator = queryCreator;
	}

	@Override
	public List<AssignStatus> listAssignStatusesBySendId(String sendId) throws Exception {
		// parent_id matches child documents of relation assign_status whose parent id equals
		// sendId; JSON.toJSONString quotes and escapes the id, so abc becomes "abc".
		String query = "{\"query\":{\"bool\":{\"must\":[{\"parent_id\":{\"type\":\"assign_status\",\"id\":"+ JSON.toJSONString(sendId) +"}}]}}}";
		log.info("query :{}", query);
		return selectByQuery(INDEX,TYPE,query);
	}

	@Override
	public void batchSaveAssignStatus(List<AssignStatus> list) throws Exception{
		// Each item is sent as its own PUT request; if one fails, the exception stops the loop and
		// items already sent stay stored.
		for (AssignStatus assignStatus : list) {
			try {
				// A missing or empty id gets a random UUID, written back onto the caller's object.
				if (StringUtils.isEmpty(assignStatus.getId())) {
					assignStatus.setId(UUID.randomUUID().toString());
				}
				String entityJson = JSON.toJSONString(assignStatus,SerializerFeature.DisableCircularReferenceDetect);
				HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
				Map<String, String> params = new HashMap<>();
				// Join children must be indexed on their parent's shard, so routing uses sendId,
				// the same value the parent_id queries look up.
				params.put("routing",assignStatus.getSendId());

				String indexPath = "/" +INDEX + "/" + TYPE + "/";
				RestClient restClient = elasticsearchService.getRestClient();
				// A PUT to /index/type/id creates the document, or replaces one that already has
				// that id.
				restClient.performRequest(HttpMethod.PUT.name(), indexPath + assignStatus.getId(), params, entity);


			} catch (Exception e) {
				throw e;
			}
		}

	}


	@Override
	public Page<AssignStatus> listStatus(String accountId,String sendId, String status, int currentPage, int pageSize,String queryUser) {

		String wildcardQuery = "";

		//动态条件支持
		if (StringUtils.isNotBlank(queryUser)) {
			// Example: queryUser "li" gives {"wildcard":{"name":"*li*"}}, followed by a comma so
			// it can precede the term clause; a blank queryUser leaves this empty and the array
			// starts with the term clause.
			wildcardQuery = "{\"wildcard\":{\"name\":" + JSON.toJSONString("*" + queryUser + "*") + "}},";
		}

		// Every clause sits in bool.must, so a hit needs the status, the parent and any name
		// pattern to match; results are sorted by createtime, newest first.
		String query = "{\"query\":" +
				"{\"bool\":{\"must\":[" +wildcardQuery+ "{\"term\":{\"status\":"+JSON.toJSONString(status)+"}}," +
				"{\"parent_id\":{\"type\":\"assign_status\",\"id\":"+JSON.toJSONString(sendId)+"}}]}}," +
				"\"sort\":[{\"createtime\":{\"order\":\"desc\"}}]}";

		return selectAllByQueryPage(INDEX,TYPE,query,currentPage,pageSize);
	}
}
