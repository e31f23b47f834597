/*
 * Manages an account's user groups: paged listing with an optional member-name filter, saving with
 * name and member validation, per-member group lookups, and marking removed users. Each Group
 * holds a userMap from user id to a flag. saveGroup writes 0 for every member, removeDeletedUsers
 * writes 1, userCount counts only the 0 entries, and listGroupWithReceiversVo shows only the 0
 * entries. Reads and writes go through groupDao, and user details come from userService. saveGroup
 * also publishes the saved group to Cache. Most failures are rethrown as HttpException with a
 * status and a message.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.Cache;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.dao.GroupDAO;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.Group;
import com.ixnodor.doem.artemis.server.po.GroupByMember;
import com.ixnodor.doem.artemis.server.po.GroupResultVo;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.GroupService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.ixnodor.doem.artemis.server.vo.GroupFront;
import com.ixnodor.doem.artemis.server.vo.GroupVO;
import com.ixnodor.doem.artemis.server.vo.GroupWithReceiversVo;
import com.ixnodor.doem.artemis.server.vo.ReceiverVo;
import com.ixnodor.doem.artemis.server.vo.UserVO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Registered as the primary GroupService bean, so it is the one injected wherever more than one
 * GroupService implementation exists.
 */
@Service
@Primary
public class GroupServiceImpl implements GroupService {
    private static final Logger log = LoggerFactory.getLogger(GroupServiceImpl.class);

    @Autowired
    private GroupDAO groupDao;

    @Autowired
    private UserService userService;

    @Autowired
    private UserSSOClient userSSOClient;

