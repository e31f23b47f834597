/*
 * Drives the incident features of the UI end to end through the REST API. Incidents are opened the
 * way production opens them: by posting alerts to a started source made with the base-class
 * helpers. Each test gives its source a unique name, so the source's incident list holds only that
 * test's incidents. Because the pipeline is asynchronous, the assertions on its results wait with
 * await. The work-order job is injected and run directly, so the test does not depend on its
 * schedule.
 */
package com.ixnodor.doem.artemis.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.job.IncidentWorkerIdSchedulerJob;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Incident work of the UI: browsing, the metric graph, acting on incidents, work orders, the journal
 * and the alerts and raw messages of an incident.
 */
class IncidentJobsTest extends IncidentProgramTest {

    /**
     * Every incident endpoint path is built by appending to this prefix.
     */
    private static final String INCIDENT = "/v1/artemis/incident/";

    @Autowired
    private IncidentWorkerIdSchedulerJob workOrderJob;

    /**
     * Both alerts share the targetname, which is the source's merge field, and differ only in
     * host. The second alert therefore joins the first one's incident, and the method waits until
     * alertCount reaches 2. The appkey name + "-key" is the one restSource sets up.
     */
    private String raiseWithTwoAlerts(String name, String source) {
        String id = raise(source, name + "-key", name, Map.of("check", "cpu", "checkname", "cpu", "host", "web-01", "level", "HIGH"));
        postAlert(name + "-key", Map.of("targetname", name, "check", "cpu", "checkname", "cpu", "host", "web-02", "level", "HIGH", "description", "cpu high"));
        await(() -> incident(id).getIntValue("alertCount"), count -> count == 2);
        return id;
    }

