// Stand-in provider of the CMDB configuration-item service, which runs outside this program and no registry serves.
// It answers from the "cis" of standin-data.json on the class path; written from the callers in com.ixnodor.doem.artemis.
package com.ixnodor.cmdb.rpc.provider;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.UpRelationCiRequestVo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "${dubbo.consumer.cmdb.version}", group = "${dubbo.consumer.cmdb.groupName}")
public class CiRpcServiceStandIn implements CiRpcService {

    private final List<JSONObject> cis = JSON.parseObject(ResourceUtil.readUtf8Str("standin-data.json"))
            .getJSONArray("cis").toJavaList(JSONObject.class);

    /** For each asked CI: the attributes of the CIs it relates upwards to, of the asked models (all if none). */
    @Override
    public ResponseMessage<Map<String, Object>> getUpRelationCi(String accountId, String userId, UpRelationCiRequestVo req) {
        Map<String, Object> data = new HashMap<>();
        for (String ciId : req.getCiIds()) {
            find(accountId, ciId).ifPresent(ci -> data.put(ciId, ci.getJSONArray("upCiIds").toJavaList(String.class).stream()
                    .map(upId -> find(accountId, upId)).flatMap(Optional::stream)
                    .filter(up -> CollUtil.isEmpty(req.getModelIds()) || req.getModelIds().contains(up.getString("modelId")))
                    .map(up -> new HashMap<>(up.getJSONObject("content"))).collect(Collectors.toList())));
        }
        return ok(data);
    }

    @Override
    public ResponseMessage<CiDetailVo> getCiDetail(String accountId, String s1, String s2, String ciId) {
        return ok(find(accountId, ciId).map(CiRpcServiceStandIn::detail).orElse(null));
    }

    /** The first CI of the model whose attributes hold every "attrKey:value" pair of the keywords. */
    @Override
    public ResponseMessage<CiDetailVo> getCiDetailByKeywords(String accountId, String s1, String modelId, String keywords) {
        return ok(cis(accountId).filter(ci -> ci.getString("modelId").equals(modelId))
                .filter(ci -> Arrays.stream(keywords.split("\\|")).map(kv -> kv.split(":", 2))
                        .allMatch(kv -> kv[1].equals(ci.getJSONObject("content").getString(kv[0]))))
                .findFirst().map(CiRpcServiceStandIn::detail).orElse(null));
    }

    private Optional<JSONObject> find(String accountId, String ciId) {
        return cis(accountId).filter(ci -> ci.getString("ciId").equals(ciId)).findFirst();
    }

    private Stream<JSONObject> cis(String accountId) {
        return cis.stream().filter(ci -> ci.getString("accountId").equals(accountId));
    }

    private static CiDetailVo detail(JSONObject ci) {
        CiDetailVo vo = new CiDetailVo();
        vo.setCiId(ci.getString("ciId"));
        vo.setModelId(ci.getString("modelId"));
        vo.setContent(new HashMap<>(ci.getJSONObject("content")));
        return vo;
    }

    private static <T> ResponseMessage<T> ok(T data) {
        ResponseMessage<T> resp = new ResponseMessage<>();
        resp.setCode("200");
        resp.setData(data);
        return resp;
    }
}
