/*
 * These tests drive each configuration area through its REST endpoints: alert sources,
 * pretreatment rules, merge, silence, assign and GC rules, templates, index snapshots and user
 * settings. Each area is added, checked for duplicate and invalid input, listed, read, modified,
 * started and stopped, and deleted, and the stored data is read back. The helpers post and get put
 * the common prefix before the path; ok asserts a success status and returns the data field, and
 * data and listed read it as an object or pull one field from each entry of its list. Merge and
 * silence rules are also read from the Ignite caches the pipeline uses, and assign rule changes
 * are followed to the handler rows of an open incident.
 */
package com.ixnodor.doem.artemis.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.IncidentProgramTest;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.dao.AlertUserInIncidentDao;
import com.ixnodor.doem.artemis.server.executors.GcRuleSchedulerManager;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.MergeRule;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.ignite.IgniteCache;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The configuration jobs through their REST endpoints: each area is created, listed, read,
 * modified, started and stopped, and deleted, with the stored data read back and the checks of
 * the endpoints answered as the code says.
 */
class ConfigurationJobsTest extends IncidentProgramTest {

    /**
     * Prefix shared by every configuration endpoint.
     */
    private static final String V1 = "/v1/artemis/";

    @Autowired
    private AlertUserInIncidentDao alertUserInIncidentDao;

    private JSONObject post(String path, Object body) {
        // A null body is sent as an empty JSON object.
        return call(HttpMethod.POST, V1 + path, body == null ? "{}" : body);
    }

    private JSONObject get(String path) {
        return call(HttpMethod.GET, V1 + path, null);
    }

    /** The data of a successful answer. */
    private static Object ok(JSONObject answer) {
        // The whole answer is the assertion's description, so a failure shows what the endpoint
        // sent back.
        assertThat(answer.getString("status")).as(answer.toJSONString()).isEqualTo("success");
        return answer.get("data");
    }

    private static JSONObject data(JSONObject answer) {
        // Fails with a ClassCastException if the data field is not a JSON object.
        return (JSONObject) ok(answer);
    }

    private static List<String> listed(JSONObject answer, String field) {
        // Reads the named field of each entry of data.list, in the order returned.
        return data(answer).getJSONArray("list").stream().map(o -> ((JSONObject) o).getString(field)).collect(Collectors.toList());
    }

    private String addMergeRule(String name) {
        // A stopped merge rule for source "x" on tag host that compresses host and check; the
        // answer's data is its id.
        return (String) ok(post("mergerule/add", "{\"name\":\"" + name + "\",\"isAlgorithm\":\"0\",\"alertSources\":[\"x\"],"
                + "\"allAlertSources\":false,\"tags\":[\"host\"],\"criteria\":{},\"compressedFields\":\"host,check\"}"));
    }