    @Test
    void browseCountTimelineAndExport() throws Exception {
        String name = unique("brw");
        String source = restSource(name);
        String id = raiseWithTwoAlerts(name, source);

        // without a status the list shows the pending incidents
        JSONObject page = call(HttpMethod.POST, INCIDENT + "list", "{\"currentPage\":1,\"pageSize\":10,\"sourceIdList\":[\"" + source + "\"]}").getJSONObject("data");
        // The source is unique to this test, so its only incident is first in the list and the
        // total count is 1.
        assertThat(page.getJSONArray("list").getJSONObject(0).getString("incidentId")).isEqualTo(id);
        assertThat(page.getJSONObject("pagination").getIntValue("totalCount")).isEqualTo(1);
        // Counts cover all sources, including other tests' incidents, so only a positive pending
        // count is asserted.
        assertThat(call(HttpMethod.GET, INCIDENT + "getIncidentPageCount?type=ALL", null).getIntValue("pendingCount")).isPositive();
        // The checks field is filled in after the incident appears, so the test waits for it to
        // read "cpu&cpu".
        await(() -> incident(id).getString("checks"), "cpu&cpu"::equals);
        await(() -> call(HttpMethod.GET, INCIDENT + "timeline/" + id + "?currentPage=1&pageSize=10", null).getJSONObject("data")
                .getJSONArray("alertTimelines"), alerts -> alerts.size() == 2);
        // Both alerts have checkname "cpu", so the list of check names, type=0, has a single
        // entry.
        assertThat(call(HttpMethod.GET, INCIDENT + "listChecknamesOrDimensions?type=0&incidentId=" + id, null).getJSONArray("data")).containsExactly("cpu");

        // The export filter is passed as Base64-encoded JSON in the exportParams query parameter.
        String query = Base64.getEncoder().encodeToString(("{\"sourceIdList\":[\"" + source + "\"]}").getBytes());
        // The export is read as raw bytes of an .xlsx workbook and sent with the UI headers.
        byte[] excel = rest.exchange("/v1/artemis/incident/export?exportParams=" + query, HttpMethod.GET, new HttpEntity<>(uiHeaders()), byte[].class).getBody();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            // the columns are the user's column setting, where there is one
            XSSFRow head = book.getSheetAt(0).getRow(0);
            // orElseThrow fails the test when no header cell is named incidentNameText.
            int nameColumn = IntStream.range(0, head.getLastCellNum())
                    .filter(i -> "incidentNameText".equals(head.getCell(i).getStringCellValue())).findFirst().orElseThrow();
            // Row 0 holds the headers, so row 1 is the only incident, whose name equals the
            // alerts' targetname.
            assertThat(book.getSheetAt(0).getRow(1).getCell(nameColumn).getStringCellValue()).isEqualTo(name);
        }
    }

    @Test
    void metricGraphOfAKafkaSourceAlertComesFromTheMonitor() {
        String name = unique("dim");
        // The broker port comes from the test.kafka.port system property, defaulting to 29092. The
        // source name is also used as the topic and the group id.
        String source = startedSource(name, "kafka", Map.of("ipPort", "127.0.0.1:" + Integer.getInteger("test.kafka.port", 29092),
                "topic", name, "groupId", name, "compressedFields", new String[]{"targetname", "checkname"}, "mergeField", new String[]{"targetname"}));
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + Integer.getInteger("test.kafka.port", 29092));
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // The alert declares host as its dimension, with the value web-01; later steps look the
        // graph up by that pair.
        String alert = "{\"targetname\":\"cpu_usage\",\"checkname\":\"cpu_usage\",\"modelid\":\"host\",\"dimensions\":[\"host\"],\"host\":\"web-01\",\"level\":\"HIGH\"}";
        String id;
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // the source's consumer starts within 10 s and reads from the latest offset: send until it is read
            id = await(() -> {
                producer.send(new ProducerRecord<>(name, alert));
                producer.flush();
                JSONArray list = incidents(source).getJSONArray("list");
                return list.isEmpty() ? null : list.getJSONObject(0).getString("incidentId");
            }, StringUtils::isNotEmpty);
        }
        // Type=2 lists the values of one dimension for one check name; the test waits until the
        // list is exactly web-01.
        await(() -> call(HttpMethod.GET, INCIDENT + "listChecknamesOrDimensions?type=2&checkName=cpu_usage&dimension=host&incidentId=" + id, null)
                .getJSONArray("data"), values -> values != null && values.equals(List.of("web-01")));
        // The window runs from 1699999999999 to 1700000300000, a span of 300001 ms, and the graph
        // is filtered on host=web-01.
        JSONObject graph = call(HttpMethod.POST, INCIDENT + "dimensionMetricGraph", "{\"incidentId\":\"" + id
                + "\",\"startTime\":1699999999999,\"endTime\":1700000300000,\"dimensionsKey\":\"host\",\"dimensionsQuery\":\"web-01\"}")
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        JSONObject series = graph.getJSONObject("graphResultInfo").getJSONArray("series").getJSONObject(0);
        assertThat(series.getJSONObject("dimensions").getString("host")).isEqualTo("web-01");
        // The monitor is expected to return exactly five points for this window.
        assertThat(series.getJSONArray("points")).hasSize(5);
    }

    /**
     * Posts one incident id with the given status and process status, always with solution
     * "restarted". It then waits until the incident reports that process status, so callers can
     * assert on the result right away.
     */
    private void handle(String id, String status, String processStatus) {
        assertThat(call(HttpMethod.POST, INCIDENT + "handle", "{\"ids\":[\"" + id + "\"],\"status\":\"" + status
                + "\",\"processStatus\":\"" + processStatus + "\",\"solution\":\"restarted\"}").getString("status")).isEqualTo("success");
        await(() -> incident(id).getString("processStatus"), processStatus::equals);
    }

    private static boolean logged(List<JSONObject> journal, String type, String text) {
        // True when any journal entry has exactly this type and a log containing the text.
        return journal.stream().anyMatch(l -> type.equals(l.getString("type")) && l.getString("log").contains(text));
    }

    @Test
    void takeOverResolveInvalidateForwardAndTransfer() {
        String name = unique("act");
        String source = restSource(name);
        String taken = raise(source, name + "-key", name + "-a", Map.of());
        // UNRESOLVED with PROCESSING is a take-over, and it puts the calling UI user, admin, into
        // the assignees.
        handle(taken, "UNRESOLVED", "PROCESSING");
        assertThat(incident(taken).getJSONArray("assignees")).containsExactly("admin");
        handle(taken, "RESOLVED", "CLOSED");
        // The closing entry's log includes the solution text that handle always sends.
        assertThat(logged(journal(taken), "CLOSED", "admin解决事件，解决方案: restarted")).isTrue();

        String invalid = raise(source, name + "-key", name + "-b", Map.of());
        // INVALID with EXPIRED invalidates the incident; the status check and the EXPIRED journal
        // entry follow.
        handle(invalid, "INVALID", "EXPIRED");
        assertThat(incident(invalid).getString("status")).isEqualTo("INVALID");
        assertThat(logged(journal(invalid), "EXPIRED", "admin失效事件")).isTrue();
        // the name of an invalidated incident is free: its next alert opens a new incident
        assertThat(raise(source, name + "-key", name + "-b", Map.of())).isNotEqualTo(invalid);

        // The template forwards to user id 2 over two channels; the same template is reused below
        // for a transfer.
        String forwarded = raise(source, name + "-key", name + "-c", Map.of());
        String toZhangSan = "{\"ids\":[\"%s\"],\"userIds\":[\"2\"],\"type\":\"USER\",\"channels\":[{\"type\":\"sms\"},{\"type\":\"email\"}]}";
        assertThat(call(HttpMethod.POST, INCIDENT + "forward", String.format(toZhangSan, forwarded)).getString("data")).isEqualTo("success");
        // One SENT entry is expected per channel, so the test waits for exactly two.
        List<JSONObject> sent = await(() -> journal(forwarded), j -> j.stream().filter(l -> "SENT".equals(l.getString("type"))).count() == 2);
        assertThat(sent).filteredOn(l -> "SENT".equals(l.getString("type")))
                .allMatch(l -> "success".equals(l.getString("status")) && "Zhang San".equals(l.getString("name")));
        assertThat(logged(sent, "FORWARD", "admin 转发事件给 Zhang San")).isTrue();
        // A forward notifies the user without assigning, so assignees stays null; a transfer,
        // below, sets it.
        assertThat(incident(forwarded).getJSONArray("assignees")).isNull();

        String transferred = raise(source, name + "-key", name + "-d", Map.of());
        assertThat(call(HttpMethod.POST, INCIDENT + "transfer", String.format(toZhangSan, transferred)).getString("data")).isEqualTo("success");
        // A transfer replaces the assignees with the target user's name, so the test waits for
        // that one-element list.
        await(() -> incident(transferred).getJSONArray("assignees"), assignees -> assignees != null && assignees.equals(List.of("Zhang San")));
        assertThat(logged(journal(transferred), "TRANSFER", "admin 转派事件给 Zhang San")).isTrue();
    }

    @Test
    void malformedIncidentRequestsAreRefused() {
        // An unknown status, DONE, is refused with status 400, and the message names both values.
        JSONObject handle = call(HttpMethod.POST, INCIDENT + "handle", "{\"ids\":[\"none\"],\"status\":\"DONE\",\"processStatus\":\"CLOSED\"}");
        assertThat(handle.getIntValue("status")).isEqualTo(400);
        assertThat(handle.getString("message")).isEqualTo("事件状态(DONE)或接手状态(CLOSED)不符合规范");
        // An unknown menu type, OTHER, is refused with a message naming it.
        JSONObject count = call(HttpMethod.GET, INCIDENT + "getIncidentPageCount?type=OTHER", null);
        assertThat(count.getString("message")).isEqualTo("菜单标识(OTHER)不符合规范");
        // A forward missing type and channels is refused with 400.
        assertThat(call(HttpMethod.POST, INCIDENT + "forward", "{\"ids\":[\"none\"],\"userIds\":[\"2\"]}").getIntValue("status")).isEqualTo(400);
        // A unique id ensures no such incident exists.
        assertThat(call(HttpMethod.GET, INCIDENT + "workorder/check/" + unique("none"), null).getString("message")).isEqualTo("事件不存在");
        // An empty callback is refused with the message in data, not with a 400 status.
        assertThat(call(HttpMethod.POST, INCIDENT + "workorder/callback", "{}").getString("data")).isEqualTo("callbackId不允许为空");
        // A journal note without an incidentId is refused with 400.
        assertThat(call(HttpMethod.POST, "/v1/artemis/incidentlog/add", "{\"log\":\"no incident\"}").getIntValue("status")).isEqualTo(400);
    }

    @Test
    void workOrdersAreDescribedLinkedAndStaleOnesCleared() {
        String name = unique("wo");
        String source = restSource(name);
        String linked = raise(source, name + "-key", name + "-a", Map.of());
        String stale = raise(source, name + "-key", name + "-b", Map.of());
        // The work-order text includes the incident's alert object, which is the targetname.
        assertThat(call(HttpMethod.GET, INCIDENT + "workorder/msg/" + linked, null).getString("data")).contains("【告警对象】：" + name + "-a");
        assertThat(call(HttpMethod.GET, INCIDENT + "workorder/getModelList", null).getString("data")).contains("故障工单");

        String callback = "{\"callbackId\":\"%s\",\"workOrderId\":\"%s\"}";
        // Links order WO-1001 to the first incident.
        assertThat(call(HttpMethod.POST, INCIDENT + "workorder/callback", String.format(callback, linked, "WO-1001")).getString("data")).isEqualTo("success");
        // DOSM still knows WO-1001, so a second order is refused
        assertThat(call(HttpMethod.POST, INCIDENT + "workorder/callback", String.format(callback, linked, "WO-1002")).getString("data")).isEqualTo("事件已存在工单");
        // A fresh id that the work-order system has never reported, so the job treats it as stale.
        String unknownOrder = unique("WO-");
        call(HttpMethod.POST, INCIDENT + "workorder/callback", String.format(callback, stale, unknownOrder));
        // The order id resolves back to the incident it was linked to.
        assertThat(call(HttpMethod.GET, INCIDENT + "workorder/getIncidentId/" + unknownOrder, null).getString("data")).isEqualTo(stale);

        // the job clears the order ids DOSM no longer reports; it runs at most once a minute
        // (a round ended in the current minute, e.g. by its schedule, makes it skip)
        await(() -> {
            // Runs the job on each poll, because a run may skip. The await stops once the stale
            // incident's workOrderId is empty, with a limit of 75 that is longer than the
            // one-minute spacing.
            workOrderJob.executeSchedulerJob();
            return incident(stale).getString("workOrderId");
        }, StringUtils::isEmpty, 75);
        // The order that is still reported keeps its link.
        assertThat(incident(linked).getString("workOrderId")).isEqualTo("WO-1001");
    }

    @Test
    void journalNotesAreAddedAndDeleted() {
        String name = unique("log");
        String id = raise(restSource(name), name + "-key", name, Map.of());
        call(HttpMethod.POST, "/v1/artemis/incidentlog/add", "{\"incidentId\":\"" + id + "\",\"log\":\"checked the disk\"}");
        // Picks the manual note out of the journal; orElseThrow fails the test if it is missing.
        JSONObject note = journal(id).stream().filter(l -> "MANUAL_ADD".equals(l.getString("type"))).findFirst().orElseThrow();
        assertThat(note.getString("log")).isEqualTo("checked the disk");
        assertThat(note.getJSONObject("optionalData").getString("userName")).isEqualTo("admin");
        // Deletion is a GET carrying the note's own id.
        call(HttpMethod.GET, "/v1/artemis/incidentlog/delete?id=" + note.getString("id"), null);
        // After deletion the only entry left is the incident's CREATED entry.
        assertThat(journal(id)).extracting(l -> l.getString("type")).containsExactly("CREATED");
    }

    @Test
    void alertsRawMessagesAndDimensionDetailOfAnIncident() {
        String name = unique("alr");
        String source = restSource(name);
        String id = raiseWithTwoAlerts(name, source);
        // Alerts may lag behind the incident, so the test waits until both are listed.
        List<JSONObject> alerts = await(() -> call(HttpMethod.GET, "/v1/artemis/alert/list?currentPage=1&pageSize=10&incidentId=" + id, null)
                .getJSONObject("data").getJSONArray("list").toJavaList(JSONObject.class), list -> list.size() == 2);
        // The two alerts differ only in host, which shows up in their primaryKeys.
        assertThat(alerts).extracting(a -> a.getJSONObject("primaryKeys").getString("host")).containsExactlyInAnyOrder("web-01", "web-02");
        // Both alerts are HIGH, so the level count has a HIGH entry with count 2.
        await(() -> call(HttpMethod.GET, "/v1/artemis/alert/levelcount?incidentId=" + id, null).getJSONArray("data").getJSONObject(0),
                count -> "HIGH".equals(count.getString("level")) && count.getIntValue("count") == 2);
        // a page past the last is empty and still counts every alert; another account sees no counts
        JSONObject past = call(HttpMethod.GET, "/v1/artemis/alert/list?currentPage=2&pageSize=10&incidentId=" + id, null).getJSONObject("data");
        // Page 2 with page size 10 is past the two alerts, but the pagination still reports both.
        assertThat(past.getJSONArray("list")).isEmpty();
        assertThat(past.getJSONObject("pagination").getIntValue("totalCount")).isEqualTo(2);
        // Same UI headers with a different accountId; that account gets an empty level count.
        HttpHeaders otherAccount = uiHeaders();
        otherAccount.set("accountId", "111");
        assertThat(JSONObject.parseObject(rest.exchange("/v1/artemis/alert/levelcount?incidentId=" + id, HttpMethod.GET,
                new HttpEntity<>(otherAccount), String.class).getBody()).getJSONArray("data")).isEmpty();

        // An alert's id is used both as groupIdentity for raw messages and as alertId for
        // dimension detail.
        String group = alerts.get(0).getString("id");
        JSONObject message = call(HttpMethod.GET, "/v1/artemis/raweventdata/list?currentPage=1&pageSize=10&incidentId=" + id + "&groupIdentity=" + group, null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        // The raw message's compressed host matches that alert's host.
        assertThat(message.getJSONObject("compressFields").getString("host")).isEqualTo(alerts.get(0).getJSONObject("primaryKeys").getString("host"));
        assertThat(call(HttpMethod.GET, "/v1/artemis/raweventdata/get/" + message.getString("id"), null).getJSONObject("data").getString("description"))
                .isEqualTo(message.getString("description"));
        // The body is the bare source id; the field list contains the alerts' field names.
        assertThat(call(HttpMethod.POST, "/v1/artemis/raweventdata/fieldList", source).getJSONArray("data")).contains("host", "checkname");
        assertThat(call(HttpMethod.GET, "/v1/artemis/dimension/getAlertDetail?alertId=" + group, null).getJSONObject("data").getString("targetname")).isEqualTo(name);
        // The not-found text comes under "msg", not under "message" as in the other replies.
        assertThat(call(HttpMethod.GET, "/v1/artemis/dimension/getAlertDetail?alertId=" + unique("none"), null).getString("msg")).isEqualTo("警报不存在");
        // The dimension setting is expected to have a positive maxValue.
        assertThat(call(HttpMethod.GET, "/v1/artemis/dimension/getSetting", null).getJSONObject("data").getIntValue("maxValue")).isPositive();
    }
}
