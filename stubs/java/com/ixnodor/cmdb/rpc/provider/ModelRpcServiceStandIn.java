// Stand-in provider of the CMDB CI-model service, which runs outside this program and no registry serves.
// It answers from the "models" of standin-data.json on the class path; written from the callers in com.ixnodor.doem.artemis.
package com.ixnodor.cmdb.rpc.provider;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.map.MapUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cmdb.rpc.api.ModelRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelAttributeRpcVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
public class ModelRpcServiceStandIn implements ModelRpcService {

    private final List<JSONObject> models = JSON.parseObject(ResourceUtil.readUtf8Str("standin-data.json"))
            .getJSONArray("models").toJavaList(JSONObject.class);

    /** keyAttri: one map whose "keyWords" are the key attributes; attribute: one group whose "data" are all of them. */
    @Override
    public ResponseMessage<ModelAttributeRpcVo> getModelAttribute(String userId, String accountId, String modelId) {
        return ok(models(accountId).filter(m -> m.getString("modelId").equals(modelId)).findFirst().map(m -> {
            List<Map<String, Object>> attributes = m.getJSONArray("attributes").stream()
                    .map(a -> new HashMap<>((JSONObject) a)).collect(Collectors.toList());
            List<String> keyWords = m.getJSONArray("keyWords").toJavaList(String.class);
            ModelAttributeRpcVo vo = new ModelAttributeRpcVo();
            vo.setKeyAttri(CollUtil.newArrayList(MapUtil.of("keyWords", attributes.stream()
                    .filter(a -> keyWords.contains(a.get("attrID"))).map(HashMap::new).collect(Collectors.toList()))));
            vo.setAttribute(CollUtil.newArrayList(MapUtil.of("data", attributes)));
            return vo;
        }).orElse(null));
    }

    /** The account's models grouped by their group name. */
    @Override
    public ResponseMessage<List<ModelGroupListVo>> getModelList(String accountId, String userId, boolean flag) {
        return ok(models(accountId).collect(Collectors.groupingBy(m -> m.getString("groupName"), LinkedHashMap::new,
                Collectors.mapping(m -> MapUtil.<String, Object>builder("modelId", m.getString("modelId"))
                        .put("modelName", m.getString("modelName")).build(),
                        Collectors.toList())))
                .entrySet().stream().map(e -> {
                    ModelGroupListVo vo = new ModelGroupListVo();
                    vo.setGroupName(e.getKey());
                    vo.setModels(e.getValue());
                    return vo;
                }).collect(Collectors.toList()));
    }

    private Stream<JSONObject> models(String accountId) {
        return models.stream().filter(m -> m.getString("accountId").equals(accountId));
    }

    private static <T> ResponseMessage<T> ok(T data) {
        ResponseMessage<T> resp = new ResponseMessage<>();
        resp.setCode("200");
        resp.setData(data);
        return resp;
    }
}