    @Test
    void alertSourcesAreAddedChangedRecycledAndDeleted() {
        // A fresh key of 36 characters.
        assertThat((String) ok(get("alertsource/appKey"))).hasSize(36);
        String name = unique("src");
        // "Host" is capitalised to show the fields are stored lower-cased.
        String body = "{\"name\":\"%s\",\"type\":\"restapi\",\"appKey\":\"%s\",\"isAlgorithm\":\"0\",\"compressedFields\":[\"Host\",\"check\"],\"mergeField\":[\"Host\"]}";
        String id = data(post("alertsource/add", String.format(body, name, "key-" + name))).getString("id");
        // The same name in upper case is refused with the duplicate-name message, so names are
        // compared ignoring case.
        assertThat(post("alertsource/add", String.format(body, name.toUpperCase(), "k")).getString("msg")).isEqualTo("告警源名称重复");
        // A REST source without app key and fields is refused, as is an unknown type on the next
        // line.
        assertThat(post("alertsource/add", "{\"name\":\"" + unique("src") + "\",\"type\":\"restapi\"}").getString("status")).isEqualTo("error");
        assertThat(post("alertsource/add", "{\"name\":\"" + unique("src") + "\",\"type\":\"other\"}").getString("status")).isEqualTo("error");
        // The name check refuses an existing name unless the id of its own source is given with
        // it.
        assertThat(post("alertsource/checkname", "{\"name\":\"" + name + "\"}").getString("status")).isEqualTo("error");
        ok(post("alertsource/checkname", "{\"name\":\"" + name + "\",\"id\":\"" + id + "\"}"));
        // the source comes with its default merge rule
        assertThat(listed(get("mergerule/list?currentPage=1&pageSize=10&isAlgorithm=0&queryName=" + name), "name"))
                .containsExactly(name + "事件默认合并策略");

        // the fields are checked and lower-cased as on add
        assertThat(post("alertsource/modify/" + id, "{\"name\":\"" + name + "b\",\"type\":\"restapi\",\"compressedFields\":[\"level\",\"host\"],\"mergeField\":[\"host\"]}").getInteger("status")).isEqualTo(400);
        ok(post("alertsource/modify/" + id, "{\"name\":\"" + name + "b\",\"type\":\"restapi\",\"compressedFields\":[\"Host\",\"check\",\"app\"],\"mergeField\":[\"host\"]}"));
        JSONObject stored = data(get("alertsource/get/" + id));
        assertThat(stored.getString("name")).isEqualTo(name + "b");
        assertThat(stored.getJSONArray("compressedFields")).containsExactly("host", "check", "app");
        // The app key set on add is kept, though the modify body has none.
        assertThat(stored.getString("appKey")).isEqualTo("key-" + name);

        ok(post("alertsource/status/" + id, "{\"status\":\"started\"}"));
        // The status is sent in lower case and read back in upper case.
        assertThat(data(get("alertsource/get/" + id)).getString("status")).isEqualTo("STARTED");
        String recycle = "{\"id\":\"" + id + "\",\"name\":\"" + name + "b\",\"recoveryStatus\":%s}";
        // A started source cannot be recycled; the refusal comes back in the data field.
        assertThat(post("alertsource/recovery", String.format(recycle, true)).getString("data")).isEqualTo("已启动的告警源无法修改或者删除");
        ok(post("alertsource/status/" + id, "{\"status\":\"stopped\"}"));
        ok(post("alertsource/recovery", String.format(recycle, true)));
        // Once recycled, the source is listed only with isRecovered=true; recycling it back with
        // false returns it to the plain list.
        assertThat(listed(get("alertsource/list?currentPage=1&pageSize=10&isAlgorithm=0&isRecovered=true&name=" + name), "id")).containsExactly(id);
        ok(post("alertsource/recovery", String.format(recycle, false)));
        assertThat(listed(get("alertsource/list?currentPage=1&pageSize=10&isAlgorithm=0&name=" + name), "id")).containsExactly(id);

        ok(post("alertsource/delete/" + id, null));
        // A deleted id and an unknown id both answer 404.
        assertThat(get("alertsource/get/" + id).getInteger("status")).isEqualTo(404);
        assertThat(get("alertsource/get/" + unique("none")).getInteger("status")).isEqualTo(404);
    }

