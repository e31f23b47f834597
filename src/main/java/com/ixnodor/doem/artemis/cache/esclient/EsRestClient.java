package com.ixnodor.doem.artemis.cache.esclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * The document operations of the Ignite cache stores, over the ES low-level REST client. One
 * client is kept per host list and shared by every store of the JVM. Documents are written as
 * the DAOs write them: fastjson with DisableCircularReferenceDetect, PUT to /index/type/id.
 * IO failures are thrown unchecked; Ignite reports them as store failures.
 */
public class EsRestClient {

    private static final Map<List<EsHost>, EsRestClient> CLIENTS = new ConcurrentHashMap<>();

    private final RestClient restClient;

    private EsRestClient(List<EsHost> hosts) {
        restClient = RestClient.builder(hosts.stream().map(h -> new HttpHost(h.getHost(), h.getPort(), "http"))
                .toArray(HttpHost[]::new)).build();
    }

    public static EsRestClient getInstance(EsDataSource dataSource) {
        return CLIENTS.computeIfAbsent(dataSource.getHosts(), EsRestClient::new);
    }

    /**
     * The _source of the document as clazz, or null when the document (or the index) does not
     * exist.
     */
    public <T> T get(String index, String type, String id, Class<T> clazz) {
        Request request = new Request("GET", path(index, type) + id);
        request.addParameter("ignore", "404");
        JSONObject result = perform(request);
        return result.containsKey("_source") ? JSON.parseObject(result.getString("_source"), clazz) : null;
    }

    /**
     * Creates or replaces the document; routing (the parent id of a child document) may be null.
     */
    public void index(String index, String type, String id, String routing, Object value) {
        Request request = new Request("PUT", path(index, type) + id);
        if (routing != null) {
            request.addParameter("routing", routing);
        }
        request.setJsonEntity(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
        perform(request);
    }

    /**
     * Deletes the document; a missing one is no error.
     */
    public void delete(String index, String type, String id) {
        Request request = new Request("DELETE", path(index, type) + id);
        request.addParameter("ignore", "404");
        perform(request);
    }

    /**
     * Runs the search body and returns the _source of each hit as clazz.
     */
    public <T> List<T> search(String index, String type, String query, Class<T> clazz) {
        Request request = new Request("POST", path(index, type) + "_search");
        request.setJsonEntity(query);
        JSONArray hits = perform(request).getJSONObject("hits").getJSONArray("hits");
        List<T> list = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) {
            list.add(JSON.parseObject(hits.getJSONObject(i).getString("_source"), clazz));
        }
        return list;
    }

    public void deleteByQuery(String index, String type, String query) {
        Request request = new Request("POST", path(index, type) + "_delete_by_query");
        request.setJsonEntity(query);
        perform(request);
    }

    private static String path(String index, String type) {
        return "/" + index + "/" + type + "/";
    }

    private JSONObject perform(Request request) {
        try {
            return JSON.parseObject(EntityUtils.toString(restClient.performRequest(request).getEntity()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
