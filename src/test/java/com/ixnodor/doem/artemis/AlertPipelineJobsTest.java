package com.ixnodor.doem.artemis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.IncidentProgramTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The alert chain (jobs 1 to 6): alerts in over HTTP and from a Kafka source, condensed and merged
 * into incidents by the buckets, notified through an assign rule (unless silenced) and by the timed
 * assign plans. Notices reach the outside-services stand-in on 127.0.0.1:18080.
 */
class AlertPipelineJobsTest extends IncidentProgramTest {

    /**
     * JUnit 5 makes a new instance for each test method by default, so every test gets its own
     * suffix; names, app keys, topics and targets all carry it, so queries never match data from
     * other tests or earlier runs.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void alertsPostedOverHttpArePretreatedAndStored() {
        // The pretreatment maps the alert field node onto targetname; "data" of the reply is its
        // id, which the status call and the source settings both use.
        String pre = call(HttpMethod.POST, "/v1/artemis/alertpretreatment/add", Map.of("name", "pre-" + s,
                "fieldMappingConfigList", JSONArray.parse("[{\"fieldTransforms\":[{\"sourceField\":\"node\",\"targetField\":\"targetname\"}]}]")))
                .getString("data");
        call(HttpMethod.POST, "/v1/artemis/alertpretreatment/status/" + pre + "/started", "{}");
        source("restapi", Map.of("pretreatmentIds", new String[] {pre}));
        // "high" is accepted, while the unknown level "loud" must come back with status "fail".
        assertEquals("success", alert(Map.of("node", s + "-web", "check", "cpu", "level", "high")).getString("status"));
        assertEquals("fail", alert(Map.of("node", s + "-web", "check", "cpu", "level", "loud")).getString("status"));

        // The incident is looked up under s-web as its target although the alerts only carried
        // node, and an alert count of 1 shows the rejected alert was not merged in.
        JSONObject incident = awaitIncident(s + "-web", "PENDING", 1);
        // The alert's "id" is its group identity, which the raw event list needs together with the
        // incident id.
        String groupIdentity = await(() -> first(get("/v1/artemis/alert/list?currentPage=1&pageSize=10&incidentId="
                + incident.getString("incidentId")))).getString("id");
        JSONObject raw = await(() -> first(get("/v1/artemis/raweventdata/list?currentPage=1&pageSize=10&incidentId="
                + incident.getString("incidentId") + "&groupIdentity=" + groupIdentity)));
        // The mapped field appears among the merge fields, so the pretreatment ran before merging.
        assertEquals(s + "-web", raw.getJSONObject("mergeFields").getString("targetname"));
    }

    @Test
    void alertsPulledFromAKafkaSourceBecomeIncidents() throws Exception {
        // Same property and default as ProgramTest, so the producer and the program use one
        // broker.
        String port = System.getProperty("test.kafka.port", "29092");
        source("kafka", Map.of("ipPort", "127.0.0.1:" + port, "topic", "alerts-" + s, "groupId", "g-" + s));
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:" + port);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            // The source's consumer starts within 10 s and reads from the latest offset, so the
            // record is sent again until it has been taken in.
            await(() -> {
                producer.send(new ProducerRecord<>("alerts-" + s, JSONObject.toJSONString(Map.of("targetname", s + "-kafka", "check", "net", "level", "high"))));
                // Returns null until a pending incident for the target is listed, which keeps
                // await sending and polling for up to 40 s.
                return first(incidents(s + "-kafka", "PENDING"));
            });
        }
    }

    @Test
    void alertsMergeIntoNumberedIncidentsThatCloseAndReopen() {
        // No extra settings: the source has only the app key, compressed fields targetname and
        // check, and merge field targetname.
        source("restapi", Map.of());
        alert(Map.of("targetname", s + "-db", "check", "cpu", "level", "high"));
        JSONObject created = awaitIncident(s + "-db", "PENDING", 1);
        // The serial number must be eight digits, a hyphen and one or more digits.
        assertTrue(created.getString("seriNum").matches("\\d{8}-\\d+"));
        alert(Map.of("targetname", s + "-db", "check", "mem", "level", "average"));
        // A second check on the same targetname must land in the same incident, now with two
        // alerts.
        assertEquals(created.getString("incidentId"), awaitIncident(s + "-db", "PENDING", 2).getString("incidentId"));
        alert(Map.of("targetname", s + "-db", "check", "cpu", "level", "ok"));
        alert(Map.of("targetname", s + "-db", "check", "mem", "level", "ok"));
        // Once both checks report "ok" the incident must be listed as CLOSED; 0 accepts any alert
        // count.
        awaitIncident(s + "-db", "CLOSED", 0);
        alert(Map.of("targetname", s + "-db", "check", "cpu", "level", "high"));
        JSONObject reopened = awaitIncident(s + "-db", "PENDING", 0);
        // A new "high" alert for the closed target must reopen the same incident, not create
        // another, and set reopenTime.
        assertEquals(created.getString("incidentId"), reopened.getString("incidentId"));
        assertTrue(reopened.getLongValue("reopenTime") > 0);
    }

    @Test
    void assignRulesNotifyThroughTheChannelUnlessSilenced() {
        // No delay and no escalation levels, so the rule notifies as soon as an incident is
        // assigned.
        String mergeRule = assignRule(0, "[]");
        long now = System.currentTimeMillis();
        // The silence covers this source from one minute ago to an hour ahead and matches only
        // targetname s-quiet under the rule's merge rule.
        call(HttpMethod.POST, "/v1/artemis/alertsilence/add", Map.of("name", "quiet-" + s, "alertSources", new String[] {sourceId},
                "criteria", Map.of("criterias", new Object[0]), "alertSilenceCondition", Map.of("startTime", now - 60000, "endTime", now + 3600000),
                "rules", JSONArray.parse("[{\"mergeRuleId\":\"" + mergeRule + "\",\"criterias\":[{\"name\":\"targetname\",\"operator\":\"=\",\"value\":[\"" + s + "-quiet\"]}]}]")));
        alert(Map.of("targetname", s + "-loud", "check", "disk", "level", "high"));
        alert(Map.of("targetname", s + "-quiet", "check", "disk", "level", "high"));

        // The template made by assignRule has the subject s plus the incident name, so the
        // expected title is s, a space and the target.
        await(() -> received(s + " " + s + "-loud") ? true : null);
        String loud = awaitIncident(s + "-loud", "PENDING", 1).getString("incidentId");
        // the journal is saved in batches: the SENT entry may come after the CREATED one
        await(() -> get("/v1/artemis/incidentlog/list?currentPage=1&pageSize=10&incidentId=" + loud).getJSONObject("data")
                .getJSONArray("list").stream().map(JSONObject.class::cast).filter(l -> "SENT".equals(l.getString("type"))).findFirst().orElse(null));
        // The silenced alert still writes an assign log; the test waits until it counts exactly
        // one failed delivery.
        JSONObject silenced = await(() -> {
            JSONObject log = first(get("/v1/artemis/assignlog/list?currentPage=1&pageSize=10&queryName=" + s + "-quiet"));
            return log != null && log.getJSONObject("displayStatus").getJSONObject("failed").getIntValue("number") == 1 ? log : null;
        });
        assertEquals("as-" + s, silenced.getString("assignRuleName"));
        // Checked only after the silenced log entry exists, so a notice for s-quiet would already
        // have had its chance to arrive.
        assertFalse(received(s + " " + s + "-quiet"));
    }

    @Test
    void assignPlansSendTheDelayedNoticeWhenDue() {
        // Two escalation levels while pending; the plan of the first level goes to its own receivers.
        String assignRule = assignRuleId(assignRule(1, "[{\"incidentStatus\":\"unpending\",\"time\":5,\"receivers\":[" + receiver("1", "admin", template("first-" + s))
                + "]},{\"incidentStatus\":\"unpending\",\"time\":9,\"receivers\":[" + receiver("2", "lisi", template("second-" + s)) + "]}]"));
        alert(Map.of("targetname", s + "-late", "check", "disk", "level", "high"));
        JSONObject incident = awaitIncident(s + "-late", "PENDING", 1);
        // With the one-minute delay nothing may have been sent right after the incident appears.
        assertFalse(received(s + " " + s + "-late"));
        // The rule's own FIRST plan is due in a minute; one due now (type 0: FIRST) goes out at the next minute.
        assertEquals("success", call(HttpMethod.POST, "/v1/artemis/assignlog/addPlan", Map.of("id", UUID.randomUUID().toString(), "incidentId", incident.getString("incidentId"),
                "assignRuleId", assignRule, "type", 0, "nextSendTime", System.currentTimeMillis() / 1000,
                "incidentLastOpenTimestamp", incident.getLongValue("lastOpenTimestamp"))).getString("status"));
        // A second plan of type 3 with groupIds "1unpending", also due now.
        assertEquals("success", call(HttpMethod.POST, "/v1/artemis/assignlog/addPlan", Map.of("id", UUID.randomUUID().toString(), "incidentId", incident.getString("incidentId"),
                "assignRuleId", assignRule, "type", 3, "nextSendTime", System.currentTimeMillis() / 1000, "groupIds", "1unpending",
                "incidentLastOpenTimestamp", incident.getLongValue("lastOpenTimestamp"))).getString("status"));
        // Up to 80 s, since plans go out at the next minute: both the rule's own notice (template
        // s) and the first level's notice (template first-s) must arrive.
        await(() -> received(s + " " + s + "-late") && received("first-" + s + " " + s + "-late"), done -> done, 80);
        // The second level's template must not have been used.
        assertFalse(received("second-" + s + " " + s + "-late"));
    }

    /**
     * Written by each call of source; the silence test reads the source that assignRule created.
     */
    private String sourceId;