    @Test
    void pretreatmentRulesAreManagedExportedAndImported() {
        String name = unique("pre");
        // The data of a successful add is the new rule's id.
        String id = (String) ok(post("alertpretreatment/add", "{\"name\":\"" + name + "\"}"));
        // An upper-case copy of an existing name is refused, and the name check refuses both
        // duplicates and text with disallowed characters.
        assertThat(post("alertpretreatment/add", "{\"name\":\"" + name.toUpperCase() + "\"}").getInteger("status")).isEqualTo(400);
        assertThat(post("alertpretreatment/checkname", "{\"name\":\"" + name + "\"}").getInteger("status")).isEqualTo(400);
        assertThat(post("alertpretreatment/checkname", "{\"name\":\"bad name!\"}").getInteger("status")).isEqualTo(400);

        // One field mapping from ip to host and one CMDB lookup of ip on host_model.
        ok(post("alertpretreatment/modify/" + id, "{\"name\":\"" + name + "\",\"fieldMappingConfigList\":[{\"fieldTransforms\":"
                + "[{\"sourceField\":\"ip\",\"targetField\":\"host\"}]}],\"cmdbfieldAddingConfigList\":[{\"fieldTransforms\":"
                + "[{\"sourceField\":\"ip\",\"cmdbModel\":{\"modelId\":\"host_model\"}}]}]}"));
        JSONObject stored = data(get("alertpretreatment/get/" + id));
        // The one modify raised the stored version to 2.
        assertThat(stored.getIntValue("version")).isEqualTo(2);
        assertThat(stored.getJSONArray("fieldMappingConfigList").getJSONObject(0).getJSONArray("fieldTransforms")
                .getJSONObject(0).getString("targetField")).isEqualTo("host");

        ok(post("alertpretreatment/status/" + id + "/started", null));
        // Starting a started rule answers 500, and paused is not a status the endpoint accepts.
        assertThat(post("alertpretreatment/status/" + id + "/started", null).getInteger("status")).isEqualTo(500);
        assertThat(post("alertpretreatment/status/" + id + "/paused", null).getInteger("status")).isEqualTo(400);
        assertThat(listed(get("alertpretreatment/list?currentPage=1&pageSize=10&status=started&queryName=" + name), "id")).containsExactly(id);
        // paused is refused as a list filter too.
        assertThat(get("alertpretreatment/list?currentPage=1&pageSize=10&status=paused").getInteger("status")).isEqualTo(400);

        // the exported file, imported again under another id and name, gives the same rule
        String exported = rest.exchange(V1 + "alertpretreatment/export?templateId=" + id, HttpMethod.GET,
                new HttpEntity<>(uiHeaders()), String.class).getBody();
        String copyId = unique("imp");
        // Swapping in a new id and name lets the same file import as a second rule.
        assertThat(importFile(exported.replace(id, copyId).replace(name, name + "c"), "rules.txt")).isEqualTo("success");
        JSONObject copy = data(get("alertpretreatment/get/" + copyId));
        assertThat(copy.getString("name")).isEqualTo(name + "c");
        // The copy keeps the started status the rule had when exported.
        assertThat(copy.getString("status")).isEqualTo("started");
        assertThat(copy.getJSONArray("cmdbfieldAddingConfigList")).isEqualTo(stored.getJSONArray("cmdbfieldAddingConfigList"));
        // The same content under a .xlsx file name is refused.
        assertThat(importFile(exported, "rules.xlsx")).isEqualTo("error");

        ok(call(HttpMethod.DELETE, V1 + "alertpretreatment/delete/" + id, null));
        // A deleted rule reads back with no data, and deleting it again answers 400.
        assertThat(get("alertpretreatment/get/" + id).get("data")).isNull();
        assertThat(call(HttpMethod.DELETE, V1 + "alertpretreatment/delete/" + id, null).getInteger("status")).isEqualTo(400);
    }

    private String importFile(String content, String fileName) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // getFilename is overridden because a ByteArrayResource has none, and the multipart part
        // needs a file name for the endpoint to read its type.
        form.add("file", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = uiHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        JSONObject answer = JSONObject.parseObject(rest.postForObject(V1 + "alertpretreatment/import", new HttpEntity<>(form, headers), String.class));
        // An answer with an error key counts as "error"; otherwise the answer's own status is
        // returned.
        return answer.containsKey("error") ? "error" : answer.getString("status");
    }

