/*
 * Stores GC rules in the GC_RULE index through the inherited RestBaseDAOImpl helpers, expressing
 * each lookup as a list of QueryCondition entries (field, value, clause, query kind) that the same
 * helpers both search and count. Rule listings sort by updated time, newest first. All snapshot
 * operations go through snapshotRequest, which first registers an fs repository named after the
 * first segment of the snapshot path and then sends the real call to /_snapshot/{path}. Calls with
 * a body (create, restore) wait for completion; bodiless calls (list, get, delete) do not.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.GcRuleEnum;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.dao.EsQueryCreator;
import com.ixnodor.doem.artemis.server.dao.GcRuleDAO;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.GcRuleVO;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.rest.RestStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * GC rules in the GC_RULE index; removeByGcRule deletes from the INCIDENT index, and the snapshot
 * methods use the ES snapshot API (repository, snapshot name).
 */
@Repository
@Primary
public class GcRuleDAOImpl extends RestBaseDAOImpl<GcRule> implements GcRuleDAO {

    private static final Logger log = LoggerFactory.getLogger(GcRuleDAOImpl.class);

    /**
     * Resolved once from ESIndex.GC_RULE and passed to every inherited helper call in this class.
     */
    private static final String INDEX = ESIndex.GC_RULE.getIndexName();
    private static final String TYPE = ESIndex.GC_RULE.getType();

    @Autowired
    public GcRuleDAOImpl(EsQueryCreator queryCreator) {
        // queryCreator is a field inherited from RestBaseDAOImpl; the constructor only injects it.
        this.queryCreator = queryCreator;
    }

    @Override
    public void save(GcRule gcRule) throws Exception {
        save(INDEX, TYPE, gcRule);
    }

    @Override
    public GcRule get(String id) throws Exception {
        try {
            // A ResponseException from the REST lookup is logged and returned as null, so callers
            // must handle null; any other exception still propagates.
            return get(INDEX, TYPE, id);
        } catch (ResponseException e) {
            log.error("gc rule is not exist, id:{}", id, e);
            return null;
        }
    }

