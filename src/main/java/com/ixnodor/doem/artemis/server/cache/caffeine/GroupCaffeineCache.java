/*
 * Caches a group view for one minute under a key of account id and group id joined by "@". On a
 * miss the loader reads the group through GroupService, copies its properties into a GroupVO, and
 * attaches the users whose entry in the group's user map is 0, fetched through UserService. put
 * stores an already built GroupVO under the key that Cache.createCacheKey makes. get hands back
 * that view with its users list never null.
 */
package com.ixnodor.doem.artemis.server.cache.caffeine;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.po.Group;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.GroupService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.vo.GroupVO;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupCaffeineCache implements Cache<String, GroupVO> {
    private static final Logger log = LoggerFactory.getLogger(GroupCaffeineCache.class);

    private volatile AsyncLoadingCache<String, GroupVO> groupCache;

    @Autowired
    private UserService userService;

    @Autowired
    private GroupService groupService;

    @PostConstruct
    private void init() {
        this.groupCache = Caffeine.newBuilder().
                expireAfterWrite(1, TimeUnit.MINUTES)
                .maximumSize(10000)
                .buildAsync((key, executor) ->
                        CompletableFuture.supplyAsync(() -> {
                            try {
                                String[] keys = key.split("@");
                                // A key with no "@" splits into one part, so the load completes
                                // with null, nothing is stored and get returns null.
                                if (keys == null || keys.length < 2) {
                                    return null;
                                }
                                String accountId = keys[0];
                                String groupId = keys[1];
                                final Group group = groupService.doGetGroup(accountId, groupId);
                                final GroupVO vo = new GroupVO();
                                BeanUtils.copyProperties(group, vo);
                                // Keeps only user ids mapped to 0: for a map {u1=0, u2=1} only u1
                                // is looked up. A null value in the map throws here and ends in
                                // the empty GroupVO below.
                                List<String> userIds = group.getUserMap().keySet().stream().filter(k -> group.getUserMap().get(k).intValue() == 0)
                                        .collect(Collectors.toList());
                                List<User> users = Lists.newArrayList();
                                // With no such ids UserService is not called and the view gets an
                                // empty list.
                                if (CollectionUtils.isNotEmpty(userIds)) {
                                    users = userService.doGetUsers(accountId, new HashSet<String>(userIds));
                                }

                                vo.setUsers(users);
                                log.debug("load group by id from ES..... id : " + groupId);
                                return vo;
                            } catch (Exception e) {
                                log.error("#%&cache_error#%&cannot get group from es......", e);
                            }
                            // Reached only after an exception; unlike null, this empty view is a
                            // real value, so it is stored and served for up to a minute.
                            return new GroupVO();
                        })
                );

    }

    @Override
    public GroupVO get(final String key) {
        try {
            final GroupVO groupVO = this.groupCache.get(key).get();
            // Fills in an empty list when a view has none, so callers can walk the users without a
            // null check.
            if (groupVO != null && groupVO.getUsers() == null)
                groupVO.setUsers(new ArrayList<>());
            log.debug("get group by id from cache..... id : " + key);
            return groupVO;
        } catch (Exception e) {
            log.error("#%&cache_error#%&ERROR: get group from cache...", e);
            return null;
        }
    }

    @Override
    public void put(final GroupVO groupVO) {
        log.debug("put group into cache......" + JSON.toJSONString(groupVO));
        // Replaces any cached or still loading entry for that key; get finds it only if callers
        // build their keys the same way.
        groupCache.put(Cache.createCacheKey(groupVO.getAccountId(), groupVO.getId()), CompletableFuture.completedFuture(groupVO));
    }

    @Override
    public void remove(final GroupVO groupVO) {

    }

    @Override
    public CACHE_TYPE type() {
        return CACHE_TYPE.GROUP;
    }
}