    @Test
    void mergeRulesAreManagedAndReachTheIgniteCacheThePipelineReads() {
        String name = unique("mr");
        String id = addMergeRule(name);
        // Duplicate name, missing criteria and a timeWindow of 5000 are each refused with 400.
        assertThat(post("mergerule/add", "{\"name\":\"" + name + "\",\"criteria\":{}}").getInteger("status")).isEqualTo(400);
        assertThat(post("mergerule/add", "{\"name\":\"" + unique("mr") + "\",\"tags\":[\"host\"]}").getInteger("status")).isEqualTo(400);
        assertThat(post("mergerule/add", "{\"name\":\"" + unique("mr") + "\",\"criteria\":{},\"timeWindow\":5000}").getInteger("status")).isEqualTo(400);
        assertThat(post("mergerule/checkname", "{\"name\":\"" + name + "\"}").getInteger("status")).isEqualTo(400);
        // A new merge rule starts out stopped.
        assertThat(data(get("mergerule/get/" + id)).getString("status")).isEqualTo("stopped");

        // The modify sends version 1, the version of the rule as added.
        ok(post("mergerule/modify/" + id, "{\"name\":\"" + name + "b\",\"isAlgorithm\":\"0\",\"alertSources\":[\"x\"],\"allAlertSources\":false,"
                + "\"tags\":[\"host\",\"check\"],\"criteria\":{},\"compressedFields\":\"host,check\",\"timeWindow\":20,\"version\":1}"));
        assertThat(data(get("mergerule/get/" + id)).getJSONArray("tags")).containsExactly("host", "check");
        // The Ignite cache holds the renamed rule as soon as the modify returns.
        IgniteCache<String, MergeRule> cache = EsSaveCacheEnum.MERGE_RULE_CACHE.getIgniteCache();
        assertThat(cache.get(id).getName()).isEqualTo(name + "b");

        ok(post("mergerule/status/" + id, "{\"status\":\"started\"}"));
        assertThat(cache.get(id).getStatus()).isEqualTo("started");
        // Starting twice and an unknown status are refused with messages in the data field.
        assertThat(post("mergerule/status/" + id, "{\"status\":\"started\"}").getString("data")).isEqualTo("合并规则状态为已启动");
        assertThat(post("mergerule/status/" + id, "{\"status\":\"paused\"}").getString("data")).isEqualTo("合并规则状态非法");
        // A started rule cannot be deleted.
        assertThat(post("mergerule/delete/" + id, null).getInteger("status")).isEqualTo(400);
        ok(post("mergerule/status/" + id, "{\"status\":\"stopped\"}"));
        // stopping a rule outside algorithm mode gives it a new version, so its incidents expire
        assertThat(data(get("mergerule/get/" + id)).getIntValue("version")).isEqualTo(2);
        // The cached identity joins the id and the version: id "r" at version 2 gives "r_2".
        assertThat(cache.get(id).getMergeRuleVersionIdentity()).isEqualTo(id + "_2");

        ok(post("mergerule/delete/" + id, null));
        // The cache entry is gone at once; the stored rule may take longer, hence the wait below.
        assertThat(cache.get(id)).isNull();
        // a write-behind flush under way may write the rule back until the cache's delete follows it
        await(() -> get("mergerule/get/" + id).get("data"), Objects::isNull);
        assertThat(post("mergerule/delete/" + id, null).getInteger("status")).isEqualTo(400);
    }