    private void source(String type, Map<String, Object> extra) {
        Map<String, Object> settings = new HashMap<>(extra);
        // putAll runs after the copy of extra, so these three keys win over any same-named entry
        // in extra.
        settings.putAll(Map.of("appKey", "key-" + s, "compressedFields", new String[] {"targetname", "check"}, "mergeField", new String[] {"targetname"}));
        // The name is type + "-" + s, which assignRule relies on when it lists merge rules with
        // queryName "restapi-" + s.
        sourceId = startedSource(type + "-" + s, type, settings);
    }

    /** A source whose default merge rule an email assign rule (user 1, template titled "s name") covers; gives the merge rule id. */
    private String assignRule(int delayMinutes, String upgradeReceiver) {
        source("restapi", Map.of());
        // The source's default merge rule is polled for until it is listed.
        String mergeRule = await(() -> first(get("/v1/artemis/mergerule/list?currentPage=1&pageSize=10&isAlgorithm=&queryName=restapi-" + s))).getString("id");
        // The rule body is built as text so that upgradeReceiver can be inserted as a raw JSON
        // array; it covers the merge rule with no criteria and notifies only HIGH incidents.
        call(HttpMethod.POST, "/v1/artemis/assign/add", JSONObject.parse("{\"name\":\"as-" + s + "\",\"noticeLevels\":[\"HIGH\"],\"delayTime\":" + delayMinutes
                + ",\"rules\":[{\"mergeRuleId\":\"" + mergeRule + "\",\"criterias\":[]}],\"receivers\":[" + receiver("1", "admin", template(s))
                + "],\"upgradeReceiver\":" + upgradeReceiver + "}"));
        // The new rule is found through the merge rule it covers and then started.
        call(HttpMethod.POST, "/v1/artemis/assign/status/" + assignRuleId(mergeRule), "{\"status\":\"started\"}");
        return mergeRule;
    }

