/*
 * Reads and writes account-scoped user groups in the GROUP index by two routes: QueryCondition
 * lists sent to the inherited count, search and getByConditions, and raw JSON queries from
 * buildQuery run through selectAllByQueryPage or selectByQuery. buildQuery is shared by listGroup,
 * filterByUserIds and getGroupsByUserIds, so the name and member filters and the newest-first
 * order behave the same in all three. Writes replace whole documents by id; a status change reads
 * the group, sets fields and saves it back.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.GroupDAO;
import com.ixnodor.doem.artemis.server.po.Group;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * User groups in the GROUP index. A member is a key of the group's userMap, so "has member u" is
 * an exists query on userMap.u. Page arguments 0, 0 mean every match.
 */
@Repository
@Primary
public class GroupDAOImpl extends RestBaseDAOImpl<Group> implements GroupDAO {

    /**
     * Resolved once from ESIndex.GROUP and used by every query and write here.
     */
    private static final String INDEX = ESIndex.GROUP.getIndexName();
    private static final String TYPE = ESIndex.GROUP.getType();

    @Autowired
    public GroupDAOImpl(EsQueryCreator queryCreator) {
        // queryCreator is a field inherited from RestBaseDAOImpl; the constructor only injects it.
        this.queryCreator = queryCreator;
    }

    /**
     * Called as (accountId, queryName, queryId, memberId, pageNo, pageSize): queryName matches the
     * lower-cased name anywhere; queryId (comma-separated member ids) and memberId keep the groups
     * holding any of those members. Newest update first.
     */
    @Override
    public List<Group> listGroup(String accountId, String queryName, String queryId, String memberId, int pageNo, int pageSize) throws Exception {
        List<String> memberIds = new ArrayList<>();
        if (StringUtils.isNotBlank(queryId)) {
            // StringUtils.split drops empty tokens, so "u1,,u2" gives [u1, u2]; a memberId that
            // repeats one of these only adds a duplicate should clause.
            memberIds.addAll(Lists.newArrayList(StringUtils.split(queryId, ",")));
        }
        if (StringUtils.isNotBlank(memberId)) {
            memberIds.add(memberId);
        }
        // Ids from queryId and memberId are merged into one list, so a group matches if it holds
        // any of them.
        return page(buildQuery(accountId, queryName, memberIds), pageNo, pageSize);
    }

    @Override
    public long countGroup(String accountId, String queryName) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        if (StringUtils.isNotBlank(queryName)) {
            // This uses the same name filter as buildQuery but takes no member ids, so with member
            // filters the rows from listGroup are a subset of this count.
            match.add(new QueryCondition("ignoreCaseName", QueryParser.escape(queryName).toLowerCase(), "must", "wildcard", true));
        }
        return count(INDEX, TYPE, match);
    }

    @Override
    public boolean saveGroup(Group group) throws Exception {
        return save(INDEX, TYPE, group);
    }

    /**
     * Null when the account has no group with this id.
     */
    @Override
    public Group doGetGroup(String accountId, String id) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        match.add(new QueryCondition("id", id, "must", "term", true));
        return getByConditions(INDEX, TYPE, match, Group.class);
    }

    @Override
    public List<Group> doGetGroups(String accountId, List<String> ids) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        // A terms query on the id list returns each of the account's groups whose id is in the
        // list, in no set order.
        match.add(new QueryCondition("id", ids, "must", "terms", true));
        return search(INDEX, TYPE, match, new LinkedHashMap<>(), 0, 0);
    }

    /**
     * Called as (accountId, id, name): true when another group of the account has this name,
     * ignoring case.
     */
    @Override
    public boolean checkNameDuplicate(String accountId, String id, String name) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition("accountId", accountId, "must", "term", true));
        // The name is trimmed and lower-cased for an exact match on the case-folded field;
        // excluding the group's own id lets a group keep its name when edited.
        match.add(new QueryCondition("ignoreCaseName", name.trim().toLowerCase(), "must", "term", true));
        if (StringUtils.isNotBlank(id)) {
            match.add(new QueryCondition("id", id, "mustNot", "term", true));
        }
        return count(INDEX, TYPE, match) > 0;
    }

    /**
     * json carries the group's id and its new status; false when the account has no such group.
     */
    @Override
    public boolean doSetGroupStatus(String accountId, String json) throws Exception {
        // Only the id and status of the parsed object are used; every other field of the stored
        // group is kept.
        Group change = JSON.parseObject(json, Group.class);
        Group group = doGetGroup(accountId, change.getId());
        if (group == null) {
            return false;
        }
        group.setStatus(change.getStatus());
        // Refreshing updatedTime moves the group to the front of the updatedTime-descending
        // listings.
        group.setUpdatedTime(System.currentTimeMillis());
        return save(INDEX, TYPE, group);
    }

    @Override
    public boolean deleteGroup(String id) throws Exception {
        return delete(INDEX, TYPE, id);
    }

    @Override
    public void deleteGroups(List<Group> groups) throws Exception {
        // Groups are deleted one request at a time; if one delete throws, the loop stops and the
        // groups before it stay deleted.
        for (Group group : groups) {
            deleteGroup(group.getId());
        }
    }

    @Override
    public List<Group> filterByUserIds(String accountId, List<String> uids) {
        // Unlike getGroupsByUserIds, this returns every matching group without paging.
        return selectByQuery(INDEX, TYPE, buildQuery(accountId, null, uids));
    }

    @Override
    public List<Group> getGroupsByUserIds(String accountId, List<String> userIds, int pageNo, int pageSize) throws Exception {
        return page(buildQuery(accountId, null, userIds), pageNo, pageSize);
    }

    private List<Group> page(String query, int pageNo, int pageSize) {
        List<Group> list = selectAllByQueryPage(INDEX, TYPE, query, pageNo, pageSize).getList();
        // A null list from the helper becomes an empty one, so callers of page never get null.
        return list == null ? new ArrayList<>() : list;
    }

    private String buildQuery(String accountId, String queryName, Collection<String> memberIds) {
        // The account filter is an exact term match on the keyword subfield of accountId.
        BoolQueryBuilder bool = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("accountId.keyword", accountId));
        if (StringUtils.isNotBlank(queryName)) {
            // The escaped, lower-cased input is wrapped in '*' on both sides, e.g. "Ops" becomes
            // "*ops*" and matches "devops-team".
            bool.must(QueryBuilders.wildcardQuery("ignoreCaseName.keyword", "*" + QueryParser.escape(queryName).toLowerCase() + "*"));
        }
        if (CollectionUtils.isNotEmpty(memberIds)) {
            // only should clauses: at least one member must be present
            BoolQueryBuilder members = QueryBuilders.boolQuery();
            // For ids [u1, u2] this adds exists clauses on userMap.u1 and userMap.u2.
            memberIds.forEach(uid -> members.should(QueryBuilders.existsQuery("userMap." + uid)));
            bool.must(members);
        }
        Map<String, Object> queryMap = new HashMap<>();
        // bool.toString() renders JSON text, which is parsed back so the query is embedded as an
        // object and not as a quoted string.
        queryMap.put("query", JSON.parseObject(bool.toString()));
        // The result has the shape {"query":{...},"sort":[{"updatedTime":{"order":"desc"}}]},
        // newest update first.
        queryMap.put("sort", Collections.singletonList(Collections.singletonMap("updatedTime", Collections.singletonMap("order", "desc"))));
        return JSON.toJSONString(queryMap);
    }
}