    @Test
    void silenceRulesAreManaged() {
        // the criteria checks need an alert source in the account
        ok(post("alertsource/add", "{\"name\":\"" + unique("src") + "\",\"type\":\"restapi\",\"appKey\":\"k\",\"isAlgorithm\":\"0\","
                + "\"compressedFields\":[\"host\"],\"mergeField\":[\"host\"]}"));
        // One clock reading for every time window, so the start and end values compare as
        // intended.
        long now = System.currentTimeMillis();
        String name = unique("sil");
        // Placeholders: name, version, start time, end time.
        String body = "{\"name\":\"%s\",\"version\":%d,\"alertSources\":[],\"allAlertSources\":true,\"criteria\":{\"condition\":\"or\",\"criterias\":[]},"
                + "\"alertSilenceCondition\":{\"startTime\":%d,\"endTime\":%d}}";
        // A one-hour window from now.
        String id = (String) ok(post("alertsilence/add", String.format(body, name, 0, now, now + 3_600_000)));
        // A duplicate name is refused even with another window.
        assertThat(post("alertsilence/add", String.format(body, name, 0, now, now + 1)).getInteger("status")).isEqualTo(400);
        // A start after the end is refused, and so is a blank name on the next line.
        assertThat(post("alertsilence/add", String.format(body, unique("sil"), 0, now + 1, now)).getString("message")).isEqualTo("起止时间类型不合法");
        assertThat(post("alertsilence/add", String.format(body, " ", 0, now, now)).getString("message")).isEqualTo("静默名称为空");
        assertThat(post("alertsilence/checkname", "{\"name\":\"" + name + "\"}").getInteger("status")).isEqualTo(400);
        // Filter 1 lists the new silence and filter 2 does not; filter 7 is refused.
        assertThat(listed(get("alertsilence/list?status=1&currentPage=1&pageSize=10&queryName=" + name), "id")).containsExactly(id);
        assertThat(listed(get("alertsilence/list?status=2&currentPage=1&pageSize=10&queryName=" + name), "id")).isEmpty();
        assertThat(get("alertsilence/list?status=7&currentPage=1&pageSize=10").getInteger("status")).isEqualTo(400);

        // Sending version 1 stores version 2, with the window extended to two hours.
        ok(post("alertsilence/modify/" + id, String.format(body, name + "b", 1, now, now + 7_200_000)));
        JSONObject stored = data(get("alertsilence/get/" + id));
        assertThat(stored.getString("name")).isEqualTo(name + "b");
        assertThat(stored.getIntValue("version")).isEqualTo(2);
        assertThat(stored.getJSONObject("alertSilenceCondition").getLongValue("endTime")).isEqualTo(now + 7_200_000);
        IgniteCache<String, AlertSilence> cache = EsSaveCacheEnum.ALERT_SILENCE_CACHE.getIgniteCache();
        assertThat(cache.get(id).getName()).isEqualTo(name + "b");

        ok(call(HttpMethod.DELETE, V1 + "alertsilence/delete/" + id, null));
        assertThat(cache.get(id)).isNull();
        // Waits until the deleted silence is missing from the status 0 listing.
        await(() -> listed(get("alertsilence/list?status=0&currentPage=1&pageSize=10&queryName=" + name), "id"), List::isEmpty);
    }