    /**
     * Returns one page of groups. Without memberName the DAO pages the query itself. With
     * memberName every matching group is loaded, filtered by member name in memory, and then cut
     * to the page here. Groups with a null or empty userMap are never added to the result.
     */
    @Override
    public Page<GroupFront> listGroup(String accountId, int currentPage, int pageSize, String queryName, String queryId, String memberName,boolean withusers)
            throws Exception {
        try {
            List<Group> list = Lists.newArrayList();
            if(StringUtils.isNotEmpty(memberName)){
                // Paging must be skipped here because the member filter below can drop groups, so
                // DAO paging would give short pages and a wrong total.
                list = groupDao.listGroup(accountId, queryName, queryId, null, 0, 0);
            }else{
                list= groupDao.listGroup(accountId, queryName, queryId, null, currentPage, pageSize);
            }
            log.info("#%&user_group_info#%&-------------listGroup:"+ JSON.toJSONString(list));
            List<GroupFront> groupFontList = Lists.newArrayList();
            if (list != null && list.size() > 0) {
                for (Group group : list) {
                    GroupFront groupFont = new GroupFront();
                    groupFont.setId(group.getId());
                    groupFont.setName(group.getName());
                    groupFont.setUpdatedTime(group.getUpdatedTime());
                    Map<String, Integer> userMap = group.getUserMap();
                    // A group whose userMap is null or empty falls through this check and never
                    // reaches groupFontList, in either mode.
                    if (userMap != null && userMap.keySet().size() > 0) {
                        List<User> users = Lists.newArrayList();
                        // Users are fetched when withusers is true or memberName is set. Otherwise
                        // users stays empty and groups are listed with no users attached.
                        if(withusers || StringUtils.isNotEmpty(memberName)){
                            users = userService.doGetUsers(accountId, userMap.keySet());
                            log.debug("listGroup name:"+group.getName()+" user :"+JSON.toJSONString(users));
                        }
                        if(StringUtils.isNotEmpty(memberName)){
                            if(CollectionUtils.isNotEmpty(users)){
                                // The name match is a case-sensitive substring test, so a
                                // memberName of "li" keeps a group containing a user named
                                // "Alice".
                                boolean flag = users.stream().anyMatch(user -> user.getName().contains(memberName));
                                if(!flag){
                                    continue;
                                }
                                // A kept group lists all of its fetched users, not only those
                                // whose names matched.
                                List<UserVO> userVos = users.stream().map(user -> new UserVO(user.getId(),user.getName(),user.getDeptId())).collect(Collectors.toList());
                                groupFont.getUser().addAll(userVos);
                                groupFontList.add(groupFont);
                            }
                        }else{
                            List<UserVO> userVos = users.stream().map(user -> new UserVO(user.getId(),user.getName(),user.getDeptId())).collect(Collectors.toList());
                            groupFont.getUser().addAll(userVos);
                            groupFontList.add(groupFont);
                        }

                    }

                }

            }
            // With memberName, count is the filtered size before slicing. Otherwise, with queryId set,
            // it is the size of the unpaged DAO list; without queryId it comes from countGroup.
            long count = 0;
            if(StringUtils.isNotEmpty(memberName)){
                count = groupFontList.size();
                // Worked example with 25 filtered groups and pageSize 10. Page 2 gives fromIndex
                // 10 and subList(10,20). Page 3 gives fromIndex 20 and, since 30 > 25,
                // subList(20,25). Page 4 is clamped to fromIndex 25, which gives an empty list.
                int fromIndex =  Math.min((currentPage - 1) * pageSize, groupFontList.size());
                // A pageSize of 0 means the whole filtered list: fromIndex is then 0 and the slice
                // covers everything. The rewritten pageSize is also what the Page below reports.
                pageSize = pageSize ==0 ? groupFontList.size() : pageSize;
                if( groupFontList.size() >= fromIndex+pageSize){
                    groupFontList = groupFontList.subList(fromIndex, fromIndex+pageSize);
                }else{
                    groupFontList = groupFontList.subList(fromIndex, groupFontList.size());
                }
            }else{
               // The queryId path runs a second, unpaged DAO query just to take its size.
               count = StringUtils.isNotEmpty(queryId)
                       ? groupDao.listGroup(accountId, queryName, queryId, null, 0, 0).size()
                       : groupDao.countGroup(accountId, queryName);
            }
           

            Page<GroupFront> groupFontPage = new Page<>(currentPage, pageSize);

            groupFontPage.setList(groupFontList, count);

            return groupFontPage;
        } catch (Exception e) {
            // Any failure, including a DAO error, is logged and replaced by a 500 HttpException,
            // so callers never see the original exception type.
            log.error("#%&user_group_error#%&获取用户组列表失败", e);
            throw new HttpException(500, "获取用户组列表失败");
        }


    }

