// Stand-in provider of the user-centre (douc) user service, which runs outside this program and no registry serves.
// It answers from the "users" of standin-data.json on the class path; written from the callers in com.ixnodor.doem.artemis.
package com.ixnodor.douc.facade.provider;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboRpcQueryParam;
import com.ixnodor.douc.dto.DubboRpcQueryParams;
import com.ixnodor.douc.dto.DubboUserAliasReq;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
public class UserV2DubboFacadeStandIn implements UserV2DubboFacade {

    private final List<JSONObject> users = JSON.parseObject(ResourceUtil.readUtf8Str("standin-data.json"))
            .getJSONArray("users").toJavaList(JSONObject.class);

    @Override
    public DubboCommonResp<String> getUserListByIds(DubboIdsReq req) {
        return ok(JSON.toJSONString(users(req.getAccountId())
                .filter(u -> req.getIds().contains(u.getLong("userId"))).collect(Collectors.toList())));
    }

    @Override
    public DubboCommonResp<String> getUsersByGroupId(DubboRpcQueryParam param) {
        return ok(page(param.getAccountId(), param));
    }

    @Override
    public DubboCommonResp<String> getUserListByParam(DubboRpcQueryParams params) {
        return ok(page(params.getAccountId(), params.getQueryParam()));
    }

    @Override
    public DubboCommonResp<String> getUsersByAliasList(DubboUserAliasReq req) {
        return ok(JSON.toJSONString(users(req.getAccountId())
                .filter(u -> req.getUseralias().contains(u.getString("userAlias"))).collect(Collectors.toList())));
    }

    /** One page of the account's users, filtered by group, status and a part of the name or alias. */
    private String page(Long accountId, DubboRpcQueryParam q) {
        List<JSONObject> found = users(accountId)
                .filter(u -> q.getGroupId() == null || u.getJSONArray("groupIds").toJavaList(Long.class).contains(q.getGroupId()))
                .filter(u -> q.getStatus() == null || q.getStatus().equals(u.getInteger("status")))
                .filter(u -> StrUtil.isEmpty(q.getName()) || StrUtil.containsIgnoreCase(u.getString("name"), q.getName())
                        || StrUtil.containsIgnoreCase(u.getString("userAlias"), q.getName()))
                .collect(Collectors.toList());
        JSONObject page = new JSONObject();
        page.put("total", found.size());
        page.put("currentPageNo", q.getCurrentPageNo());
        page.put("pageSize", q.getPageSize());
        page.put("list", found.stream().skip((long) (q.getCurrentPageNo() - 1) * q.getPageSize())
                .limit(q.getPageSize()).collect(Collectors.toList()));
        return page.toJSONString();
    }

    private Stream<JSONObject> users(Long accountId) {
        return users.stream().filter(u -> u.getLong("accountId").equals(accountId));
    }

    private static DubboCommonResp<String> ok(String data) {
        DubboCommonResp<String> resp = new DubboCommonResp<>();
        resp.setCode("200");
        resp.setData(data);
        return resp;
    }
}
