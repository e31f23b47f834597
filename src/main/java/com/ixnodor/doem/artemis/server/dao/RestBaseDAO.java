/*
 * Stores, updates, deletes and queries JSON documents of one entity type through the low-level
 * REST client obtained from ElasticsearchService, using fastjson for both writing and reading.
 * Most methods build a request body, send it to the path /indexName/type/ plus an endpoint such as
 * _search, _count, _update or _delete_by_query, then read the hits array and turn each _source
 * into the entity class found by reflection on the subclass's generic argument. Paged and "all"
 * reads first ask _count for the total and then search with that size. Scroll reads go
 * startScroll, then continueScroll with each returned scroll id, then stopScroll. The bulk save
 * methods share static write counters across every instance and log throughput at most about once
 * per second.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixnodor.doem.artemis.server.integration.ElasticsearchService;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.Page;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.netty.handler.codec.http.HttpMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Subclasses bind T by extending with a concrete type argument, for example RestBaseDAO<Book>.
 * That binding is what entityClass is resolved from, and the instance's indexName and type fields
 * choose where documents go.
 */
public class RestBaseDAO<T extends BaseEntity> implements Serializable {

    private final static Logger log = LoggerFactory.getLogger(RestBaseDAO.class);

    private static final long serialVersionUID = 9099927245992784541L;
    /**
     * indexName and type together build the path returned by getIndexTypePath, so they must be set
     * before the query, update and save methods are used.
     */
    protected String indexName;
    protected String type;

    /**
     * Taken from the shared ElasticsearchService instance in the constructor; every request in
     * this class goes through its REST client.
     */
    protected ElasticsearchService elasticsearchService;

    /**
     * Resolved during construction from the runtime class. A subclass declared as extends
     * RestBaseDAO<Book> yields Book, while a plain new RestBaseDAO<Book>() has Object as its
     * non-generic superclass and yields Object.class. Every hit deserialization that takes no
     * explicit class uses this value.
     */
    public Class<T> entityClass = this.getSuperClassGenricType(getClass(), 0);

    /**
     * entityClass has already been resolved by its field initializer when this body runs.
     */
    public RestBaseDAO() {
        elasticsearchService = ElasticsearchService.getInstance();
    }

    /**
     * 通过反射, 获得定义Class时声明的父类的范型参数的类型. 如public BookManager extends GenricManager<Book>
     *
     * @param clazz clazz The class to introspect
     * @param index the Index of the generic ddeclaration,start from 0.
     */
    @SuppressWarnings("unchecked")
    private Class getSuperClassGenricType(Class clazz, int index) {

        // Each of the three checks below falls back to Object.class with a warning instead of
        // throwing: a non-generic superclass, an index outside the argument list, and an argument
        // that is not a plain Class, such as a type variable or a nested generic like List<Book>.
        Type genType = clazz.getGenericSuperclass();

        if (!(genType instanceof ParameterizedType)) {
            log.warn("{}'s superclass not ParameterizedType", clazz.getSimpleName());
            return Object.class;
        }

        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();

        // With one type argument, only index 0 passes this check; 1 or -1 returns Object.class.
        if (index >= params.length || index < 0) {
            log.warn("Index: {}, Size of {}'s Parameterized Type: {}",
                    index, clazz.getSimpleName(), params.length);
            return Object.class;
        }

        if (!(params[index] instanceof Class)) {
            log.warn("{} not set the actual class on superclass generic parameter.",
                    clazz.getSimpleName());
            return Object.class;
        }

        return (Class) params[index];
    }

