package com.ixnodor.doem.artemis.server.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.Arrays;

/**
 * JSON 序列化工具
 */
public class JsonUtil {

    /**
     * Serializes object to JSON, leaving out every property or map key named in excludes at any
     * depth (an Elasticsearch query body, for example, loses its auto_generate_synonyms_phrase_query
     * keys).
     */
    public static String parseObject2Json(Object object, String... excludes) {
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        filter.getExcludes().addAll(Arrays.asList(excludes));
        return JSON.toJSONString(object, filter);
    }
}
