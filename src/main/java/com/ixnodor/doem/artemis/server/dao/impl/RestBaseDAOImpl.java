/*
 * Provides a generic Elasticsearch data-access layer over the low-level REST client: each method
 * builds a JSON body with fastjson, sends it to a path of the form /index/type/ plus an id or
 * endpoint, and turns the hits.hits[]._source entries of the reply into beans or maps. The entity
 * class used for typed results is read once, in the constructor, from the subclass's generic
 * argument. Writes either block for a status code or run async with a logging listener. Most write
 * paths add refresh=true so a following search sees the change. Scroll reads must go startScroll,
 * then continueScroll with the newest id until a batch comes back empty, then stopScroll.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixnodor.doem.artemis.server.dao.BaseDAO;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.QueryBuilder;
import com.ixnodor.doem.artemis.server.integration.ElasticsearchService;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Maps;

import io.netty.handler.codec.http.HttpMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * Generic base for entity DAOs; registered as the primary BaseDAO bean, so an unqualified
 * injection of BaseDAO receives this class unless another primary is declared.
 */
@Repository
@Primary
public class RestBaseDAOImpl<T extends BaseEntity> implements BaseDAO<T> {


    private static final Logger log = LoggerFactory.getLogger(RestBaseDAOImpl.class);


    /**
     * Target class for every typed read (findByQuery, selectByQuery, search, get, getById, page
     * queries). It is set in the constructor and never changed afterwards. When the object is
     * built directly rather than through a subclass that names T, the superclass is Object and
     * this falls back to Object.class.
     */
    public Class<T> entityClass;

    /**
     * Taken from ElasticsearchService.getInstance() when the object is built rather than injected,
     * so every request in this class goes through the same REST client that service hands out.
     */
    protected ElasticsearchService elasticsearchService = ElasticsearchService.getInstance();



    /**
     * Injected; turns QueryCondition lists into JSON query text for doSearch, count and
     * deleteByConditions. It is not available inside the constructor, since field injection
     * happens after construction.
     */
    @Autowired
    protected EsQueryCreator queryCreator;

    public RestBaseDAOImpl() {
        // getClass() is the runtime subclass, so for a subclass declared as extending
        // RestBaseDAOImpl<User>, index 0 resolves to User.class.
        entityClass = getSuperClassGenricType(getClass(), 0);
    }

    /**
     * 通过反射, 获得定义Class时声明的父类的泛型参数的类型. 如无法找到, 返回Object.class.
     * eg.
     * public UserDao extends HibernateDao<User>
     *
     * @param clazz clazz The class to introspect
     * @param index the Index of the generic ddeclaration,start from 0.
     * @return the index generic declaration, or Object.class if cannot be determined
     */
    private Class getSuperClassGenricType(final Class clazz, final int index) {
        //返回表示此 Class 所表示的实体（类、接口、基本类型或 void）的直接父类的 Type。然后将其转换ParameterizedType。
        Type genType = clazz.getGenericSuperclass();

        // A raw subclass, or an instance of this class itself, has a plain Class as its generic
        // superclass, so there are no arguments to read.
        if (!(genType instanceof ParameterizedType)) {
            log.warn("{}'s superclass not ParameterizedType", clazz.getSimpleName());
            return Object.class;
        }
        //返回表示此类型实际类型参数的 Type 对象的数组。
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();

        // Guards the array access below; with index 0 and one declared argument this passes, and a
        // negative or too-large index falls back instead of throwing.
        if (index >= params.length || index < 0) {
            log.warn("Index: {}, Size of {}'s Parameterized Type: {}",
                    index, clazz.getSimpleName(), params.length);
            return Object.class;
        }
        // The argument can be a type variable or a parameterized type such as List<String>; only a
        // concrete Class can serve as a deserialization target.
        if (!(params[index] instanceof Class)) {
            log.warn("{} not set the actual class on superclass generic parameter.",
                    clazz.getSimpleName());
            return Object.class;
        }

        return (Class) params[index];
    }