    /**
     * Called as (accountId, currentPage, pageSize, queryName, status): queryName matches the
     * lower-cased name anywhere, status must be equal; both are skipped when blank.
     */
    @Override
    public Page<GcRuleVO> listGcRules(String accountId, int currentPage, int pageSize, String queryName, String status) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition(GcRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true));
        if (StringUtils.isNotBlank(queryName)) {
            // The input is escaped first so Lucene special characters in it are taken literally,
            // then lower-cased to compare against the case-folded name field.
            match.add(new QueryCondition(GcRuleEnum.IGNORE_CASE_NAME.toString(), QueryParser.escape(queryName).toLowerCase(), "must", "wildcard", true));
        }
        if (StringUtils.isNotBlank(status)) {
            match.add(new QueryCondition(GcRuleEnum.STATUS.toString(), status, "must", "term", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(GcRuleEnum.UPDATED_TIME.toString(), false);
        // Pages are 1-based: the offset is pageSize * (currentPage - 1), e.g. currentPage 3 and
        // pageSize 20 start at 40 and return rows 41 to 60.
        List<GcRuleVO> list = search(INDEX, TYPE, match, sort, pageSize * (currentPage - 1), pageSize).stream().map(gcRule -> {
            GcRuleVO vo = new GcRuleVO();
            // copyProperties copies the properties whose names match from the stored GcRule onto
            // the view object.
            BeanUtils.copyProperties(gcRule, vo);
            return vo;
        }).collect(Collectors.toList());
        Page<GcRuleVO> page = new Page<>(currentPage, pageSize);
        // The total comes from a separate count over the same conditions, so it covers every match
        // and not just the rows of this page.
        page.setList(list, count(INDEX, TYPE, match));
        return page;
    }

    /**
     * A blank accountId lists the rules of every account.
     */
    @Override
    public List<GcRule> listAllGcRules(String accountId) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        if (StringUtils.isNotBlank(accountId)) {
            match.add(new QueryCondition(GcRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true));
        }
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(GcRuleEnum.UPDATED_TIME.toString(), false);
        // Offset 0 and size 0 are the same arguments the other unpaged lookups use to get every
        // match instead of one page.
        return search(INDEX, TYPE, match, sort, 0, 0);
    }

    @Override
    public void delete(String id) throws Exception {
        delete(INDEX, TYPE, id);
    }

    /**
     * Called as (accountId, id, name): counts the account's rules with this name (ignoring case),
     * other than the rule with that id.
     */
    @Override
    public int getByRuleName(String accountId, String id, String name) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition(GcRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true));
        // The name is trimmed and lower-cased so that, for example, " Disk Rule " and "disk rule"
        // count as the same name under an exact term match.
        match.add(new QueryCondition(GcRuleEnum.IGNORE_CASE_NAME.toString(), name.trim().toLowerCase(), "must", "term", true));
        if (StringUtils.isNotBlank(id)) {
            // Excluding the rule's own id means that saving an existing rule under its unchanged
            // name counts 0; a blank id, as when creating a rule, checks against all of the
            // account's rules.
            match.add(new QueryCondition(GcRuleEnum.ID.toString(), id, "mustNot", "term", true));
        }
        return (int) count(INDEX, TYPE, match);
    }

    @Override
    public List<GcRule> getGcRuleByFuzzyName(String accountId, String name) throws Exception {
        List<QueryCondition> match = new ArrayList<>();
        match.add(new QueryCondition(GcRuleEnum.ACCOUNT_ID.toString(), accountId, "must", "term", true));
        // Unlike listGcRules, the name is used as given, without escaping or lower-casing, so the
        // caller must pass it in the form that the case-folded field expects.
        match.add(new QueryCondition(GcRuleEnum.IGNORE_CASE_NAME.toString(), name, "must", "wildcard", true));
        return search(INDEX, TYPE, match, new LinkedHashMap<>(), 0, 0);
    }

    @Override
    public boolean removeByGcRule(List<QueryCondition> gcConditions) throws Exception {
        // The conditions select incidents, not rules, and the boolean is whatever the inherited
        // delete-by-conditions helper reports.
        return deleteByConditions(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), gcConditions);
    }

    /**
     * Called as (repository, snapshot, userName, remark). Every index of ESIndex goes into the
     * snapshot; ES 6 keeps no metadata on a snapshot, so who made it and why is only logged.
     */
    @Override
    public boolean createSnapshot(String repository, String snapshot, String userName, String remark) throws Exception {
        JSONObject body = new JSONObject();
        // Joins the index name of every ESIndex constant with commas, e.g. three indices become
        // "a,b,c".
        body.put("indices", Arrays.stream(ESIndex.values()).map(ESIndex::getIndexName).collect(Collectors.joining(",")));
        // ignore_unavailable lets the snapshot proceed when one of the listed indices is missing,
        // and include_global_state false leaves cluster-wide state out.
        body.put("ignore_unavailable", true);
        body.put("include_global_state", false);
        log.info("#%&backup_info#%&create snapshot {}/{} by {}: {}", repository, snapshot, userName, remark);
        Response response = snapshotRequest(HttpMethod.PUT.name(), repository + "/" + snapshot, body);
        // True only for status 200; because this call has a body, snapshotRequest waits for
        // completion, so 200 means the snapshot has finished.
        return response.getStatusLine().getStatusCode() == RestStatus.OK.getStatus();
    }

    /**
     * The "snapshots" array of the repository, one JSON object per snapshot.
     */
    @Override
    public List getSnapshotList(String repository) throws Exception {
        Response response = snapshotRequest(HttpMethod.GET.name(), repository + "/_all", null);
        // getJSONArray yields null if the reply has no "snapshots" key; the JSONArray is returned
        // as a raw List.
        return JSON.parseObject(EntityUtils.toString(response.getEntity())).getJSONArray("snapshots");
    }

    /**
     * Called as (repository, snapshot): the snapshot's JSON object (with its "indices"), or null.
     */
    @Override
    public Object getEsSnapshot(String repository, String snapshot) throws Exception {
        Response response;
        try {
            response = snapshotRequest(HttpMethod.GET.name(), repository + "/" + snapshot, null);
        } catch (ResponseException e) {
            // A 404 means the repository or snapshot name is unknown and maps to null; every other
            // error status is rethrown.
            if (e.getResponse().getStatusLine().getStatusCode() == RestStatus.NOT_FOUND.getStatus()) {
                return null;
            }
            throw e;
        }
        JSONArray snapshots = JSON.parseObject(EntityUtils.toString(response.getEntity())).getJSONArray("snapshots");
        // A request for one named snapshot returns it as the single element of the array, so only
        // index 0 is read.
        return snapshots == null || snapshots.isEmpty() ? null : snapshots.getJSONObject(0);
    }

    @Override
    public boolean deleteSnapshot(String repository, String snapshot) throws Exception {
        Response response = snapshotRequest(HttpMethod.DELETE.name(), repository + "/" + snapshot, null);
        return response.getStatusLine().getStatusCode() == RestStatus.OK.getStatus();
    }

    /**
     * Called as (indices, repository, snapshot): restores the given comma-separated indices,
     * which must not exist (or be closed) at that moment.
     */
    @Override
    public boolean restoreSnapshot(String indices, String repository, String snapshot) throws Exception {
        JSONObject body = new JSONObject();
        body.put("indices", indices);
        // Only the listed indices are restored; cluster-wide state from the snapshot is left out.
        body.put("include_global_state", false);
        Response response = snapshotRequest(HttpMethod.POST.name(), repository + "/" + snapshot + "/_restore", body);
        return response.getStatusLine().getStatusCode() == RestStatus.OK.getStatus();
    }

    /**
     * Calls /_snapshot/{path}, waiting for completion so the result reflects the finished work.
     */
    private Response snapshotRequest(String method, String path, JSONObject body) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The repository is a directory of that name under the node's path.repo, registered
        // before each use (registering it again changes nothing).
        String repository = path.substring(0, path.indexOf('/'));
        // params is still empty here, so the registration call goes out without
        // wait_for_completion; the flag is added only after this call.
        elasticsearchService.getRestClient().performRequest(HttpMethod.PUT.name(), "/_snapshot/" + repository, params,
                new NStringEntity("{\"type\":\"fs\",\"settings\":{\"location\":\"" + repository + "\"}}", ContentType.APPLICATION_JSON));
        // GET and DELETE have no body and are sent without wait_for_completion.
        if (body == null) {
            return elasticsearchService.getRestClient().performRequest(method, "/_snapshot/" + path, params);
        }
        // Only calls with a body (create and restore) block until the snapshot work is done.
        params.put("wait_for_completion", "true");
        return elasticsearchService.getRestClient().performRequest(method, "/_snapshot/" + path, params,
                new NStringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
    }
}