    /**
     * An empty or null id creates a new group; any other id updates an existing group in the same
     * account. The checks run in a fixed order: a non-empty user list, the name pattern and a
     * length limit of 50, name uniqueness, then existence of every member. Only after all of them
     * pass is anything written.
     */
    @Override
    public void saveGroup(String accountId, String id, String name, List<String> userIds)
            throws HttpException {

        if (CollectionUtils.isEmpty(userIds)) {
            throw new HttpException(400, "所选用户不能为空");
        }

        Group group = new Group();
        group.setId(id);
        Map<String, Integer> userMap = Maps.newHashMap();
        group.setName(name.trim());

        NameValidator.valid(group.getName(), "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 50, "用户组");

        if(checkNameDuplicate(accountId,group.getId(),group.getName())){
            throw new HttpException(400, "用户组名称在系统中已存在");
        }
        //检查用户是否有错
        Set<String> userSetIds = Sets.newHashSet(userIds);
        List<User> users = userService.doGetUsers(accountId, userSetIds);
        List<String> userIdsDB = users.stream().map(User::getId).collect(Collectors.toList());
        // After the ids returned by userService are removed, only unknown ids remain. For example,
        // with {a,b,c} requested and a,b found, the error names c.
        userSetIds.removeAll(userIdsDB);
        if(userSetIds.size()>0){
            throw new HttpException(400, "用户组成员"+ userSetIds.stream().collect(Collectors.joining(", "))+"不存在");
        }
        // Every member starts with flag 0, so the whole map counts toward userCount.
        for (User user : users) {
            userMap.put(user.getId(), 0);
        }

        group.setUserMap(userMap);
        group.setUserCount(userMap.keySet().size());
        if (userMap.keySet().size() == 0) {
            throw new HttpException(400, "用户组成员不允许为空");
        }
        try {

            // An update copies only the name, the new userMap, userCount and updatedTime onto the
            // stored group. accountId, status and createdTime are kept. The map is replaced whole,
            // so any entries flagged 1 by removeDeletedUsers are dropped.
            if (group.getId() != null && !group.getId().equals("")) {

                Group oldGroup = groupDao.doGetGroup(accountId, group.getId());
                if (oldGroup == null) {
                    throw new HttpException(400, "用户组不存在");
                }
                oldGroup.setName(group.getName());

                oldGroup.setUserMap(group.getUserMap());
                oldGroup.setUserCount(group.getUserCount());
                oldGroup.setUpdatedTime(System.currentTimeMillis());
                group = oldGroup;
            } else {
                // A new group gets a generated short id, the caller's account, CREATED status, and
                // equal created and updated times.
                group.setId(ShortUUID.generate());
                group.setAccountId(accountId);
                group.setStatus(AlertSourceStatusEnum.CREATED.name());
                group.setCreatedTime(System.currentTimeMillis());
                group.setUpdatedTime(System.currentTimeMillis());
            }
            // A lower-cased copy of the trimmed name is stored next to the display name.
            group.setIgnoreCaseName(group.getName().toLowerCase());
            groupDao.saveGroup(group);
            GroupVO vo = new GroupVO();
             // In commons-beanutils the destination argument comes first, so the group's
             // properties are copied into vo. vo's users are then set to the resolved User
             // objects.
             BeanUtils.copyProperties(vo, group);
            if (CollectionUtils.isNotEmpty(users)) {
                vo.setUsers(users);
            } else {
                vo.setUsers(new ArrayList<>());
            }
            // The cache is told only after saveGroup returns, so a failed save publishes nothing.
            Cache.publish(Cache.CACHE_TYPE.GROUP, Cache.ACTION_TYPE.PUT, vo);
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpException(500, "保存用户组失败");
        }

    }

    @Override
    public boolean checkNameDuplicate(String accountId, String id, String name) throws HttpException {
        try {
            return groupDao.checkNameDuplicate(accountId, id, name);
        } catch (Exception e) {
            throw new HttpException(500, "验证用户组名称失败");
        }
    }

    /**
     * count covers all of the account's groups, while the list holds only the requested page.
     * Receivers are resolved with a single userService call for the whole page.
     */
    @Override
    public Page<GroupWithReceiversVo> listGroupWithReceiversVo(String accountId, int currentPage, int pageSize) throws Exception {
        Page<GroupWithReceiversVo> page = new Page<GroupWithReceiversVo>(currentPage, pageSize);
        long count = groupDao.countGroup(accountId, null);

        List<Group> groupList = groupDao.listGroup(accountId, null, null,null, currentPage, pageSize);
        Set<String> userSet = Sets.newHashSet();
        if(CollectionUtils.isNotEmpty(groupList)){
            for (Group group : groupList) {
                Map<String, Integer> userMap = group.getUserMap();
                if(userMap!=null){
                    for (String key : userMap.keySet()) {
                        // Only flag-0 entries are collected, so users marked 1 by
                        // removeDeletedUsers are not shown as receivers.
                        if(userMap.get(key)==0){
                            userSet.add(key);
                        }
                    }
                }
            }
        }
        List<User> users = userService.doGetUsers(accountId, Sets.newHashSet(userSet));
        Map<String, String> userNameMap = users.stream().collect(Collectors.toMap(User::getId, User::getName));

        List<GroupWithReceiversVo> groupWithReceiversVos = groupList.stream().map(group -> {
            List<String> userIds = group.getUserMap().keySet().stream()
                    .filter(userSet::contains)
                    .collect(Collectors.toList());

            // A receiver's name is null when userService did not return that id.
            List<ReceiverVo> receiverVos = userIds.stream().map(id -> new ReceiverVo(id, userNameMap.get(id))).collect(Collectors.toList());

            return new GroupWithReceiversVo(group.getId(), group.getName(), receiverVos);
        }).collect(Collectors.toList());

        page.setList(groupWithReceiversVos, count);
        return page;
    }

    @Override
    public Group doGetGroup(String accountId, String id) throws HttpException {

        try {
            Group group = groupDao.doGetGroup(accountId, id);
            if (group == null) {
                throw new HttpException(400, "用户组不存在");
            } else {
                return group;
            }
        } catch (HttpException e) {
            throw new HttpException(500, e.getMessage());
        } catch (Exception e) {
            throw new HttpException(500, "查看用户组失败");
        }
    }

    /**
     * The groups are resolved before the try block, so a failure in doGetGroups propagates
     * unwrapped. Ids that match no group are left out of the delete without an error, and the 400
     * is raised only when none match.
     */
    @Override
    public void delete(String accountId, List<String> ids) throws Exception {
        List<Group> groups = doGetGroups(accountId, ids);
        try {
            if (!CollectionUtils.isNotEmpty(groups)) {
                throw new HttpException(400, "用户组不存在");
            } else {
                groupDao.deleteGroups(groups);

            }
        } catch (HttpException e) {
            throw new HttpException(500, e.getMessage());
        } catch (Exception e) {
            throw new HttpException(500, "删除用户组失败");
        }

    }

    /**
     * For every group the DAO returns for these ids, each given id is set to flag 1 and userCount
     * is recomputed from the 0 entries. Unlike saveGroup, nothing is published to the cache here.
     */
    @Override
    public void removeDeletedUsers(String accountId, Set<String> userIds) throws Exception {
        List<String> l = new ArrayList<>();
        l.addAll(userIds);

        List<Group> groups = groupDao.filterByUserIds(accountId, l);
        if (groups == null || groups.size() <= 0) {
            return;
        }

        for (Group group : groups) {

            Map<String, Integer> userMap = group.getUserMap();
            // A group with no members is reset to an empty concurrent map with a count of 0.
            if (userMap == null || userMap.keySet().size() <= 0) {
                group.setUserMap(Maps.newConcurrentMap());
                group.setUserCount(0);
            } else {
                // Every given id is written, even one that was not a key in this group, so the map
                // can gain flag-1 entries.
                for (String userId : userIds) {
                    userMap.put(userId, 1);
                }
                group.setUserMap(userMap);
                // Worked example: {a:0,b:0,c:0} with userIds {b} becomes {a:0,b:1,c:0}, and
                // userCount becomes 2.
                List<Integer> collect = userMap.values().stream().filter(s -> s.intValue() == 0).collect(Collectors.toList());
                group.setUserCount(collect.size());
            }
            groupDao.saveGroup(group);
        }

    }

    /**
     * Pages over users rather than groups. userService returns one page of users with status 1,
     * filtered by name and email when those are given. Each user is then matched against every
     * group of the account, loaded unpaged.
     */
    @Override
    public Page<GroupByMember> listGroupByMember(String accountId, String userId, String name, String email, int currentPage, int pageSize
            ) throws Exception {
       Map<String,Object> queryParam = new HashMap<>();
        queryParam.put("status",1);
        queryParam.put("currentPageNo",currentPage);
        queryParam.put("pageSize",pageSize);
        if(StringUtils.isNotEmpty(email)) queryParam.put("email",email);
        if(StringUtils.isNotEmpty(name)) queryParam.put("name",name);
        Map<String,Object> queryModel = new HashMap<>();
        queryModel.put("accountId",accountId);
        queryModel.put("userId",userId);
        queryModel.put("queryParam",queryParam);
        Page<User> pageUsers = userService.doGetUsers(queryModel);
        List<Group> allGroupList = groupDao.listGroup(accountId, null, null,null, 0, 0);

        Map<String,GroupByMember> map = Maps.newHashMap();

        for(User user : pageUsers.getList()) {
            GroupByMember groupByMember = new GroupByMember();
            groupByMember.setId(user.getId());
            groupByMember.setEmail(user.getEmail());
            groupByMember.setName(user.getName());
            groupByMember.setGroupList(Lists.newArrayList());

            map.put(user.getId(),groupByMember);

                for (Group group : allGroupList) {
                    Map<String, Integer> userMap = group.getUserMap();

                    // Membership is tested by key alone, so an entry flagged 1 still lists the
                    // group for that user.
                    if (userMap.keySet().contains(user.getId())) {
                        GroupResultVo groupDto = new GroupResultVo();
                        groupDto.setId(group.getId());
                        groupDto.setName(group.getName());
                        if(map.containsKey(user.getId())){
                            GroupByMember groupResult =  map.get(user.getId());
                            groupResult.getGroupList().add(groupDto);
                        }

                    }
                }

        }
        // The groups come out in HashMap order, not in the order of the user page. The paging
        // figures are taken from the user page.
        List<GroupByMember> GroupByMemberList = new ArrayList<>(map.values());
        Page<GroupByMember> page = new Page<>(pageUsers.getPagination().getCurrentPage(),pageUsers.getPagination().getPageSize());

        page.setList(GroupByMemberList, pageUsers.getPagination().getTotalCount());
        return page;

    }

    /**
     * The groups are fetched through the DAO's member filter before the user is checked, and null
     * is returned when the user does not exist.
     */
    @Override
    public GroupByMember getGroupByMember(String accountId, String memberId) throws Exception {
        List<Group> groups = groupDao.listGroup(accountId, null, null,memberId, 0, 0);
        User user = userService.doGetUser(accountId, memberId);
        if(user==null) return null;

        GroupByMember groupByMember = new GroupByMember();
        groupByMember.setName(user.getName());
        groupByMember.setEmail(user.getEmail());
        groupByMember.setId(user.getId());
        List<GroupResultVo> groupResultVos = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(groups)){
          groupResultVos = groups.stream().map(group -> {
                GroupResultVo groupResultVo = new GroupResultVo();
                groupResultVo.setId(group.getId());
                groupResultVo.setName(group.getName());
                return groupResultVo;
            }).collect(Collectors.toList());
        }
        groupByMember.setGroupList(groupResultVos);
        return groupByMember;
    }

