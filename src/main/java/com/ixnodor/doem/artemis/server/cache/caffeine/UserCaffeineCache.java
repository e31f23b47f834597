/*
 * Caches lists of receiving users under a key of account id, receiver type and id joined with "@".
 * On a miss the loader branches on the type. CMDB asks AssignRuleService for the CMDB operator,
 * GROUP pages the group's members from the user Dubbo facade and maps their fields onto User, and
 * USER reads a comma-separated set of user ids through UserService. Entries expire five minutes
 * after writing, and get blocks on the load. cleanUp and refresh let callers run Caffeine
 * maintenance and reload a single key.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboRpcQueryParam;
import com.ixnodor.douc.dto.DubboUserPageReq;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserCaffeineCache implements Cache<String, List<User>> {
    private static final Logger log = LoggerFactory.getLogger(UserCaffeineCache.class);

    /**
     * Built in the field initializer, before injection, but loadUserList reads the injected
     * services only when a key is loaded, which happens after construction.
     */
    private volatile AsyncLoadingCache<String, List<User>> userCache = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(10000)
            .buildAsync(this::loadUserList);

    @Autowired
    private AssignRuleService assignRuleService;

    @DubboReference(id = "userV2DubboFacade", interfaceClass = UserV2DubboFacade.class, check = false, version = "${dubbo.consumer.douc.version}", group = "${dubbo.consumer.douc.groupName}")
    private UserV2DubboFacade userV2DubboFacade;

    @Autowired
    private UserService userService;

    public void cleanUp() {
        this.userCache.synchronous().cleanUp();
    }

    /**
     * Starts a new load through loadUserList; until it completes get keeps returning the previous
     * value, and that value stays if the reload fails.
     */
    public void refresh(String key) {
        this.userCache.synchronous().refresh(key);
    }

    @Override
    public List<User> get(String key) {
        try {
            // A key with fewer than three parts loads null, which comes back here as null rather
            // than an empty list.
            return this.userCache.get(key).get();
        } catch (Exception e) {
            log.error("#%&cache_error#%&RROR: get user from cache...", e);
            return Lists.newArrayList();
        }
    }

    @Override
    public void put(List<User> value) {
        log.info("todo");
    }

    @Override
    public void remove(List<User> value) {
        log.info("todo");
    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.USER;
    }


    private CompletableFuture loadUserList(String key, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                //判断接收人类型
                final String[] keys = key.split("@");
                if (keys == null || keys.length < 3) {
                    return null;
                }
                final String accountId = keys[0];
                String type = keys[1];
                String id = keys[2];
                List<User> userList = Lists.newArrayList();
                // The type comparison ignores case, so "group" and "GROUP" take the same branch;
                // an unknown type returns the empty list, which is stored like any other result.
                if (type.equalsIgnoreCase(ReceiverTypeEnum.CMDB.name())) {
                    userList = Lists.newArrayList((assignRuleService.getCMDBOperator(id, accountId)));
                } else if (type.equalsIgnoreCase(ReceiverTypeEnum.GROUP.name())) {

                    DubboUserPageReq req = new DubboUserPageReq();
                    req.setAccountId(Long.valueOf(accountId));

                    DubboUserPageReq.QueryParam qp = req.new QueryParam();
                    qp.setGroupId(Long.valueOf(id));
                    qp.setPageSize(10000);
                    qp.setCurrentPageNo(1);
                    req.setQueryParam(qp);

                    log.info("获取用户组下用户信息开始，请求参数：{}", JSON.toJSONString(req));

                    // The facade call takes its account, group and paging from this object and
                    // asks for page 1 with up to 10000 users; id also goes in as the user id.
                    // Long.valueOf throws for a non-numeric account or id, which ends in the catch
                    // below.
                    DubboRpcQueryParam dubboRpcQueryParam = new DubboRpcQueryParam();
                    dubboRpcQueryParam.setAccountId(Long.valueOf(accountId));
                    dubboRpcQueryParam.setUserId(Long.valueOf(id));
                    dubboRpcQueryParam.setGroupId(Long.valueOf(id));
                    dubboRpcQueryParam.setCurrentPageNo(1);
                    dubboRpcQueryParam.setPageSize(10000);

                    DubboCommonResp<String> userData = userV2DubboFacade.getUsersByGroupId(dubboRpcQueryParam);

                    log.info("获取用户组下用户信息结束，返回结果：{}", JSON.toJSONString(userData));

                    String data = userData.getData();
                    // The response data is a JSON string; its "list" member is turned back into
                    // JSON text and then parsed as a list of User.
                    Map<String, String> map = JSON.parseObject(data, Map.class);
                    String list = JSON.toJSONString(map.get("list"));


                    userList = JSON.parseArray(list, User.class);

                    // Copies the facade's fields onto the ones User readers use: userId to id,
                    // weixinworkAccount to wechat and dingtalkAccount to dingding.
                    for (User user : userList) {
                        user.setId(user.getUserId());
                        user.setWechat(user.getWeixinworkAccount());
                        user.setDingding(user.getDingtalkAccount());
                    }

                } else if (type.equalsIgnoreCase(ReceiverTypeEnum.USER.name())) {

                    // Ids are split on commas into a set, so "u1,u2,u1" asks for u1 and u2 once
                    // each.
                    Set<String> userIds = Sets.newHashSet(id.split(","));
                    userList = userService.doGetUsers(accountId, userIds);
                }
                return userList;
            } catch (Exception e) {
                log.error("#%&cache_error#%&UserCaffeineCache load failed!!!", e);
                // A failed load is not cached; get answers an empty list for it.
                throw new IllegalStateException(e);
            }
        });
    }
}