    /**
     * A random UUID string, used as the document id when an entity has none.
     */
    private String getNextId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates the index only when a HEAD request for it answers 404, so any other answer leaves an
     * existing index untouched. The body carries the given shard and replica counts plus the
     * mappings read from the classpath, and nothing is sent when no mappings come back.
     */
    public void createIndex(String indexName, int shards, int replica) {

        try {
            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.HEAD.name(), "/" + indexName, Maps.newHashMap());
            if (response.getStatusLine().getStatusCode() == 404) {
                Map<String, Object> entityM = new HashMap<>();
                Map<String, Object> settings = new HashMap<>();
                settings.put("number_of_shards", shards);
                settings.put("number_of_replicas", replica);
                entityM.put("settings", settings);
                try {
                    // Failures reading the mapping file or sending the PUT are caught here and
                    // logged, so the caller sees no exception. An IOException from the HEAD
                    // request is printed to standard error and also swallowed.
                    Map<String, Object> mappings = readMappings(indexName);
                    if (mappings != null) {
                        entityM.put("mappings", mappings);
                        entityM.put("include_type_name", true);
                        HttpEntity entity = new NStringEntity(JSON.toJSONString(entityM), ContentType.APPLICATION_JSON);
                        elasticsearchService.getRestClient().performRequest(HttpMethod.PUT.name(), "/" + indexName, Maps.newHashMap(), entity);
                    }
                } catch (Exception e) {
                    log.error("读取mappings文件异常，index：{},e：{}", indexName, e);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads index-mapping/<indexName>.json from the classpath and parses it into a map; for index
     * "orders" that is index-mapping/orders.json. Lines are joined without separators, which still
     * gives valid JSON because line breaks can only sit as whitespace between tokens. A missing
     * file surfaces as an exception from getInputStream.
     */
    public Map<String, Object> readMappings(String indexName) throws Exception {
        Resource resource = new ClassPathResource("index-mapping/" + indexName + ".json");
        InputStream fileInputStream = resource.getInputStream();
        if(fileInputStream != null){
            String mappingStr = "";
            InputStreamReader read = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;
            while((lineTxt = bufferedReader.readLine()) != null){
                mappingStr += lineTxt;
            }
            read.close();
            Map<String, Object> mappings = new HashMap<>();
            // JSON.parseObject returns a JSONObject, which is itself a Map, so the cast keeps the
            // parsed tree as the result.
            mappings = (Map<String, Object>) JSON.parseObject(mappingStr);

            return mappings;
        }
        return null;
    }

    /**
     * 添加entity.
     *
     * @param indexName 索引名称
     * @param type      索引type
     * @param t         实体
     * @throws Exception
     */
    public String save(String indexName, String type, T t) throws Exception {
        // Fills a missing id in place, so the caller's object carries the same UUID that is
        // returned.
        if (t.getId() == null) {
            t.setId(getNextId());
        }

        // DisableCircularReferenceDetect writes repeated object references out in full rather than
        // as fastjson "$ref" markers, which keeps the stored document plain JSON.
        String entityJson = JSON.toJSONString(t, SerializerFeature.DisableCircularReferenceDetect);
        log.info("add entity {}", entityJson);
        HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);

        // refresh=true makes the document searchable as soon as this call returns.
        Map params = refresh(null);

        // The target is getIndexTypePath() plus the id, built from the instance's indexName and
        // type fields. A PUT to an existing id replaces that document.
        elasticsearchService.getRestClient().performRequest(HttpMethod.PUT.name(), getIndexTypePath() + t.getId(),
                params, entity);
        return t.getId();
    }

    /**
     * Same serialization and id handling as save, but returns the id before the write completes,
     * so a failed write shows up only in the log. The listener captures params and entity, so its
     * resend uses identical input.
     */
    public String saveAsync(final String indexName, final String type, final T t) {
        if (t.getId() == null) {
            t.setId(getNextId());
        }

        String entityJson = JSON.toJSONString(t, SerializerFeature.DisableCircularReferenceDetect);
        log.debug("add entity {}", entityJson);

        HttpEntity entity = new NStringEntity(entityJson, ContentType.APPLICATION_JSON);
        Map params = refresh(null);
        elasticsearchService.getRestClient().performRequestAsync(HttpMethod.PUT.name(), getIndexTypePath()
                + t.getId(), params, entity, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
            }

            @Override
            public void onFailure(Exception e) {
                log.error("Batch save async error,", e);
                // The retry resends the same entity under the same id, once, so a later success
                // overwrites the document rather than adding a second one.
                elasticsearchService.getRestClient().performRequestAsync(HttpMethod.PUT.name(), getIndexTypePath()
                        + t.getId(), params, entity, RETRY_FAILURE_LOGGER);
            }
        });

        return t.getId();
    }

    /**
     * Listener of a request resent once after a failure: a second failure is only logged.
     */
    private static final ResponseListener RETRY_FAILURE_LOGGER = new ResponseListener() {
        @Override
        public void onSuccess(Response response) {
        }

        @Override
        public void onFailure(Exception e) {
            log.error("Save async retry error,", e);
        }
    };

