/*
 * Static helpers that produce Elasticsearch request fragments. andQuery wraps must, which wraps
 * mutchQuerys, to give a bool query of exact term filters. The other helpers build update-script
 * source and bulk action metadata lines.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryBuilder {

    private QueryBuilder() {
    }

    public static JSONObject andQuery(Map<String, Object> map) {
        JSONObject bool = new JSONObject();
        bool.put("bool", must(map));
        return bool;
    }

    public static JSONObject must(Map<String, Object> map) {
        JSONObject must = new JSONObject();
        must.put("must", mutchQuerys(map));
        return must;
    }

    /**
     * Builds one term clause per map entry on the key's keyword subfield, in the map's key
     * iteration order; an empty map gives an empty array. Example: {status:"OPEN"} becomes
     * [{"term":{"status.keyword":"OPEN"}}].
     */
    public static JSONArray mutchQuerys(Map<String, Object> map) {
        JSONArray list = new JSONArray();
        for (String key : map.keySet()) {
            JSONObject criteria = new JSONObject();
            criteria.put(key + ".keyword", map.get(key));
            JSONObject match = new JSONObject();
            match.put("term", criteria);
            list.add(match);
        }
        return list;
    }

    /**
     * 根据传入的map生产ES更新函数
     * @param map 映射
     * @return 返回ES更新函数，如ctx._source.uuid='xxxxx'
     */
    public static String getUpdateScriptString(Map<String, Object> map) {
        List<String> stringList = new ArrayList<>();
        map.entrySet().stream().forEach(e -> {
            if (e.getValue() instanceof String) {
                // 转义单引号和反斜杠，避免值破坏脚本
                String escaped = ((String) e.getValue()).replace("\\", "\\\\").replace("'", "\\'");
                // Example: key name with value a'b yields ctx._source.name='a\'b'.
                stringList.add("ctx._source." + e.getKey() + "='" + escaped + "'");
            } else if (e.getValue() instanceof Long) {
                // The L suffix keeps the number a long literal in the script, so a key n with
                // value 5 gives ctx._source.n=5L.
                stringList.add("ctx._source." + e.getKey() + "=" + e.getValue() + "L");
            } else {
                // Any other value, null included, is written unquoted in its string form.
                stringList.add("ctx._source." + e.getKey() + "=" + e.getValue());
            }
        });
        // Assignments are joined with semicolons in the map's iteration order, and an empty map
        // yields an empty string.
        return String.join(";", stringList);
    }

    /**
     * Builds the action metadata line for the bulk API; with no _id, Elasticsearch assigns the
     * document id.
     */
    public static JSONObject generateBulkObject(String indexName, String type) {
        JSONObject index = new JSONObject();
        index.put("_index", indexName);
        index.put("_type", type);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("index", index);
        return jsonObject;
    }

    /**
     * Builds the same metadata under the update action.
     */
    public static JSONObject generateUpdateBulkObject(String indexName, String type) {
        JSONObject index = new JSONObject();
        index.put("_index", indexName);
        index.put("_type", type);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("update", index);
        return jsonObject;
    }

    public static JSONObject generateBulkObject(String indexName, String type, String id) {
        JSONObject index = new JSONObject();
        index.put("_index", indexName);
        index.put("_type", type);
        index.put("_id", id);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("index", index);
        return jsonObject;
    }

}