    @Test
    void assignRulesAreManagedAndTheirChangesReachTheHandlersOfOpenIncidents() throws Exception {
        // a started REST source: its default merge rule compresses targetname
        String target = unique("web");
        String source = restSource(target);
        // Waits for the source's default merge rule, which the assign rule must refer to.
        String mergeRuleId = await(() -> listed(get("mergerule/list?currentPage=1&pageSize=10&isAlgorithm=&queryName=" + target), "id"), l -> !l.isEmpty()).get(0);
        String name = unique("as");
        // Placeholders: rule name, receiver type, receiver id, criterion field.
        String body = "{\"name\":\"%s\",\"noticeLevels\":[\"HIGH\"],\"receivers\":[{\"type\":\"%s\",\"id\":\"%s\",\"alarmModes\":[{\"type\":\"EMAIL\"}]}],"
                + "\"rules\":[{\"mergeRuleId\":\"" + mergeRuleId + "\",\"criterias\":[{\"name\":\"%s\",\"operator\":\"=\",\"value\":[\"" + target + "\"]}]}]}";
        assertThat(ok(post("assign/add", String.format(body, name, "USER", "2", "targetname")))).isEqualTo("success");
        // Adding the same rule again answers 500.
        assertThat(post("assign/add", String.format(body, name, "USER", "2", "targetname")).getInteger("status")).isEqualTo(500);
        // A criterion on a field the merge rule does not compress is refused.
        assertThat(post("assign/add", String.format(body, unique("as"), "USER", "1", "app")).getString("message")).isEqualTo("该合并规则压缩字段不包含app");
        // An unknown receiver type and an empty level list are each refused with their own
        // message.
        assertThat(post("assign/add", String.format(body, unique("as"), "NOBODY", "1", "targetname")).getString("message")).isEqualTo("通知对象类型错误");
        assertThat(post("assign/add", "{\"name\":\"" + unique("as") + "\",\"noticeLevels\":[]}").getString("message")).isEqualTo("事件级别为空");
        JSONObject duplicate = post("assign/checkname", "{\"name\":\"" + name + "\"}");
        assertThat(duplicate.getInteger("status")).isEqualTo(500);
        assertThat(duplicate.getString("message")).isEqualTo("名称重复");
        assertThat(post("assign/checkname", "{\"name\":\"bad name!\"}").getString("message")).isEqualTo("策略名称含有不允许的字符");
        // Add answers only success, so the id is read from the list.
        String id = listed(get("assign/list?currentPage=1&pageSize=10&name=" + name), "id").get(0);
        assertThat(data(get("assign/get/" + id)).getJSONArray("noticeLevels")).containsExactly("HIGH");
        assertThat(get("assign/get/" + unique("none")).getInteger("status")).isEqualTo(404);

        // an alert of the source opens an incident that the started rule assigns to user 2
        ok(post("assign/status/" + id, "{\"status\":\"STARTED\"}"));
        // The alert's HIGH level matches the rule's notice level.
        String incidentId = raise(source, target + "-key", target, Map.of("level", "HIGH"));
        // the incident as the UI reads it: the list that holds it, and its handlers
        Supplier<List<Object>> assignees = () -> {
            assertThat(listed(post("incident/list", "{\"currentPage\":1,\"pageSize\":10,\"query\":\"" + target + "\"}"), "incidentId")).containsExactly(incidentId);
            return data(get("incident/get/" + incidentId)).getJSONArray("assignees");
        };
        assertThat(await(assignees, List.of("Zhang San")::equals, 30)).containsExactly("Zhang San");

        // the rule now names users 1 and 3 (3 is disabled): the open incident's handlers follow
        ok(post("assign/status/" + id, "{\"status\":\"STOPPED\"}"));
        // Several users go in one receiver as comma-separated ids.
        ok(post("assign/modify/" + id, String.format(body, name, "USER", "1,3", "targetname")));
        // Handler rows of the rule's incidents as "group:user", sorted so the comparison does not
        // depend on order.
        Supplier<List<String>> handlers = () -> {
            try {
                return alertUserInIncidentDao.getAlertGroupUserOfIncidentByAssignRuleId(ACCOUNT, id).stream()
                        .map(h -> h.getAlertGroupId() + ":" + h.getUserId()).sorted().collect(Collectors.toList());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // Only user 1 remains, since user 3 is disabled.
        assertThat(await(handlers, l -> l.equals(List.of("USER:1")), 30)).containsExactly("USER:1");
        // The incident's assignees now show user 1's alias.
        assertThat(assignees.get()).containsExactly("admin");
        // The receiver keeps the ids as they were sent.
        assertThat(data(get("assign/get/" + id)).getJSONArray("receivers").getJSONObject(0).getString("id")).isEqualTo("1,3");

        ok(post("assign/status/" + id, "{\"status\":\"STARTED\"}"));
        assertThat(post("assign/status/" + id, "{\"status\":\"STARTED\"}").getString("message")).isEqualTo("策略已启动");
        assertThat(post("assign/status/" + id, "{\"status\":\"paused\"}").getString("message")).isEqualTo("策略状态错误");
        // A started rule cannot be deleted.
        assertThat(post("assign/delete/" + id, null).getString("message")).isEqualTo("策略正在使用中");
        ok(post("assign/status/" + id, "{\"status\":\"STOPPED\"}"));
        ok(post("assign/delete/" + id, null));
        assertThat(get("assign/get/" + id).getInteger("status")).isEqualTo(404);
        // Deleting the rule removes its handler rows and so empties the incident's assignees.
        assertThat(await(handlers, List::isEmpty, 30)).isEmpty();
        assertThat(assignees.get()).isNullOrEmpty();
    }

    @Test
    void templatesAreManagedAndTheirUseIsReported() {
        String name = unique("tpl");
        // Placeholders: template name and subject; the template starts disabled.
        String body = "{\"templateName\":\"%s\",\"templateType\":\"email\",\"enabled\":0,\"subject\":\"%s\",\"content\":\"c\"}";
        assertThat(ok(post("template/save", String.format(body, name, "s1")))).isEqualTo("success");
        // A duplicate name is refused on save and by the name check.
        assertThat(post("template/save", String.format(body, name, "s1")).getString("message")).isEqualTo("模板名称重复");
        assertThat(post("template/checkname", "{\"name\":\"" + name + "\"}").getInteger("status")).isEqualTo(500);
        String id = listed(get("template/list?currentPage=1&pageSize=10&queryName=" + name), "templateId").get(0);
        assertThat(data(get("template/detail?templateId=" + id)).getString("subject")).isEqualTo("s1");
        // Email templates have a non-empty list of alert columns to choose from.
        assertThat((List<?>) ok(get("template/alertColumns?type=email"))).isNotEmpty();

        // Saving with a templateId updates that template.
        ok(post("template/save", "{\"templateId\":\"" + id + "\",\"templateName\":\"" + name + "\",\"templateType\":\"email\",\"subject\":\"s2\"}"));
        assertThat(data(get("template/detail?templateId=" + id)).getString("subject")).isEqualTo("s2");
        // Once enabled, the template appears in its type's list and cannot be deleted.
        ok(call(HttpMethod.PUT, V1 + "template/enabled", "{\"templateId\":\"" + id + "\",\"enabled\":1}"));
        assertThat(((JSONArray) ok(get("template/listByType?type=email"))).stream().map(o -> ((JSONObject) o).getString("templateId"))).contains(id);
        assertThat(call(HttpMethod.DELETE, V1 + "template/delete/" + id, null).getInteger("status")).isEqualTo(500);

        // an assign rule that sends with the template
        String assignName = unique("as");
        // An assign rule whose email mode sends with this template.
        ok(post("assign/add", "{\"name\":\"" + assignName + "\",\"noticeLevels\":[\"HIGH\"],\"receivers\":[{\"type\":\"USER\",\"id\":\"1\","
                + "\"alarmModes\":[{\"type\":\"EMAIL\",\"alertTemplateId\":\"" + id + "\"}]}],\"rules\":[{\"mergeRuleId\":\"" + addMergeRule(unique("mr")) + "\"}]}"));
        // The usage check names the assign rule that uses the template.
        assertThat(ok(get("template/ckeckUsed/delete/" + id))).asString().startsWith("正被【" + assignName + "】处置策略使用");
        // After disabling, the delete succeeds even while the assign rule still names the
        // template.
        ok(call(HttpMethod.PUT, V1 + "template/enabled", "{\"templateId\":\"" + id + "\",\"enabled\":0}"));
        ok(call(HttpMethod.DELETE, V1 + "template/delete/" + id, null));
        assertThat(listed(get("template/list?currentPage=1&pageSize=10&queryName=" + name), "templateId")).isEmpty();
    }

    @Test
    void gcRulesAreManagedRunAndScheduledWhileStarted() throws Exception {
        String name = unique("gc");
        // Placeholders: rule name, GC time and its unit.
        String body = "{\"name\":\"%s\",\"gcTime\":%d,\"gcTimeUnit\":\"%s\",\"rules\":[{\"mergeRuleId\":\"" + addMergeRule(unique("mr")) + "\",\"criterias\":[]}]}";
        String id = (String) ok(post("gcrule/add", String.format(body, name, 1, "DAY")));
        assertThat(post("gcrule/add", String.format(body, name, 1, "DAY")).getInteger("status")).isEqualTo(400);
        assertThat(post("gcrule/checkname", "{\"name\":\"" + name + "\"}").getInteger("status")).isEqualTo(400);
        assertThat(listed(get("gcrule/list?currentPage=1&pageSize=10&queryName=" + name), "id")).containsExactly(id);

        // Renamed and set to 2 hours.
        ok(post("gcrule/modify/" + id, String.format(body, name + "b", 2, "HOUR")));
        JSONObject stored = data(get("gcrule/get/" + id));
        assertThat(stored.getString("name")).isEqualTo(name + "b");
        assertThat(stored.getString("gcTimeUnit")).isEqualTo("HOUR");

        ok(post("gcrule/status/" + id, "{\"status\":\"started\"}"));
        // Starting a started rule answers error.
        assertThat(post("gcrule/status/" + id, "{\"status\":\"started\"}").getString("status")).isEqualTo("error");
        // Schedulers are kept under the rule's current name, so the renamed name is looked up.
        assertThat(await(() -> GcRuleSchedulerManager.schedulerMap.containsKey(name + "b"), b -> b, 30)).isTrue();
        // A manual run works while the rule is started.
        assertThat(ok(post("gcrule/gc/" + id, null))).isEqualTo("success");
        // A started rule cannot be deleted.
        assertThat(post("gcrule/delete/" + id, null).getInteger("status")).isEqualTo(400);
        ok(post("gcrule/status/" + id, "{\"status\":\"stopped\"}"));
        // Stopping the rule removes its scheduler.
        assertThat(await(() -> GcRuleSchedulerManager.schedulerMap.containsKey(name + "b"), b -> !b, 30)).isFalse();

        ok(post("gcrule/delete/" + id, null));
        // A deleted rule reads back with no data; deleting again answers 400.
        assertThat(get("gcrule/get/" + id).get("data")).isNull();
        assertThat(post("gcrule/delete/" + id, null).getInteger("status")).isEqualTo(400);
    }

    @Test
    void indexesAreBackedUpAndRestored() throws Exception {
        // Exists before the backup, so the restore keeps it.
        String before = (String) ok(post("alertpretreatment/add", "{\"name\":\"" + unique("bak") + "\"}"));
        ok(post("gcrule/backup", null));
        JSONArray snapshots = (JSONArray) ok(post("gcrule/snapshotList", null));
        // The last snapshot in the list is taken as the one just made.
        JSONObject snapshot = snapshots.getJSONObject(snapshots.size() - 1);
        assertThat(snapshot.getString("state")).isEqualTo("SUCCESS");
        assertThat(snapshot.getJSONArray("indices")).contains("alert_pretreatment", "incident");
        String name = snapshot.getString("snapshot");

        // Made after the backup, so the restore removes it.
        String after = (String) ok(post("alertpretreatment/add", "{\"name\":\"" + unique("bak") + "\"}"));
        ok(post("gcrule/restore/" + name, null));
        assertThat(await(() -> get("alertpretreatment/get/" + after).get("data"), d -> d == null, 30)).isNull();
        assertThat(data(get("alertpretreatment/get/" + before)).getString("id")).isEqualTo(before);

        ok(post("gcrule/deleteSnapshot/" + name, null));
        assertThat(((JSONArray) ok(post("gcrule/snapshotList", null))).stream().map(o -> ((JSONObject) o).getString("snapshot"))).doesNotContain(name);
        // Deleting or restoring a snapshot that is gone answers 500.
        assertThat(post("gcrule/deleteSnapshot/" + name, null).getInteger("status")).isEqualTo(500);
        assertThat(post("gcrule/restore/" + name, null).getInteger("status")).isEqualTo(500);
    }

    @Test
    void userSettingsAreKeptPerGenre() {
        // A fresh value, so the read-back proves this call stored it.
        String refresh = unique("");
        ok(post("userSetting/addUserSetting", "{\"genre\":\"column\",\"column\":[{\"field\":\"level\"},{\"field\":\"incidentNameText\",\"width\":120}]}"));
        ok(post("userSetting/addUserSetting", "{\"genre\":\"refresh\",\"refresh\":\"" + refresh + "\"}"));
        assertThat(ok(get("userSetting/getUserSetting?genre=refresh"))).isEqualTo(refresh);
        JSONArray column = (JSONArray) ok(get("userSetting/getUserSetting?genre=column"));
        // The second column keeps the width it was sent with.
        assertThat(column.getJSONObject(1).getIntValue("width")).isEqualTo(120);
        // A genre with no stored setting gives an empty string.
        assertThat(ok(get("userSetting/getUserSetting?genre=other"))).isEqualTo("");
    }
}