    //记录次数
    private static long startTime = 0;
    /**
     * Static, so these counters are shared by every instance and subclass. writtenSinceLastLog is
     * cleared each time a throughput line is logged, while writtenTotal only grows. Because
     * startTime starts at 0, the first batch always logs.
     */
    private static long writtenSinceLastLog = 0;//一秒钟写入数据个数

    private static long writtenTotal = 0;//共写入数据个数

    /**
     * Sends the list as one _bulk request with routing set to parentId, so every document in it
     * goes to the shard of that parent. The counters add list.size(), which includes items that
     * buildHttpEntity skipped for lacking an id.
     */
    public <S> void batchSaveChildren(String indexName, String type, List<S> list, String parentId) throws Exception {
        HttpEntity entity = this.buildHttpEntity(indexName, type, list);

        Map<String, String> params = new HashMap<String, String>();
        params.put("routing", parentId);
        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), "_bulk", params, entity);
        // Logging is throttled by wall clock. With startTime at 10,000 ms, a batch finishing at
        // 10,600 only adds to the counts. One finishing at 11,200 logs the running count, moves
        // startTime to 11,200 and clears writtenSinceLastLog.
        writtenSinceLastLog += list.size();
        writtenTotal += list.size();
        long endTime = System.currentTimeMillis();
        if ((endTime - startTime) >= 1000L) {
            log.debug("list.size:" + list.size() + " ,es写入数据每秒：" + writtenSinceLastLog + " ,共写入数据：" + writtenTotal);
            startTime = endTime;
            writtenSinceLastLog = 0;
        }
    }

    /**
     * Same as batchSaveChildren without routing. The _bulk path names no index, so indexName and
     * type reach the request only through the action lines built from them in buildHttpEntity.
     */
    public <S> void batchSave(String indexName, String type, List<S> list) throws Exception {
        HttpEntity entity = this.buildHttpEntity(indexName, type, list);

        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), "_bulk", new HashMap(), entity);
        writtenSinceLastLog += list.size();
        writtenTotal += list.size();
        long endTime = System.currentTimeMillis();
        if ((endTime - startTime) >= 1000L) {
            log.debug("list.size:" + list.size() + " ,es写入数据每秒：" + writtenSinceLastLog + " ,共写入数据：" + writtenTotal);
            startTime = endTime;
            writtenSinceLastLog = 0;
        }
	}

    /**
     * 批量保存es
     * @param indexName
     * @param type
     * @param list
     * @param <S>
     */
    public <S> void batchSaveAsync(final String indexName, final String type, final List<S> list) {

        // The body is built once and reused by the retry, so a resend carries exactly the same
        // documents and ids.
        HttpEntity entity = buildHttpEntity(indexName, type, list);

        elasticsearchService.getRestClient().performRequestAsync(HttpMethod.POST.name(), "_bulk", new HashMap(), entity, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                log.info("此次保存成功!");
            }

            @Override
            public void onFailure(Exception e) {
                log.info("Batch save async error,", e);
                log.error("Batch save async error,", e);
                e.printStackTrace();
                // The retry resends the same bulk body, with the same ids, once. It is not added
                // to the counters below again.
                elasticsearchService.getRestClient().performRequestAsync(HttpMethod.POST.name(), "_bulk", new HashMap(), entity, RETRY_FAILURE_LOGGER);
            }
        });
        // Counted as soon as the request is handed to the client, before its outcome is known, so
        // these totals include batches that later fail.
        writtenSinceLastLog += list.size();
        writtenTotal += list.size();
        long endTime = System.currentTimeMillis();
        if ((endTime - startTime) >= 1000L) {
            log.debug("list.size:" + list.size() + " ,es写入数据每秒：" + writtenSinceLastLog + " ,共写入数据：" + writtenTotal);
            startTime = endTime;
            writtenSinceLastLog = 0;
        }
    }

    /**
     * Builds the newline-delimited _bulk body: for each element, one action line from
     * QueryBuilder.generateBulkObject and one line with the element's JSON. Ids come from
     * BaseEntity.getId() or a Map's "id" entry. Any other element type, and any null or empty id,
     * is skipped. With three entities where the second has no id, the body holds four lines plus a
     * closing empty line.
     */
    @NotNull
    private <S> HttpEntity buildHttpEntity(String indexName, String type, List<S> list) {
        StringBuilder bulkInsertJson = new StringBuilder();
        for (S object : list) {
            String id = null;
            if (object instanceof BaseEntity) {
                id = ((BaseEntity) object).getId();
            } else if (object instanceof Map) {
                id = (String) ((Map) object).get("id");
            }
            if (null == id || id.equals(""))
                continue;

            String insertJson = QueryBuilder.generateBulkObject(indexName, type, id).toJSONString();
            bulkInsertJson.append(insertJson + "\n");
            // JSONObject.toJSON turns the element into a fastjson tree whose string form is
            // compact and on one line. A line break inside it would split the document across bulk
            // lines.
            bulkInsertJson.append(JSONObject.toJSON(object) + "\n");
        }
        bulkInsertJson.append("\n");

        log.debug("add entities {}", bulkInsertJson);

        HttpEntity entity = new NStringEntity(bulkInsertJson.toString(), ContentType.APPLICATION_JSON);
        return entity;
    }

    /**
     * Adds refresh=true to the given map, or to a new one when map is null, and returns that same
     * map. Callers then add further parameters to it.
     */
    private Map refresh(Map map) {
        if (null == map) {
            map = new HashMap();
        }
        map.put("refresh", "true");
        return map;
    }

    /**
     * Sends updateQuery unchanged as the body of a partial update of the document with this id,
     * with refresh=true. Newlines are removed only in the log line, not in what is sent.
     */
    public void update(String id, String updateQuery) throws Exception {
        log.debug("update id {} entity {}", id, updateQuery.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(updateQuery, ContentType.APPLICATION_JSON);

        Map params = refresh(null);

        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), getIndexTypePath() + id
                        + "/_update", params,
                entity);
    }

    /**
     * Builds an update-by-query body from two maps: a painless script made by
     * QueryBuilder.getUpdateScriptString from updateMap, and a query made by QueryBuilder.andQuery
     * from queryMap.
     */
    public void updateByQuery(Map<String, Object> updateMap, Map<String, Object> queryMap) throws Exception {
        String updateQuery = null;
        JSONObject updateObject = new JSONObject();
        JSONObject script = new JSONObject();
        script.put("lang", "painless");
        script.put("source", QueryBuilder.getUpdateScriptString(updateMap));
        updateObject.put("script", script);
        updateObject.put("query", QueryBuilder.andQuery(queryMap));
        updateQuery = JSON.toJSONString(updateObject);
        log.debug("update by query {}", updateQuery.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(updateQuery, ContentType.APPLICATION_JSON);

        Map params = refresh(null);
        // scroll_size 100 makes the server process matches in batches of 100. conflicts=proceed
        // lets it carry on past documents whose version changed meanwhile instead of stopping the
        // whole update.
        params.put("scroll_size", "100");
        params.put("conflicts", "proceed");
        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), getIndexTypePath()
                + "_update_by_query", params, entity);
        // A separate refresh of the whole index follows, so the updated documents are visible to
        // searches made after this method returns.
        elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), indexName + "/_refresh");

    }

    /**
     * Returns the first hit's _source as entityClass, or null when the response has no hits. Any
     * further hits are ignored, so which one counts as first depends on the query's ordering.
     */
    public T findByQuery(String query) throws Exception {
        log.debug("findByQuery {}", query.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

        Map params = new HashMap();

        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                getIndexTypePath()
                        + "_search",
                params,
                entity);

        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("findByQuery result {}", responseBody);
        T t = null;
        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("hits")) {
            JSONObject hitsObjejct = result.getJSONObject("hits");
            if (hitsObjejct.containsKey("hits")) {
                JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                if (null != resultArray && resultArray.size() > 0) {

                    // _source is taken as a string and parsed again into entityClass, so fields
                    // absent from the document stay at their Java defaults.
                    t = JSONObject.parseObject(((JSONObject) resultArray.get(0)).getString("_source"), entityClass);
                }
            }
        }
        return t;
    }

    /**
     * For indexName "orders" and type "doc" this yields "/orders/doc/". Callers append an id or an
     * endpoint such as _search.
     */
    public String getIndexTypePath() {
        return "/" + indexName + "/" + type + "/";
    }

    /**
     * Returns the deserialized hits of one _search call. When nothing matched or an IOException
     * occurred, the result is null, not an empty list. Only the hits the response carries are
     * returned, so the query's size decides how many.
     */
    public List<T> selectByQuery(String query) {

        List<T> list = null;
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            Map params = new HashMap();

            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    getIndexTypePath()
                            + "_search",
                    params,
                    entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("countByQuery result {}", responseBody);
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (null != resultArray && resultArray.size() > 0) {
                        list = new ArrayList<T>();
                        for (int i = 0; i < resultArray.size(); i++) {
                            list.add(JSONObject.parseObject(resultArray.getJSONObject(i).getString("_source"), entityClass));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Deletes every document matching query under getIndexTypePath(), with refresh=true. Parsing
     * and re-serializing the query rejects malformed JSON before any request is sent. An
     * IOException is rethrown as UncheckedIOException.
     */
    public void deleteByQuery(String indexName, String type, String query) {

        Map params = refresh(null);
        JSONObject jsonObject = JSON.parseObject(query);
        HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
        try {
            elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), getIndexTypePath() + "_delete_by_query",
                    params, entity);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Like selectByQuery, but converts each hit's _source object into the given class with
     * toJavaObject, so any class can be read from this index. The list is presized from a "count"
     * field of the search response, which getIntValue reads as 0 when it is absent; that value
     * only affects initial capacity. An IOException is logged and yields null.
     */
    public <V> List<V> selectByQuery(String query, Class<V> clazz) {

        List<V> list = null;
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));
            JSONObject jsonObject = JSON.parseObject(query);
            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            Map params = new HashMap();

            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    getIndexTypePath()
                            + "_search", params, entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            if (result.containsKey("hits")) {
                int totalCount = result.getIntValue("count");
                JSONObject hitsObjejct = result.getJSONObject("hits");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (null != resultArray && resultArray.size() > 0) {
                        list = new ArrayList<V>(totalCount);
                        for (int i = 0; i < resultArray.size(); i++) {
                            list.add(JSONObject.toJavaObject(resultArray.getJSONObject(i).getJSONObject("_source"), clazz));
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("query data from ES error", e);
        }
        return list;
    }

    /**
     * Asks the _count endpoint how many documents match, and returns 0 when an IOException occurs.
     * Unlike the methods below that count first, this one does not strip sort; the body is sent as
     * given after a parse and re-serialize round trip.
     */
    public int countByQuery(String query) {
        int count = 0;
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));
            JSONObject jsonObject = JSON.parseObject(query);
            Map params = new HashMap();

            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);
            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    getIndexTypePath() + "_count", params,  entity);
            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);
            count = result.getInteger("count");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Makes one _search without a prior count, so the number of hits is whatever size the query
     * asks for. Returns null when nothing matched or on an IOException.
     */
    public List<T> selectAllByQueryWithOutCount(String query) {

        List<T> list = null;
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));

            JSONObject jsonObject = JSON.parseObject(query);

            // The body sent below is built from this clone, so any sort in the query stays in the
            // search.
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();

            jsonObject.remove("sort");
            Map params = new HashMap();
            HttpEntity entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);
            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    getIndexTypePath() + "_search",
                    params,
                    entity);

            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject result = JSONObject.parseObject(responseBody);

            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (null != resultArray && resultArray.size() > 0) {
                        list = new ArrayList<T>();
                        for (int i = 0; i < resultArray.size(); i++) {
                            list.add(JSONObject.toJavaObject(resultArray.getJSONObject(i).getJSONObject("_source"), entityClass));
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("query data from ES error", e);
        }
        return list;
    }

    /**
     * Fetches every match in two requests: a _count with sort stripped, then a _search whose size
     * is set to that count, so a count of 250 sends "size": 250. Returns null when the count is 0,
     * when no hits come back, or on an IOException.
     */
    public List<T> selectAllByQuery(String query) {

        List<T> list = null;
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));
            JSONObject jsonObject = JSON.parseObject(query);

            // The clone keeps sort for the later search, while sort is removed from the original
            // before it is sent to _count.
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();

            jsonObject.remove("sort");

            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            Map params = new HashMap();

            Response response = null;

            response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath() + "_count", params, entity);

            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("countByQuery result {}", responseBody);
            JSONObject object = JSONObject.parseObject(responseBody);
            int totalCount = object.getIntValue("count");

            if (totalCount > 0) {
                jsonObjectQuery.put("size", totalCount);
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);
                response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                        getIndexTypePath()
                                + "_search",
                        params,
                        entity);

                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");
                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            list = new ArrayList<T>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.toJavaObject(resultArray.getJSONObject(i).getJSONObject("_source"), entityClass));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("query data from ES error", e);
        }
        return list;
    }

    /**
     * Counts matches first, then returns one page. With pageSize and currentPage both 0 it fetches
     * all matches. Otherwise it adds size and from to the URL, with from = pageSize * (currentPage
     * - 1), so currentPage counts from 1: page 3 with pageSize 20 gives from 40, hits 41 to 60.
     */
    public Page<T> selectAllByQueryPage(String query, int currentPage, int pageSize) {

        List<T> list = null;
        Integer totalCount = 0;
        Page<T> page = new Page<T>(currentPage, pageSize);
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));

            JSONObject jsonObject = JSON.parseObject(query);
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();

            jsonObject.remove("sort");

            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            Map params = new HashMap();

            Response response = null;

            response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath() + "_count", params, entity);

            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("countByQuery result {}", responseBody);
            // The count is cast directly to Integer. When it is 0, no search is made and the page
            // gets a null list with total 0. On an IOException, setList is never reached.
            totalCount = (Integer) JSONObject.parseObject(responseBody).get("count");

            if (totalCount > 0) {
                // size in the body is set to the full count; in the paged branch the URL also
                // carries size and from.
                jsonObjectQuery.put("size", totalCount);
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);
                if (pageSize == 0 && currentPage == 0) {
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                            getIndexTypePath()
                                    + "_search",
                            params,
                            entity);
                } else {
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                            getIndexTypePath()
                                    + "_search?size=" + pageSize + "&from=" + pageSize * (currentPage - 1),
                            params,
                            entity);
                }

                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");
                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            list = new ArrayList<T>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.parseObject(resultArray.getJSONObject(i).getString("_source"), entityClass));
                            }
                        }
                    }
                }
            }
            page.setList(list, totalCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Same count-then-page flow as the previous overload, but each hit is deserialized into clazz
     * instead of entityClass.
     */
    public <V> Page<V> selectAllByQueryPage(String query, int currentPage, int pageSize, Class<V> clazz) {

        List<V> list = null;
        Integer totalCount = 0;
        Page<V> page = new Page<V>(currentPage, pageSize);
        try {
            log.debug("countByQuery {}", query);

            JSONObject jsonObject = JSON.parseObject(query);
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();

            jsonObject.remove("sort");

            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            Map params = new HashMap();

            Response response = null;

            response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath() + "_count", params, entity);

            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("countByQuery result {}", responseBody);
            totalCount = (Integer) JSONObject.parseObject(responseBody).get("count");

            if (totalCount > 0) {
                jsonObjectQuery.put("size", totalCount);
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);
                if (pageSize == 0 && currentPage == 0) {
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                            getIndexTypePath()
                                    + "_search",
                            params,
                            entity);
                } else {
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                            getIndexTypePath()
                                    + "_search?size=" + pageSize + "&from=" + pageSize * (currentPage - 1),
                            params,
                            entity);
                }

                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");
                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            list = new ArrayList<V>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.parseObject(resultArray.getJSONObject(i).getString("_source"), clazz));
                            }
                        }
                    }
                }
            }
            page.setList(list, totalCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Pages with a single _search and no _count request. size and from go in the URL, computed as
     * in selectAllByQueryPage, and the total comes from hits.total. Both request time and
     * conversion time are logged at info level.
     */
    public Page<T> selectByQueryPage(String query, long currentPage, long pageSize) {

        List<T> list = null;
        Integer totalCount = 0;
        Page<T> page = new Page<T>(currentPage, pageSize);
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));

            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            // This local startTime is separate from the static throughput field of the same name,
            // which this method leaves unchanged.
            long startTime = System.currentTimeMillis();

            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                    getIndexTypePath() + "_search?size=" + pageSize + "&from=" + pageSize * (currentPage - 1), Maps.newHashMap(), entity);


            long endTime1 = System.currentTimeMillis();

            log.info("==================查询es的时间： " + (endTime1 - startTime) + "ms");


            String responseBody = EntityUtils.toString(response.getEntity());

            JSONObject result = JSONObject.parseObject(responseBody);

            if (result.containsKey("hits")) {
                JSONObject hitsObjejct = result.getJSONObject("hits");
                // The cast requires hits.total to be a plain number in the response.
                totalCount = (Integer) hitsObjejct.get("total");

                if (hitsObjejct.containsKey("hits")) {
                    JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                    if (null != resultArray && resultArray.size() > 0) {
                        list = new ArrayList<T>(totalCount);
                        for (int i = 0; i < resultArray.size(); i++) {
                            list.add(JSONObject.parseObject(resultArray.getJSONObject(i).getString("_source"), entityClass));
                        }
                    }
                }
            }
            long endTime2 = System.currentTimeMillis();
            log.info("==================所有数据类型转换的时间： " + (endTime2 - endTime1) + "ms");
            page.setList(list, totalCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Count-then-page like selectAllByQueryPage, but the caller passes the from offset directly as
     * fromIndex, and currentPage only feeds the Page and the fetch-all check. _source is limited
     * to the id field, so each returned entity has only its id filled and its other fields at
     * their defaults.
     */
    public Page<T> selectAllByQueryPage(String query, int fromIndex, int currentPage, int pageSize) {
        List<T> list = null;
        Integer totalCount = 0;
        Page<T> page = new Page<T>(currentPage, pageSize);
        try {
            log.debug("countByQuery {}", query.replaceAll("\n", ""));

            JSONObject jsonObject = JSON.parseObject(query);
            JSONObject jsonObjectQuery = (JSONObject) jsonObject.clone();

            jsonObject.remove("sort");

            HttpEntity entity = new NStringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

            Map params = new HashMap();

            Response response = null;

            response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath() + "_count", params, entity);

            String responseBody = EntityUtils.toString(response.getEntity());
            log.debug("countByQuery result {}", responseBody);
            totalCount = (Integer) JSONObject.parseObject(responseBody).get("count");

            if (totalCount > 0) {
                jsonObjectQuery.put("size", totalCount);
                jsonObjectQuery.put("_source", Lists.newArrayList("id"));

                log.info("query sql:{}", jsonObjectQuery.toJSONString());
                entity = new NStringEntity(jsonObjectQuery.toJSONString(), ContentType.APPLICATION_JSON);
                if (pageSize == 0 && currentPage == 0) {
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath() + "_search", params, entity);
                } else {
                    // fromIndex is used as given, so fromIndex 40 with pageSize 20 returns hits 41
                    // to 60 whatever currentPage holds.
                    response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(), getIndexTypePath()
                            + "_search?size=" + pageSize + "&from=" + fromIndex, params, entity);
                }

                responseBody = EntityUtils.toString(response.getEntity());
                JSONObject result = JSONObject.parseObject(responseBody);

                if (result.containsKey("hits")) {
                    JSONObject hitsObjejct = result.getJSONObject("hits");
                    if (hitsObjejct.containsKey("hits")) {
                        JSONArray resultArray = hitsObjejct.getJSONArray("hits");
                        if (null != resultArray && resultArray.size() > 0) {
                            list = new ArrayList<T>(totalCount);
                            for (int i = 0; i < resultArray.size(); i++) {
                                list.add(JSONObject.parseObject(resultArray.getJSONObject(i).getString("_source"), entityClass));
                            }
                        }
                    }
                }
            }
            page.setList(list, totalCount);
        } catch (IOException e) {
            log.error("Query data error, selectAllByQueryPage.", e);
        }
        return page;
    }


    /**
     * Sends the query as a POST _search and returns only its aggregations object, or null when the
     * response has none. The hits are discarded.
     */
    public JSONObject aggsByQuery(String query) throws Exception {
        log.debug("findByQuery {}", query.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

        Map params = new HashMap();

        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(),
                getIndexTypePath()
                        + "_search",
                params,
                entity);

        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("findByQuery result {}", responseBody);

        JSONObject result = JSONObject.parseObject(responseBody);
        if (result.containsKey("aggregations")) {
            JSONObject hitsObjejct = result.getJSONObject("aggregations");
            return hitsObjejct;
        }
        return null;
    }

    /**
     * Sends the same kind of search as GET and returns the whole parsed response, hits and
     * aggregations alike, for the caller to pick from.
     */
    public JSONObject aggsByQueryForGet(String query) throws Exception {
        log.debug("findByQuery {}", query.replaceAll("\n", ""));
        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

        Map params = new HashMap();

        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.GET.name(),
                getIndexTypePath()
                        + "_search",
                params,
                entity);

        String responseBody = EntityUtils.toString(response.getEntity());
        log.debug("findByQuery result {}", responseBody);

        JSONObject result = JSONObject.parseObject(responseBody);

        return result;
    }

    /**
     * Posts query as a partial update of document id and returns true only for status 200. The
     * response body is read inside the debug call's arguments, so it is consumed even when debug
     * logging is off.
     */
    public Boolean updateIncident(String query, String id) throws IOException {

        log.debug("updateIncident index : {} , type : {} , query is  {}", indexName, type, query.replaceAll("\n", ""));

        HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

        Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(),
                getIndexTypePath() + id + "/_update", Maps.newHashMap(), entity);

        log.debug("updateIncident code : {} , body : {}" , response.getStatusLine().getStatusCode() , EntityUtils.toString(response.getEntity()));

        if (response.getStatusLine().getStatusCode() == 200)
            return true;
        return false;
    }

    /**
     * Opens a scroll with a one-minute keep-alive and returns a map with "scrollId" and "result",
     * the first batch as instances of cls. Any exception is logged and yields null. The returned
     * id feeds continueScroll, and stopScroll takes a set of ids to release.
     */
    public <S> Map startScroll(String query, Class<S> cls) {

        try {
            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            Map<String, String> params = new HashMap<>(1);
            params.put("scroll", "1m");

            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), getIndexTypePath() + "_search", params, entity);

            String responseBody = EntityUtils.toString(response.getEntity());

            JSONObject result = JSONObject.parseObject(responseBody);

            // 游标项
            String scrollId = result.getString("_scroll_id");
            // 第一层
            JSONObject topHits = result.getJSONObject("hits");
            // 第二层
            JSONArray secondHits = topHits.getJSONArray("hits");

            // The list is presized from the batch, and an empty batch still gives an empty list,
            // not null.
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
            log.error("开启游标查询时发生错误。", e);
        }
        return null;
    }

    /**
     * Fetches the next batch for scrollId and renews the keep-alive for another minute. The
     * returned map has the same keys as startScroll, and an empty "result" means the response
     * carried no further hits. The id is placed into the JSON text as is, so it must not contain
     * quotes.
     */
    public <S> Map continueScroll(String scrollId, Class<S> cls) {

        try {
            String query = "{\n" +
                    "  \"scroll\": \"1m\",\n" +
                    "  \"scroll_id\": \"" + scrollId + "\"\n" +
                    "}";

            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            Map<String, String> params = new HashMap<>(1);

            Response response = elasticsearchService.getRestClient().performRequest(HttpMethod.POST.name(), "/_search/scroll", params, entity);

            String responseBody = EntityUtils.toString(response.getEntity());

            // The server may answer with a new scroll id, so the next call should use the returned
            // "scrollId" rather than the one passed in.
            JSONObject result = JSONObject.parseObject(responseBody);

            // 游标项
            String newScrollId = result.getString("_scroll_id");
            // 第一层
            JSONObject topHits = result.getJSONObject("hits");
            // 第二层
            JSONArray secondHits = topHits.getJSONArray("hits");

            List<S> list = new LinkedList<>();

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
            log.error("继续进行游标查询时发生错误。", e);
        }
        return null;
    }

    /**
     * Releases the given scroll contexts in one DELETE /_search/scroll request. Ids "a" and "b"
     * give "scroll_id" : ["a", "b"], and an empty set sends an empty array. Errors are logged, not
     * thrown.
     */
    public void stopScroll(Set<String> scrollIds) {

        try {
            String query = "{\n    \"scroll_id\" : [\n      " + scrollIds.stream()
                    .map(e -> "\"" + e + "\"").collect(Collectors.joining(", ")) + "\n    ]\n}";

            HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);

            Map<String, String> params = new HashMap<>(1);

            elasticsearchService.getRestClient().performRequest(HttpMethod.DELETE.name(), "/_search/scroll", params, entity);
        } catch (Exception e) {
            log.error("结束游标查询时发生错误。", e);
        }
    }
}