    /** An email template titled "title name"; gives its id. */
    private String template(String title) {
        // Enabled email template whose subject puts the title before the incident name.
        call(HttpMethod.POST, "/v1/artemis/template/save", Map.of("templateName", "tpl-" + title, "templateType", "email", "enabled", 1,
                "subject", title + " ${incident_name}", "content", "${incident_level}: ${incident_name}"));
        // The template is found again by its name, since save gives no id back here.
        return first(get("/v1/artemis/template/list?currentPage=1&pageSize=10&queryName=tpl-" + title)).getString("templateId");
    }

    private static String receiver(String userId, String name, String template) {
        return "{\"id\":\"" + userId + "\",\"type\":\"USER\",\"names\":[\"" + name + "\"],\"alarmModes\":[{\"type\":\"email\",\"alertTemplateId\":\"" + template + "\"}]}";
    }

    private String assignRuleId(String mergeRule) {
        return first(get("/v1/artemis/assign/list?currentPage=1&pageSize=10&mergeRuleIds=" + mergeRule)).getString("id");
    }

    private JSONObject alert(Map<String, Object> alert) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("appkey", "key-" + s);
        // Sent through rest directly, so only the appkey header identifies the source; the UI
        // headers of call are not sent.
        return JSONObject.parseObject(rest.exchange("/v1/artemis/message/rest", HttpMethod.POST,
                new HttpEntity<>(JSONObject.toJSONString(alert), headers), String.class).getBody());
    }

    private JSONObject incidents(String target, String processStatus) {
        // One page of up to 10 incidents matching the target text and the given process status.
        return call(HttpMethod.POST, "/v1/artemis/incident/list", Map.of("currentPage", 1, "pageSize", 10, "query", target,
                "processStatusList", new String[] {processStatus}));
    }

    /** The incident of the target in that process status, with that many alerts (0: any). */
    private JSONObject awaitIncident(String target, String processStatus, int alertCount) {
        return await(() -> {
            JSONObject incident = first(incidents(target, processStatus));
            return incident != null && (alertCount == 0 || incident.getIntValue("alertCount") == alertCount) ? incident : null;
        });
    }

    private JSONObject get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    private static JSONObject first(JSONObject page) {
        JSONArray list = page.getJSONObject("data").getJSONArray("list");
        // Null for a missing or empty list, so probes built on first keep await polling.
        return list == null || list.isEmpty() ? null : list.getJSONObject(0);
    }

    /** Whether the message gateway of the outside-services stand-in received a notice with this title. */
    private static boolean received(String title) {
        try {
            // Asks the receiving service for the requests it has captured on /gateway/send.
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:18080/received?path=/gateway/send")).build(), HttpResponse.BodyHandlers.ofString());
            // Accepts the title both with backslash-escaped quotes, as when the notice sits inside
            // a JSON string, and with plain quotes.
            return response.body().contains("\\\"title\\\":\\\"" + title + "\\\"") || response.body().contains("\"title\":\"" + title + "\"");
        } catch (Exception e) {
            // Any failure, including a refused connection, ends the test with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static <T> T await(Supplier<T> probe) {
        // Waits until the probe gives a non-null value, using ProgramTest's 40 s limit and 500 ms
        // pause.
        return await(probe, Objects::nonNull);
    }
}