    /**
     * 创建 index
     *
     * @param indexName
     */
    public void createIndex(String indexName) {
        // Creates the index only when it is missing. Any other HEAD outcome leaves an existing
        // index untouched.
        try {
            //判断索引是否存在
            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.HEAD.name(), "/" + indexName, Maps.newHashMap(), new Header[]{});
            // Only a 404 reply to the HEAD check leads on to creation.
            if (response.getStatusLine().getStatusCode() == 404) {
                //创建索引
                Map<String, Object> entityM = new HashMap<>();
                Map<String, Object> settings = new HashMap<>();
                // Shard and replica counts are fixed here for every index this method creates,
                // e.g. 3 primaries each with 2 copies.
                settings.put("number_of_shards", 3);
                settings.put("number_of_replicas", 2);
                entityM.put("settings", settings);
                // A failure while reading or parsing the mapping file aborts creation entirely, so
                // no index without its mapping is created on that path.
                try {
                    //读取mappings文件
                    Map<String, Object> mappings = readMappings(indexName);
                    if (mappings != null) {
                        entityM.put("mappings", mappings);
                    }
                } catch (Exception e) {
                    log.error("#%&es_operator_error#%&读取mappings文件异常，index：{},e：{}", indexName, e);
                    return;
                }
                // The body has the shape {"settings":{...},"mappings":{...}}, with mappings left
                // out when no file was found.
                HttpEntity entity = new NStringEntity(JSON.toJSONString(entityM),
                        ContentType.APPLICATION_JSON);
                elasticsearchService.getRestClient().performRequest(HttpMethod.PUT.name(), "/" + indexName, Maps.newHashMap(), entity, new Header[]{});
            }
        } catch (IOException ex) {
            // IOExceptions from either the HEAD or the PUT request are logged and not rethrown, so
            // the caller cannot tell whether the index exists afterwards.
            log.error("#%&es_operator_error#%&创建索引异常", ex);
        }
    }

    /**
     * 读取本地的mappings文件
     *
     * @param indexName
     * @return
     */
    private Map<String, Object> readMappings(String indexName) throws Exception {
        // The path is relative to the process working directory: index name "orders" reads
        // index-mapping/orders.json.
        File mappingFile = new File("index-mapping/" + indexName + ".json");
        // A missing file, or a directory of that name, yields null and the index is created with
        // settings only.
        if (mappingFile.exists() && mappingFile.isFile()) {
            //文件存在读取文件内容
            String mappingStr = "";
            InputStreamReader read = new InputStreamReader(new FileInputStream(mappingFile));
            BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;
            //数据按照换行进行读取，“\n”是每行数据的结束标志
            while ((lineTxt = bufferedReader.readLine()) != null) {
                mappingStr += lineTxt;
            }
            read.close();
            Map<String, Object> mappings = new HashMap<String, Object>();
            // fastjson returns a JSONObject, which implements Map, so it is returned directly as
            // the mappings map.
            mappings = JSON.parseObject(mappingStr);
            return mappings;

        } else {
            return null;
        }
    }


    /**
     * 添加 refresh=true 参数，为了让实时查询到结果
     *
     * @param map
     * @return
     */
    private Map<String, String> refresh(Map<String, String> map) {
        // Adds refresh=true to the given map, creating one when null; the same map object is
        // changed and returned.
        if (null == map) {
            map = new HashMap<>();
        }
        map.put("refresh", "true");
        return map;
    }

    /**
     * 保存一个对象
     *
     * @param index
     * @param type
     * @param model
     * @return
     * @throws Exception
     */

    @Override
    public boolean save(String index, String type, T model, boolean refresh) throws Exception {
        try {
            // A null model returns false without sending any request.
            if (null == model) {
                return false;
            }
            // An empty id is replaced by a random UUID written back onto the caller's model, so
            // the caller sees the generated id after the call.
            if (StringUtils.isEmpty(model.getId())) {
                model.setId(getNextId());
            }
            // DisableCircularReferenceDetect writes an object that is reachable twice out in full
            // instead of as a fastjson "$ref" entry, which Elasticsearch would store literally.
            String entityJson = JSON.toJSONString(model,
                    SerializerFeature.DisableCircularReferenceDetect);
            log.info("#%&es_operator_info#%&add entity {}", entityJson);
            HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
            log.info("#%&es_operator_info#%&获得的保存语句是：" + entity.toString());
            Map<String, String> params = new HashMap<>();
            // Without refresh the params map stays empty and the write may not be visible to
            // searches right away.
            if (refresh) {
                params = refresh(null);
            }
            long beforeTimestamp = System.currentTimeMillis();
            // PUT to /index/type/id indexes the document under that id, replacing any earlier
            // document with the same id.
            Response response = elasticsearchService.getRestClient()
                    .performRequest(HttpMethod.PUT.name(), getIndexTypePath(index, type) + model.getId(),
                            params, entity, new Header[]{});
            log.info("#%&es_operator_info#%&保存完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
            int statusCode = response.getStatusLine().getStatusCode();
            // 201 means a new document and 200 an overwrite; both count as success.
            return statusCode == RestStatus.CREATED.getStatus() || statusCode == RestStatus.OK.getStatus();
        } catch (Exception e) {
            // The failure is logged with the model's JSON and stack trace, then rethrown
            // unchanged.
            log.error("#%&es_operator_error#%&model:{}, exception:{}", JSON.toJSONString(model), ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    /**
     * 异步保存一个对象
     *
     * @param index
     * @param type
     * @param model
     * @param refresh
     * @throws Exception
     */
    @Override
    public void saveAsync(String index, String type, T model, boolean refresh) throws Exception {
        // Same preparation as save, but the method returns as soon as the request is dispatched
        // and gives the caller no result.
        if (null == model) {
            return;
        }
        if (StringUtils.isEmpty(model.getId())) {
            model.setId(getNextId());
        }
        // As in save, repeated references are written out in full rather than as "$ref" entries.
        String entityJson = JSON.toJSONString(model,
                SerializerFeature.DisableCircularReferenceDetect);
        log.info("#%&es_operator_info#%&add entity {}", entityJson);
        HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        if (refresh) {
            params = refresh(null);
        }
        // onSuccess does nothing; only failures leave a trace, in the log, together with the JSON
        // that was sent.
        elasticsearchService.getRestClient().performRequestAsync(HttpMethod.PUT.name(),
                getIndexTypePath(index, type) + model.getId(), params, entity, new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {

                    }

                    @Override
                    public void onFailure(Exception e) {
                        log.error("#%&es_operator_error#%&save data error:", e);
                        log.error(entityJson);
                    }
                }, new Header[]{});
    }

    /**
     * 创建一批索引文档
     *
     * @param indexName
     * @param type
     * @param list
     */
    public void batchSaveAsync(String indexName, String type, List list) {
        // Items may be BaseEntity objects or maps carrying an "id" key. Items without an id are
        // dropped while the body is built.
        HttpEntity entity = buildHttpEntity(indexName, type, list);

        // The call returns before the bulk request finishes, and the listener only logs. The size
        // it logs is the input list size, which counts items dropped for having no id.
        elasticsearchService.getRestClient().performRequestAsync(HttpMethod.PUT.name(), "_bulk", new HashMap<>(), entity,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        log.debug("Batch save data successfully! Size: {}", list.size());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        log.error("#%&es_operator_error#%&Batch save data failure! Size: {}", list.size());
                    }
                }, new Header[]{});

    }

    /**
     * 批量保存指定index，type下的documnet
     *
     * @param indexName
     * @param type
     * @param list
     * @param parentId
     * @param <S>
     * @throws Exception
     */
    public <S> void batchSaveChildren(String indexName, String type, List<S> list, String parentId) throws Exception {

        // Synchronous form of the bulk write; client exceptions propagate to the caller.
        HttpEntity entity = buildHttpEntity(indexName, type, list);

        Map<String, String> params = new HashMap<>();
        // Routing every document with parentId sends the whole batch to the shard that holds the
        // parent document.
        params.put("routing", parentId);

        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), "_bulk", params, entity, new Header[]{});

    }

    /**
     * 组装批量保存JSON内容的entity
     *
     * @param indexName
     * @param type
     * @param list
     * @param <S>
     * @return
     */
    @NotNull
    private <S> HttpEntity buildHttpEntity(String indexName, String type, List<S> list) {
        // Builds an NDJSON bulk body. Each kept item gives two lines: an action line from
        // QueryBuilder.generateBulkObject and the document itself. For ids "a" and "b" this gives
        // four lines plus the closing newline.
        StringBuilder bulkInsertJson = new StringBuilder();
        for (Object object : list) {
            String id = null;
            // Map items must hold a String id, since other value types fail the cast; objects of
            // any other type get no id and are skipped.
            if (object instanceof BaseEntity) {
                id = ((BaseEntity) object).getId();
            } else if (object instanceof Map) {
                id = (String) ((Map) object).get("id");
            }
            // Null or empty ids are skipped silently, so an empty or all-idless list yields a body
            // holding just a newline.
            if (id != null && !id.equals("")) {
                String insertJson = QueryBuilder.generateBulkObject(indexName, type, id).toJSONString();
                bulkInsertJson.append(insertJson + "\n");
                bulkInsertJson.append(JSONObject.toJSON(object) + "\n");
            }
        }
        // The bulk API requires the body to end with a newline.
        bulkInsertJson.append("\n");
        log.info("#%&es_operator_info#%&add entities {}", bulkInsertJson.toString().replaceAll("\n", ""));
        return new NStringEntity(bulkInsertJson.toString(), ContentType.APPLICATION_JSON);

    }


    @Override
    public boolean save(String index, String type, T model) throws Exception {
        // The three-argument save always refreshes, so callers that need speed must use the
        // four-argument form with false.
        return save(index, type, model, true);
    }

    /**
     * 保存一个map对象
     *
     * @param index
     * @param type
     * @param map
     * @return
     * @throws Exception
     */

    @Override
    public boolean saveMap(String index, String type, Map<String, Object> map, boolean refresh) throws Exception {

        // A null map throws NullPointerException here. A non-String id throws ClassCastException.
        String id = (String) map.get("id");
        // An empty or missing id is replaced by a UUID put into the caller's map, so the map
        // carries the id afterwards.
        if (StringUtils.isEmpty(id)) {
            id = getNextId();
            map.put("id", id);
        }
        // WriteMapNullValue keeps keys whose value is null, so they are stored as explicit JSON
        // nulls instead of being omitted.
        String entityJson = JSON.toJSONString(map, SerializerFeature.WriteMapNullValue);
        log.info("#%&es_operator_info#%&add entity {}", entityJson);
        HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        if (refresh) {
            params = refresh(null);
        }
        long beforeTimestamp = System.currentTimeMillis();
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.PUT.name(),
                        getIndexTypePath(index, type) + id,
                        params, entity, new Header[]{});
        log.info("#%&es_operator_info#%&saveMap完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
        int statusCode = response.getStatusLine().getStatusCode();
        // Same success rule as save: 201 for a new document, 200 for an overwrite.
        return statusCode == RestStatus.CREATED.getStatus() || statusCode == RestStatus.OK.getStatus();
    }

    /**
     * 异步保存一个map对象
     *
     * @param index
     * @param type
     * @param map
     * @param refresh
     * @throws Exception
     */
    @Override
    public void saveMapAsync(String index, String type, Map<String, Object> map, boolean refresh) throws Exception {
        // Same id handling and serialization as saveMap; only the sending differs.
        String id = (String) map.get("id");
        if (StringUtils.isEmpty(id)) {
            id = getNextId();
            map.put("id", id);
        }
        String entityJson = JSON.toJSONString(map, SerializerFeature.WriteMapNullValue);
        log.info("#%&es_operator_info#%&add entity {}", entityJson);
        HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        if (refresh) {
            params = refresh(null);
        }
        elasticsearchService.getRestClient().performRequestAsync(HttpMethod.PUT.name(),
                getIndexTypePath(index, type) + id, params, entity, new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        log.info("#%&es_operator_info#%&es async save success !!!");
                    }

                    // A failed request is logged; the caller is not notified.
                    @Override
                    public void onFailure(Exception e) {
                        log.error("#%&es_operator_error#%&save map error:", e);
                    }
                }, new Header[]{});
    }

    @Override
    public boolean saveMap(String index, String type, Map<String, Object> map) throws Exception {
        // This overload writes synchronously with refresh and reports the outcome of the write.
        return saveMap(index, type, map, true);
    }

    /**
     * 一条数据所有字段upsert
     *
     * @param index
     * @param type
     * @param id
     * @param updateQuery
     * @throws Exception
     */
    public void update(String index, String type, String id, String updateQuery) throws Exception {

        // updateQuery is sent as the whole body of the _update call, e.g. {"doc":{...}} or a
        // script body. A null value fails here on replaceAll.
        log.info("#%&es_operator_info#%&update id {} entity {}", id, updateQuery.replaceAll("\n", ""));

        HttpEntity entity = new NStringEntity(updateQuery, ContentType.APPLICATION_JSON);
        // Updates always use refresh=true; there is no variant without it.
        Map params = refresh(null);

        // Nothing is returned; errors raised by the client reach the caller as exceptions.
        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(),
                getIndexTypePath(index, type) + id + "/_update", params, entity, new Header[]{});
    }


    /**
     * 根据查询语句查询第一条数据
     *
     * @param indexName 索引名称
     * @param type      索引中的类型名称
     * @param query     查询条件语句
     * @return
     * @throws Exception
     */
    @Override
    public T findByQuery(String indexName, String type, String query) throws Exception {

        // The query text is sent unchanged as the body of a GET _search, so its own size, sort and
        // filters decide which hit comes first.
        log.info("#%&es_operator_info#%&findByQuery {}", query.replaceAll("\n", ""));
        long beforeTimestamp = System.currentTimeMillis();
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.GET.name(),
                        getIndexTypePath(indexName, type) + "_search",
                        params, entity, new Header[]{});
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("findByQuery result {}", responseBody);
        log.info("#%&es_operator_info#%&saveMap完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);

        T t = null;

        // Walks hits.hits and deserializes only element 0's _source into entityClass. With no
        // hits, or with either key missing, the result stays null.
        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("hits")) {
            JSONObject hitsObjejct = result.getJSONObject("hits");
            if (hitsObjejct.containsKey("hits")) {
                JSONArray resultArray = hitsObjejct.getJSONArray("hits");

                if (null != resultArray && resultArray.size() > 0) {
                    t = JSONObject.parseObject(((JSONObject) resultArray.get(0)).getString("_source"), entityClass);
                }
            }
        }
        return t;
    }


    /**
     * 根据查询语句查询第一条数据
     *
     * @param indexName 索引名称
     * @param type      索引中的类型名称
     * @param query     查询条件语句
     * @return
     * @throws Exception
     */
    public HashMap findMapByQuery(String indexName, String type, String query) throws Exception {

        // Same flow as findByQuery, but the first hit's _source is returned as a plain HashMap
        // with no entity class involved.
        log.info("#%&es_operator_info#%&findByQuery {}", query.replaceAll("\n", ""));
        long beforeTimestamp = System.currentTimeMillis();
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.GET.name(),
                        getIndexTypePath(indexName, type) + "_search",
                        params, entity, new Header[]{});
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("findByQuery result {}", responseBody);
        log.info("#%&es_operator_info#%&findMapByQuery完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);

        HashMap map = null;

        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("hits")) {
            JSONObject hitsObjejct = result.getJSONObject("hits");
            if (hitsObjejct.containsKey("hits")) {
                JSONArray resultArray = hitsObjejct.getJSONArray("hits");

                if (null != resultArray && resultArray.size() > 0) {
                    map = JSONObject.parseObject(((JSONObject) resultArray.get(0)).getString("_source"), HashMap.class);
                }
            }
        }
        return map;
    }

    private String getIndexTypePath(String indexName, String type) {
        // Index "orders" and type "doc" give "/orders/doc/", which callers extend with an id or an
        // endpoint such as "_search".
        return "/" + indexName + "/" + type + "/";
    }

    /**
     * 根据查询语句，获取查询总数，如果大于0，就根据该总数进行所有数据的拉取
     *
     * @param indexName  索引名称
     * @param type       索引中的类型名称
     * @param query      查询条件语句
     * @param clazz      转成什么类型的bean
     * @param <V>        自定义类型
     * @return
     */
    public <V> List<V> selectByQuery(String indexName, String type, String query, Class<V> clazz) {
        // Two requests: a _count to learn how many documents match, then a _search whose size is
        // that count so every match comes back in one response. Returns null when nothing matches
        // or an IOException occurs.
        List<V> list = null;
        try {
            long beforeTimestamp = System.currentTimeMillis();
            log.info("#%&es_operator_info#%&countByQuery {}", query.replaceAll("\n", ""));
            JSONObject jsonObject = JSON.parseObject(query);
            // The copy is taken before sort is removed, so the count body goes without sort while
            // the later search body keeps the caller's sort.
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();
            // _count takes only a query, so a sort key is stripped from the body sent to it.
            jsonObject.remove("sort");
            HttpEntity entity;
            Map<String, String> params = new HashMap<>();
            Response response = null;
            String responseBody = null;
            // 10000 is the fallback size when the count request or its parsing fails for any
            // reason, for instance a count too large to come back as an Integer.
            Integer totalCount = 10000;
            entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            try {
                response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                        getIndexTypePath(indexName, type) + "_count",
                        params, entity, new Header[]{});
                log.info("#%&es_operator_info#%&selectByQuery完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
                responseBody = EntityUtils.toString(response.getEntity());
                totalCount = (Integer) JSONObject.parseObject(responseBody).get("count");
            } catch (Exception e) {
                totalCount = 10000;
            }
            // A count of 0 skips the search and the method returns null.
            if (totalCount > 0) {
                // Overrides any size in the caller's query, e.g. a count of 250 turns into
                // "size":250 on the search body.
                jsonObjectQuery.put("size", totalCount);
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);

                response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                        getIndexTypePath(indexName, type) + "_search",
                        params, entity, new Header[]{});
                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");

                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            // The list is only created when hits exist, so an empty result stays
                            // null rather than an empty list.
                            list = new ArrayList<>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.parseObject(((JSONObject) resultArray.get(i)).getString("_source"), clazz));
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            log.error("#%&es_operator_error#%&根据查询语句搜索对象列表异常", ex);
        }
        return list;
    }

    /**
     * 根据查询语句，获取查询总数，如果大于0，就根据该总数进行所有数据的拉取
     *
     * @param indexName 索引名称
     * @param type      索引中的类型名称
     * @param query     查询条件语句
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<T> selectByQuery(String indexName, String type, String query) {
        // Same count-then-search flow as the overload above, but results go into entityClass and
        // an empty ArrayList is returned instead of null when nothing matches or a request fails.
        List<T> list = new ArrayList<>();
        try {
            long beforeTimestamp = System.currentTimeMillis();
            log.info("#%&es_operator_info#%&countByQuery {}", query.replaceAll("\n", ""));

            JSONObject jsonObject = JSON.parseObject(query);
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();
            jsonObject.remove("sort");


            HttpEntity entity;
            Map<String, String> params = new HashMap<>();
            Response response = null;
            String responseBody = null;
            Integer totalCount = 10000;
            entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            try {
                response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                        getIndexTypePath(indexName, type) + "_count",
                        params, entity, new Header[]{});
                log.info("#%&es_operator_info#%&selectByQuery完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
                responseBody = EntityUtils.toString(response.getEntity());
                totalCount = (Integer) JSONObject.parseObject(responseBody).get("count");
            } catch (Exception e) {
                totalCount = 10000;
            }
            if (totalCount > 0) {
                jsonObjectQuery.put("size", totalCount);
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);

                response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                        getIndexTypePath(indexName, type) + "_search",
                        params, entity, new Header[]{});
                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");

                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            list = new ArrayList<>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.parseObject(((JSONObject) resultArray.get(i)).getString("_source"), entityClass));
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            log.error("#%&es_operator_error#%&根据查询语句搜索对象列表异常", ex);
        }
        return list;
    }

    /**
     * 开启游标查询
     *
     * @param indexName
     * @param type
     * @param query
     * @param cls
     * @param <S>
     * @return 含有游标id的结果以及结果实体的Map
     */
    @Override
    public <S> Map startScroll(String indexName, String type, String query, Class<S> cls) {
        // Opens a scroll and returns a map with "scrollId" (to pass to continueScroll) and
        // "result" (the first batch). Any exception is logged and null is returned.
        try {
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            Map<String, String> params = new HashMap<>(1);
            // scroll=1m keeps the search context alive for one minute between calls; size=3000 is
            // the batch size asked for per round trip.
            params.put("scroll", "1m");
            params.put("size", "3000");

            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.POST.name(), getIndexTypePath(indexName, type) + "_search", params, entity,
                    new Header[]{});
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);

            String scrollId = result.getString("_scroll_id");
            // 第一个hits下标
            JSONObject topHits = result.getJSONObject("hits");

            // 第二个hits下标
            JSONArray secondHits = topHits.getJSONArray("hits");

            List<S> list = new ArrayList<>(secondHits.size());

            if (secondHits.size() > 0) {
                for (int i = 0; i < secondHits.size(); i++) {
                    list.add(JSONObject.parseObject(secondHits.getJSONObject(i).getString("_source"), cls));
                }
            }
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("scrollId", scrollId);
            resultMap.put("result", list);
            return resultMap;
        } catch (Exception e) {
            log.error("#%&es_operator_error#%&开启游标查询时发生错误。", e);
            return null;
        }
    }


    /**
     * 通过游标Id继续进行游标查询
     *
     * @param scrollId
     * @param cls
     * @param <S>
     * @return
     */
    @Override
    public <S> Map continueScroll(String scrollId, Class<S> cls) {
        try {
            // The id is spliced into the body text as given; each call asks for another minute of
            // scroll life.
            String query = "{\n" +
                    "  \"scroll\": \"1m\",\n" +
                    "  \"scroll_id\": \"" + scrollId + "\"\n" +
                    "}";
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            Map<String, String> params = new HashMap<>(1);
            Response response = elasticsearchService.getRestClient().performRequest(
                    HttpMethod.POST.name(), "/_search/scroll", params, entity, new Header[]{});
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);

            // Callers should keep the id returned here for the next call. An empty "result" list
            // means the scroll is exhausted.
            String newScrollId = result.getString("_scroll_id");
            // 第一个hits下标
            JSONObject topHits = result.getJSONObject("hits");

            // 第二个hits下标
            JSONArray secondHits = topHits.getJSONArray("hits");

            List<S> list = new LinkedList<S>();

            if (secondHits.size() > 0) {
                for (int i = 0; i < secondHits.size(); i++) {
                    list.add(JSONObject.parseObject(secondHits.getJSONObject(i).getString("_source"), cls));
                }
            }
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("scrollId", newScrollId);
            resultMap.put("result", list);
            return resultMap;

        } catch (Exception e) {
            log.error("#%&es_operator_error#%&继续进行游标查询时发生错误。", e);
            return null;
        }
    }

    /**
     * 结束scrollId
     *
     * @param scrollIds
     */
    @Override
    public void stopScroll(Set<String> scrollIds) {
        try {
            // For ids x and y the body becomes {"scroll_id":["x","y"]}. An empty set sends an
            // empty array. Errors are logged and not rethrown.
            String query = "{\n" +
                    "    \"scroll_id\" : [\n" +
                    "      " + scrollIds.stream().map(e -> '"' + e + '"').collect(Collectors.joining(", ")) + "\n" +
                    "    ]\n" +
                    "}";
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            Map<String, String> params = new HashMap<>(1);
            elasticsearchService.getRestClient().performRequest(HttpMethod.DELETE.name(), "/_search/scroll", params,
                    entity, new Header[]{});
        } catch (Exception e) {
            log.error("#%&es_operator_error#%&结束游标查询时发生错误。", e);
        }
    }


    /**
     * 根据where条件搜索对象
     */
    @Override
    public List<T> search(String index, String type, List<QueryCondition> queryConditions,
                          LinkedHashMap<String, Boolean> sort, int from, int size) throws Exception {
        // Runs doSearch with no source filter and maps each hit's _source into entityClass. No
        // hits gives an empty list; request errors propagate.
        List<T> list = new ArrayList<>();

        Response response = doSearch(index, type, queryConditions, sort, from, size);

        String responseBody = EntityUtils.toString(response.getEntity());
        JSONObject result = JSONObject.parseObject(responseBody);

        if (result.containsKey("hits")) {
            JSONObject hitsObjejct = result.getJSONObject("hits");

            if (hitsObjejct.containsKey("hits")) {
                JSONArray resultArray = hitsObjejct.getJSONArray("hits");

                if (null != resultArray && resultArray.size() > 0) {
                    for (int i = 0; i < resultArray.size(); i++) {
                        list.add(JSONObject.parseObject(((JSONObject) resultArray.get(i)).getString("_source"), entityClass));
                    }
                }
            }
        }

        return list;
    }

    /***
     * 根据查询条件查询带分页的数据
     * @param indexName
     * @param indexType
     * @param query
     * @param currentPage
     * @param pageSize
     * @return
     */
    public Page<T> selectAllByQueryPage(String indexName, String indexType, String query, int currentPage, int pageSize) {
        // Pages through the matches of a raw query: a _count first, then a _search. A count of 0
        // skips the search and the page is filled with a null list and total 0.
        List<T> list = null;
        Integer totalCount = 0;
        Page page = new Page((long) currentPage, (long) pageSize);
        try {
            log.info("#%&es_operator_info#%&countByQuery {}", query.replaceAll("\n", ""));
            JSONObject jsonObject = JSON.parseObject(query);
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();
            // As in selectByQuery, sort is kept only on the search body, because _count takes only
            // a query.
            jsonObject.remove("sort");
            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            Map params = new HashMap<>();
            Response response = null;
            response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    getIndexTypePath(indexName, indexType) + "_count",
                    params, entity, new Header[]{});
            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("countByQuery result {}", responseBody);
            // Here a failed count gets no fallback. An IOException is rethrown as
            // UncheckedIOException.
            totalCount = (Integer) JSONObject.parseObject(responseBody).get("count");
            if (totalCount > 0) {
                jsonObjectQuery.put("size", totalCount);
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);
                // pageSize and currentPage both 0 means all matches in one response, using the
                // count as size. Otherwise size and from go on the URL, so page 3 with size 20
                // asks for from=40.
                if (pageSize == 0 && currentPage == 0) {

                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                            getIndexTypePath(indexName, indexType) + "_search",
                            params, entity, new Header[]{});
                } else {
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                            getIndexTypePath(indexName, indexType) + "_search" + "?size=" + pageSize + "&from=" + (pageSize * (currentPage - 1)),
                            params, entity, new Header[]{});
                }

                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");

                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            list = new ArrayList<>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.parseObject(((JSONObject) resultArray.get(i)).getString("_source"), entityClass));
                            }
                        }
                    }
                }
            }
            page.setList(list, totalCount);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return page;
    }

    /**
     * Public entry that searches the full document source; the private overload adds field
     * selection.
     */
    public Response doSearch(String index, String type, List<QueryCondition> queryConditions,
                             LinkedHashMap<String, Boolean> sort, int from, int size) throws Exception {
        return doSearch(index, type, queryConditions, null, sort, from, size);
    }

    private Response doSearch(String index, String type, List<QueryCondition> queryConditions,
                              List<String> source, LinkedHashMap<String, Boolean> sort, int from, int size)
            throws Exception {
        // queryCreator owns the JSON shape. This method only sends the query and returns the raw
        // response, whose entity the caller must read.
        String query = queryCreator.createQuery(queryConditions, sort, source, from, size);
        log.info("#%&es_operator_info#%&获得的查询语句是：" + query.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        long beforeTimestamp = System.currentTimeMillis();
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.GET.name(), getIndexTypePath(index, type) + "_search",
                        params, entity, new Header[]{});
        log.info("#%&es_operator_info#%&本次查询es结果所用时间:{}ms", System.currentTimeMillis() - beforeTimestamp);
        return response;
    }

    /**
     * Counts matches for the conditions through _count. The count goes through toString before
     * Long.valueOf, so it parses whether fastjson returns an Integer or a Long.
     */
    @Override
    public long count(String index, String type, List<QueryCondition> queryConditions) throws Exception {
        String query = queryCreator.createQuery(queryConditions);
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Map<String, String> params = new HashMap<>();
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.GET.name(), getIndexTypePath(index, type) + "_count",
                        params, entity, new Header[]{});
        String responseBody = EntityUtils.toString(response.getEntity());
        return Long.valueOf(JSONObject.parseObject(responseBody).get("count").toString());
    }

    /**
     * 根据唯一id搜索对象
     */
    @SuppressWarnings("unchecked")
    @Override
    public T get(String index, String type, String id) throws Exception {

        // get, get with a class, and getById all share doGet and differ only in the target type.
        Response response = doGet(index, type, id);

        String responseBody = EntityUtils.toString(response.getEntity());

        JSONObject result = JSONObject.parseObject(responseBody);
        // A reply without _source yields null instead of an object.
        if (result.containsKey("_source")) {
            return (T) JSONObject.parseObject(result.getString("_source"), entityClass);
        }

        return null;
    }

    private Response doGet(String index, String type, String id) throws IOException {
        Map<String, String> params = new HashMap<>();

        long beforeTimestamp = System.currentTimeMillis();
        // GET /index/type/id fetches one document by id, with no body and no parameters.
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.GET.name(), getIndexTypePath(index, type) + id, params,
                        new Header[]{});
        log.info("#%&es_operator_info#%&doGet完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
        return response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S> S get(String index, String type, String id, Class<S> clazz) throws Exception {

        Response response = doGet(index, type, id);

        String responseBody = EntityUtils.toString(response.getEntity());

        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("_source")) {
            return (S) JSONObject.parseObject(result.getString("_source"), clazz);
        }

        return null;
    }

    /**
     * 根据id删除
     */
    @Override
    public boolean delete(String index, String type, String id) throws Exception {

        // A null or empty id returns false without contacting the server.
        if (id != null && !id.equals("")) {
            Map<String, String> params = refresh(null);
            long beforeTimestamp = System.currentTimeMillis();
            Response response = elasticsearchService.getRestClient()
                    .performRequest(HttpMethod.DELETE.name(), getIndexTypePath(index, type) + id,
                            params, new Header[]{});
            log.info("#%&es_operator_info#%&delete完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as deleted; any other status the client returns gives false.
            return statusCode == RestStatus.OK.getStatus();
        }
        return false;
    }

    /**
     * 根据查询条件删除data
     *
     * @param index
     * @param type
     * @param query
     * @return
     * @throws Exception
     */
    @Override
    public boolean deleteByQuery(String index, String type, String query) throws Exception {

        long beforeTimestamp = System.currentTimeMillis();

        // Deletion uses refresh so removed documents drop out of searches at once.
        Map<String, String> params = refresh(null);
        // Parsing and reserializing checks that the query is a JSON object and compacts it.
        // Malformed text throws before any request is made.
        JSONObject jsonObject = JSON.parseObject(query);
        HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.POST.name(), getIndexTypePath(index, type) + "_delete_by_query",
                        params, entity, new Header[]{});
        log.info("#%&es_operator_info#%&deleteByQuery完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
        int statusCode = response.getStatusLine().getStatusCode();
        // A 200 reply means the request ran; the body, which holds the deleted count and any
        // failures, is not read.
        return statusCode == RestStatus.OK.getStatus();
    }

    @Override
    public boolean deleteByConditions(String index, String type, List<QueryCondition> queryConditions) throws Exception {

        // Builds the query with the one-argument createQuery and hands it to deleteByQuery, which
        // adds refresh.
        String query = queryCreator.createQuery(queryConditions);

        return deleteByQuery(index, type, query);
    }

    @Override
    public <S> List<S> search(String index, String type, List<QueryCondition> queryConditions,
                              LinkedHashMap<String, Boolean> sort, int from, int size, Class<S> clazz) throws Exception {
        // A null source list means the whole _source of each hit is returned.
        return search(index, type, queryConditions, null, sort, from, size, clazz);
    }

    @Override
    public <S> List<S> search(String index, String type, List<QueryCondition> queryConditions,
                              List<String> source, LinkedHashMap<String, Boolean> sort, int from, int size,
                              Class<S> clazz) throws Exception {
        List<S> list = new ArrayList<>();

        Response response = doSearch(index, type, queryConditions, source, sort, from, size);

        String responseBody = EntityUtils.toString(response.getEntity());
        // IgnoreNotMatch lets fastjson skip fields in the reply that do not match the target class
        // instead of failing on them.
        JSONObject result = JSONObject.parseObject(responseBody, Feature.IgnoreNotMatch);

        if (result.containsKey("hits")) {
            JSONObject hitsObjejct = result.getJSONObject("hits");

            if (hitsObjejct.containsKey("hits")) {
                JSONArray resultArray = hitsObjejct.getJSONArray("hits");

                if (null != resultArray && resultArray.size() > 0) {
                    for (int i = 0; i < resultArray.size(); i++) {
                        // Each hit's _source is written back out with null values kept and then
                        // parsed into clazz, so explicit nulls reach the bean's setters.
                        list.add(JSONObject.parseObject(JSON.toJSONString(resultArray.getJSONObject(i).get("_source"),
                                SerializerFeature.WriteMapNullValue), clazz, Feature.IgnoreNotMatch));
                    }
                }
            }
        }

        return list;
    }

    @Override
    public <S> S getByConditions(String index, String type, List<QueryCondition> queryConditions, Class<S> clazz)
            throws Exception {

        // Uses no sort and passes 0 for from and size; queryCreator decides what a size of 0
        // means. Only the first hit, if any, is returned.
        Response response = doSearch(index, type, queryConditions, null, 0, 0);

        String responseBody = EntityUtils.toString(response.getEntity());
        JSONObject result = JSONObject.parseObject(responseBody);

        if (result.containsKey("hits")) {
            JSONObject hitsObjejct = result.getJSONObject("hits");

            if (hitsObjejct.containsKey("hits")) {
                JSONArray resultArray = hitsObjejct.getJSONArray("hits");

                if (null != resultArray && resultArray.size() > 0) {
                    return JSONObject.parseObject(((JSONObject) resultArray.get(0)).getString("_source"), clazz);
                }
            }
        }
        return null;
    }

    /**
     * 根据查询语句查询聚合结果
     *
     * @param index
     * @param type
     * @param query
     * @return
     * @throws Exception
     */
    public JSONObject aggsByQuery(String index, String type, String query) throws Exception {

        // POSTs the query to _search and returns the "aggregations" object of the reply as is, or
        // null when the reply has none.
        log.info("#%&es_operator_info#%&findByQuery {}", query.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Map params = new HashMap<>();
        long beforeTimestamp = System.currentTimeMillis();
        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(),
                getIndexTypePath(index, type) + "_search",
                params, entity, new Header[]{});
        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("findByQuery result {}", responseBody);
        log.info("#%&es_operator_info#%&aggsByQuery完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);

        T t = null;

        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("aggregations")) {
            JSONObject hitsObjejct = result.getJSONObject("aggregations");
            return hitsObjejct;
        }
        return null;
    }

    /**
     * Runs a paged _search on a path with no index or type segment. from is pageSize times
     * (currentPage minus 1), so page 1 of 10 gives from 0 and page 4 gives from 30.
     */
    public Page<T> selectByQueryPage(String query, long currentPage, long pageSize) {
        List<T> list = null;
        Integer totalCount = 0;
        Page page = new Page(currentPage, pageSize);
        try {

            log.info("#%&es_operator_info#%&countByQuery {}", query.replaceAll("\n", ""));
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
            long beforeTimestamp = System.currentTimeMillis();
            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    "_search" + "?size=" + pageSize + "&from=" + (pageSize * (currentPage - 1)),
                    Maps.newHashMap(), entity, new Header[]{});
            log.info("#%&es_operator_info#%&selectByQueryPage完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                // hits.total is cast to Integer and used as the page total, so it must come back
                // as a plain number.
                totalCount = (Integer) hitsObjejct.get("total");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (resultArray != null && resultArray.size() > 0) {
                        list = new ArrayList<>(totalCount);
                        for (int i = 0; i < resultArray.size(); i++) {
                            list.add(JSONObject.parseObject(((JSONObject) resultArray.get(i)).getString("_source"), entityClass));
                        }
                    }
                }
            }
            // If no hits are found, list stays null and that is what the page receives along with
            // the total. An IOException skips this, prints the trace and returns the page
            // unfilled.
            page.setList(list, totalCount);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return page;
    }


    /**
     * 根据查询语句执行 _update_by_query，无失败记录时返回true
     *
     * @param indexName
     * @param type
     * @param query
     * @return
     * @throws IOException
     */
    public Boolean deleteIncidentLog(String indexName, String type, String query) throws IOException {
        // Sends the query body to _update_by_query without refresh and reports success from the
        // reply's failures array.
        long beforeTimestamp = System.currentTimeMillis();
        log.info("#%&es_operator_info#%&deleteIncidentLog query is  {}", query.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Response response = elasticsearchService.getRestClient()
                .performRequest(HttpMethod.POST.name(), getIndexTypePath(indexName, type) + "_update_by_query",
                        new HashMap(), entity, new Header[]{});
        String responseBody = EntityUtils.toString(response.getEntity());
        JSONObject result = JSONObject.parseObject(responseBody);
        log.debug("findByQuery result {}", responseBody);
        log.info("#%&es_operator_info#%&deleteIncidentLog完成时间是：{}ms", System.currentTimeMillis() - beforeTimestamp);
        // The reply must contain a failures array: an empty one gives true, and a missing one
        // throws NullPointerException.
        return result.getJSONArray("failures").size() == 0;

    }

    private String getNextId() {
        // A random UUID in its standard 36-character text form, used as the id for new documents.
        return UUID.randomUUID().toString();
    }

    public TermsAggregationBuilder buildTermsAggregationBuilder(List<String> aggregationFields) {
        // For fields ["a","b"] the Painless script becomes
        // doc['a.keyword'].value+'_'+doc['b.keyword'].value, so each bucket key is the joined
        // values. Every field needs a .keyword subfield.
        String content = aggregationFields.stream().map(one -> String.format("doc['%s.keyword'].value", one)).collect(Collectors.joining("+'_'+"));
        // The aggregation is named by joining the fields with underscores, e.g. "a_b"; callers
        // look up the result under that name.
        String groupName = String.join("_", aggregationFields);
        TermsAggregationBuilder builder = AggregationBuilders.terms(groupName);
        builder.script(new Script(ScriptType.INLINE, "painless", content, new HashMap<>()));
        // At most 1000 buckets come back; further combinations are cut off.
        builder.size(1000);
        return builder;
    }

    @Override
    public T getById(String index, String type, String id) throws Exception {
        // Same lookup as get(index, type, id), returning null when the reply has no _source.
        Response response = doGet(index, type, id);

        String responseBody = EntityUtils.toString(response.getEntity());

        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("_source")) {
            return JSONObject.parseObject(result.getString("_source"), entityClass);
        }

        return null;
    }
}
