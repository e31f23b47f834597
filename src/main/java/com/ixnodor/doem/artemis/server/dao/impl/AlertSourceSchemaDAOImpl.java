/*
 * Stores and reads the set of field names recorded for each alert source, one Elasticsearch
 * document per field in the index and type named by ESIndex.ALERTSOURCESCHEMA. addSchemaFields
 * writes new names in a single asynchronous bulk request. removeSchemaFieldsByappId and
 * doGetSchemaFieldsByappId both first search by alert_source_id. The first then deletes each hit
 * by its stored id, and the second collects the field_name values into a set. The Elasticsearch
 * client, search and delete come from RestBaseDAOImpl, and the constructor supplies the
 * EsQueryCreator that the base class keeps in queryCreator.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.column.AlertSourceSchemaColumn;
import com.ixnodor.doem.artemis.server.dao.AlertSourceSchemaDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.QueryBuilder;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Sets;

import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository
@Primary
public class AlertSourceSchemaDAOImpl extends RestBaseDAOImpl<BaseEntity> implements AlertSourceSchemaDAO {

    private static final Logger log = LoggerFactory.getLogger(AlertSourceSchemaDAOImpl.class);

    /**
     * Index and type are resolved once from the ESIndex entry and shared by every request in this
     * class and by the log messages.
     */
    public static final String INDEX = ESIndex.ALERTSOURCESCHEMA.getIndexName();
    public static final String TYPE = ESIndex.ALERTSOURCESCHEMA.getType();

    @Autowired
    public AlertSourceSchemaDAOImpl(EsQueryCreator queryCreator) {
        // The inherited queryCreator field is filled here, so it is set before any query method
        // runs.
        this.queryCreator = queryCreator;
    }

    @Override
    public void addSchemaFields(String alertSourceId, List<String> addFields) throws Exception {
        // An empty list sends no request at all. A null list throws NullPointerException here.
        if (!addFields.isEmpty()) {
            List<Map<String, Object>> schemaList = new ArrayList<>();

            for (String fieldName : addFields) {
                Map<String, Object> m = new HashMap<>();
                m.put(AlertSourceSchemaColumn.field_name.name(), fieldName);
                m.put(AlertSourceSchemaColumn.alert_source_id.name(), alertSourceId);
                // The id is derived only from the source id and the name's hashCode, so the same
                // name added twice for the same source yields the same document id each time.
                m.put(AlertSourceSchemaColumn.id.name(), alertSourceId + "_" + fieldName.hashCode());
                schemaList.add(m);
            }

            // One action header is built once and reused before every document, since all
            // documents go to the same index and type.
            String insertJson = QueryBuilder.generateBulkObject(INDEX, TYPE).toJSONString();

            StringBuilder bulkInsertJson = new StringBuilder();
            for (Object object : schemaList) {
                // The bulk body alternates an action line and a source line, each ending in a
                // newline, e.g. two fields give header, doc, header, doc.
                bulkInsertJson.append(insertJson + "\n");
                bulkInsertJson.append(JSON.toJSONString(object) + "\n");
            }
            // The bulk endpoint needs the body to end with a newline. The last document line
            // already has one, and this adds an empty line after it.
            bulkInsertJson.append("\n");
            log.debug("addSchemaFields {}", bulkInsertJson);
            HttpEntity entity = new NStringEntity(bulkInsertJson.toString(), ContentType.APPLICATION_JSON);
            // The request is asynchronous, so the method returns before Elasticsearch answers. A
            // failed write is only logged by the listener and never reaches the caller as an
            // exception.
            elasticsearchService.getRestClient().performRequestAsync(HttpMethod.POST.name(),
                    "_bulk", new HashMap<>(), entity, new ResponseListener() {
                        @Override
                        public void onSuccess(Response response) {
                            // schemaList is captured by the listener only to report how many
                            // documents were sent.
                            log.info(INDEX + "/" + TYPE + " save schema success, size is " + schemaList.size());
                        }

                        @Override
                        public void onFailure(Exception e) {
                            log.error(INDEX + "/" + TYPE + " save schema fail,", e);
                        }
                    }, new Header[0]);
        }
    }

    @Override
    public void removeSchemaFieldsByappId(String alertSourceId) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        // A term condition in a must clause, so only documents whose alert_source_id equals the
        // given id match.
        queryConditions.add(new QueryCondition(AlertSourceSchemaColumn.alert_source_id.name(), alertSourceId, "must", "term", true));
        List<Map> l = search(INDEX, TYPE, queryConditions, null, 0, 0, Map.class);
        if (!l.isEmpty()) {
            for (Map m : l) {
                String id = (String) m.get(AlertSourceSchemaColumn.id.name());
                // Each matched document is deleted with its own request, using the id stored in
                // the document's id field.
                delete(INDEX, TYPE, id);
            }
        }
    }


    @Override
    public Set<String> doGetSchemaFieldsByappId(String alertSourceId) throws Exception {
        List<QueryCondition> queryConditions = new ArrayList<>();
        queryConditions.add(new QueryCondition(AlertSourceSchemaColumn.alert_source_id.name(), alertSourceId, "must", "term", true));
        List<Map> result = search(INDEX, TYPE, queryConditions, null, 0, 0, Map.class);
        // Field names are gathered into a set, so duplicate names across documents collapse to one
        // entry.
        Set<String> resultSet = Sets.newHashSet();
        if (!result.isEmpty()) {
            for (Map<String, Object> m : result) {
                String fieldName = (String) m.get(AlertSourceSchemaColumn.field_name.name());
                resultSet.add(fieldName);
            }
            log.info("alert source schema is :" + JSON.toJSONString(result));
            return resultSet;
        } else {
            // With no hits a new empty set is returned, never null.
            return Sets.newHashSet();
        }
    }
}