    @Override
    public boolean addAndDeleteMemberInGroups(String memberId, String accountId, List<String> addGroupIds, List<String> deleteGroupIds) throws Exception {
        return false;
    }

    @Override
    public Page<GroupFront> getGroupsByUserName(String accountId, String name, int currentPage, int pageSize) throws Exception {
        return null;
    }

    @Override
    public List<GroupResultVo> listGroupResultVos(String accountId, String memberId) throws Exception {
        // Queries by a single user id with paging arguments of 0, and maps each group to its id
        // and name only.
        List<Group> groups = groupDao.getGroupsByUserIds(accountId,Lists.newArrayList(memberId),0,0);
        List<GroupResultVo> groupResultVos =groups.stream().map(group ->{
            GroupResultVo groupResultVo = new GroupResultVo();
            groupResultVo.setName(group.getName());
            groupResultVo.setId(group.getId());
            return groupResultVo;
        } ).collect(Collectors.toList());

        return groupResultVos;
    }

    @Override
    public List<Group> doGetGroups(String accountId, List<String> ids) throws Exception {
        return groupDao.doGetGroups(accountId, ids);
    }

    public static void main(String[] args) {
        List<String> lists = Lists.newArrayList("a","b","a");
        Set<String> set  = Sets.newHashSet(lists);
        System.out.println(set);
    }
}
