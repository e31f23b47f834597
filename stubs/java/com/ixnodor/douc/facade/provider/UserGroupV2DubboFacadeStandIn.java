// Stand-in provider of the user-centre (douc) user-group service, which runs outside this program and no registry
// serves. It answers from the "groups" of standin-data.json on the class path; written from the callers in
// com.ixnodor.doem.artemis.
package com.ixnodor.douc.facade.provider;

import cn.hutool.core.io.resource.ResourceUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.douc.dto.DubboAccountIdReq;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.facade.UserGroupV2DubboFacade;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
public class UserGroupV2DubboFacadeStandIn implements UserGroupV2DubboFacade {

    private final List<JSONObject> groups = JSON.parseObject(ResourceUtil.readUtf8Str("standin-data.json"))
            .getJSONArray("groups").toJavaList(JSONObject.class);

    /** All groups of the account. */
    @Override
    public DubboCommonResp<String> getUserGroupList(DubboAccountIdReq req) {
        DubboCommonResp<String> resp = new DubboCommonResp<>();
        resp.setCode("200");
        resp.setData(JSON.toJSONString(groups.stream()
                .filter(g -> g.getLong("accountId").equals(req.getAccountId())).collect(Collectors.toList())));
        return resp;
    }
}
