/*
 * These tests run against the started program and check what it reports about incidents. They go
 * through its REST endpoints, through a Dubbo client of its own provider, straight to its database
 * and through its metrics text. Every test builds its names with unique, so rows left by other
 * tests do not match its queries. Alerts go in through a REST source with raise, which returns the
 * incident id. Most reads are wrapped in await, which returns the value once the given check on it
 * holds, because the program applies alerts, callbacks and copies after the call that starts them
 * has returned.
 */
package com.ixnodor.doem.artemis.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.dubbo.qo.AlertQO;
import com.ixnodor.doem.artemis.server.dubbo.service.AssignLogDubboService;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinCallBack;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.spring.ServiceBean;
import org.apache.dubbo.rpc.protocol.dubbo.DubboProtocol;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * What the program tells about incidents: notification records and their delivery callbacks, the
 * dashboards, the queries of other systems over Dubbo, the report copy, the metrics and the user and
 * CMDB lookups.
 */
class IncidentQueryJobsTest extends IncidentProgramTest {

    /**
     * Used only to find the program's Dubbo service beans in overDubbo.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Read through a JdbcTemplate by the report copy test, to see the copied rows directly.
     */
    @Autowired
    private DataSource dataSource;

    /** A client of the program's own Dubbo service, over the network. */
    private <T> T overDubbo(Class<T> type) {
        // Picks the exported service whose interface class is exactly the requested type;
        // orElseThrow fails the test if the program exports no such service.
        ServiceBean<?> provider = context.getBeansOfType(ServiceBean.class).values().stream()
                .filter(b -> b.getInterfaceClass() == type).findFirst().orElseThrow();
        // Takes the address of the first Dubbo server in the provider's scope model; only its port
        // is used below.
        String address = DubboProtocol.getDubboProtocol(provider.getScopeModel()).getServers().get(0).getAddress();
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        // Same scope model as the provider, so the reference is built in the provider's own
        // application model.
        reference.setScopeModel(provider.getScopeModel());
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:" + address.substring(address.lastIndexOf(':') + 1));
        // Ten seconds, in milliseconds, for each remote call.
        reference.setTimeout(10_000);
        return reference.get();
    }

    @Test
    void notificationRecordsAndDeliveryCallbacks() throws Exception {
        // A fresh name keeps this test's notification records apart from any other test's records.
        String name = unique("ntf");
        String id = raise(restSource(name), name + "-key", name, Map.of());
        // Forwarding the incident to user 2 by SMS creates the notification record that the rest
        // of the test reads.
        call(HttpMethod.POST, "/v1/artemis/incident/forward", "{\"ids\":[\"" + id + "\"],\"userIds\":[\"2\"],\"type\":\"USER\",\"channels\":[{\"type\":\"sms\"}]}");
        // Waits until the record list for this name has a first entry whose success count is 1,
        // then keeps that entry.
        JSONObject record = await(() -> call(HttpMethod.GET, "/v1/artemis/assignlog/list?currentPage=1&pageSize=10&queryName=" + name, null)
                .getJSONObject("data").getJSONArray("list"), list -> !list.isEmpty()
                && list.getJSONObject(0).getJSONObject("displayStatus").getJSONObject("success").getIntValue("number") == 1).getJSONObject(0);
        // The notifier is user 2's display name, the same name doGetUser returns for id 2 at the
        // end of this class.
        assertThat(record.getJSONArray("notifierList").getJSONObject(0).getString("name")).isEqualTo("Zhang San");
        // sendId ties the record to its receivers and to every callback below.
        String sendId = record.getString("sendId");
        // The receivers of this send, filtered to those with status success.
        JSONObject receiver = call(HttpMethod.GET, "/v1/artemis/assignlog/statuslist?status=success&queryUser=&currentPage=1&pageSize=10&id=" + sendId, null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertThat(receiver.getString("alarmMode")).isEqualTo("sms");

        // A push callback with one SUCCESS result; its action text is changed below to tell the
        // later callbacks apart.
        String callback = "{\"sendId\":\"" + sendId + "\",\"eventId\":\"" + id + "\",\"action\":\"push\",\"result\":[{\"status\":\"SUCCESS\"}]}";
        assertThat(call(HttpMethod.POST, "/v1/artemis/assignlog/callback", callback).getJSONObject("data").getString("status")).isEqualTo("success");
        // The record's status turns to success only after the callback has been applied, so this
        // waits for it.
        await(() -> call(HttpMethod.GET, "/v1/artemis/assignlog/list?currentPage=1&pageSize=10&queryName=" + name, null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("status"), "success"::equals);

        // The same callback shape as the HTTP body above, built from the Dubbo value objects, here
        // with a failed result and the action read.
        LanXinCallBack failed = new LanXinCallBack();
        failed.setSendId(sendId);
        failed.setEventId(id);
        failed.setAction("read");
        LanXinResult result = new LanXinResult();
        result.setStatus("failed");
        failed.setResult(new ArrayList<>(List.of(result)));
        // The Dubbo answer carries code 100000, which is what the test expects back.
        assertThat(overDubbo(AssignLogDubboService.class).dealCallBackResult(failed).getCode()).isEqualTo(100000);
        // over Dubbo a failed channel keeps a delivered record delivered; its result is added
        Supplier<JSONObject> latest = () -> call(HttpMethod.GET, "/v1/artemis/assignlog/list?currentPage=1&pageSize=10&queryName=" + name, null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        // The new action shows that the Dubbo callback has been stored.
        JSONObject after = await(latest, r -> "read".equals(r.getString("action")));
        assertThat(after.getString("status")).isEqualTo("success");
        // The stored result now holds both the earlier SUCCESS and the new failed result.
        assertThat(after.getString("noticeResult")).contains("SUCCESS", "failed");
        // repeated callbacks, over Dubbo and over HTTP, add no result that is already stored
        failed.setAction("again");
        overDubbo(AssignLogDubboService.class).dealCallBackResult(failed);
        await(latest, r -> "again".equals(r.getString("action")));
        // The first HTTP callback is sent again under the action repeat, so its SUCCESS result is
        // a duplicate as well.
        call(HttpMethod.POST, "/v1/artemis/assignlog/callback", callback.replace("push", "repeat"));
        // After both repeats the stored list still holds two entries, in the order they first came
        // in.
        assertThat(await(latest, r -> "repeat".equals(r.getString("action"))).getString("noticeResult"))
                .isEqualTo("[{\"status\":\"SUCCESS\"},{\"status\":\"failed\"}]");
        // an unknown send is answered, not failed
        assertThat(call(HttpMethod.POST, "/v1/artemis/assignlog/callback", "{\"sendId\":\"none\",\"eventId\":\"none\"}")
                .getJSONObject("data").getString("msg")).isEqualTo("assignLog is null");
    }

    @Test
    void dashboardsCountTheIncidents() {
        // A separate name per test keeps this incident out of the other tests' lists.
        String name = unique("ovw");
        // an operator field of the alert makes admin a handler of the new incident
        String source = restSource(name);
        // The DISASTER level feeds the level counts and the top ten checked below.
        String id = raise(source, name + "-key", name, Map.of("level", "DISASTER", "operator_owner", "admin"));
        // a response time of today (none of yesterday on a fresh store)
        String taken = raise(source, name + "-key", name + "-b", Map.of());
        // Moving the second incident to PROCESSING gives it a response time.
        call(HttpMethod.POST, "/v1/artemis/incident/handle", "{\"ids\":[\"" + taken + "\"],\"status\":\"UNRESOLVED\",\"processStatus\":\"PROCESSING\"}");
        String overview = "/v1/artemis/overview/";
        // Waits until the top ten holds the first incident, then requires the first entry of the
        // list to be at DISASTER level.
        assertThat(await(() -> call(HttpMethod.GET, overview + "listTopTen", null).getJSONArray("data").toJavaList(JSONObject.class),
                top -> top.stream().anyMatch(i -> id.equals(i.getString("incidentId")))).get(0).getString("level")).isEqualTo("DISASTER");
        // At least one incident was counted today.
        assertThat(call(HttpMethod.GET, overview + "summary", null).getJSONObject("data").getIntValue("todayTotal")).isPositive();
        JSONObject distribution = call(HttpMethod.GET, overview + "incidentDistribution", null).getJSONObject("data");
        // Positive because of the incident whose handler was set from its operator field.
        assertThat(distribution.getJSONObject("myStatus").getJSONObject("list").getIntValue("unHandler")).isPositive();
        assertThat(distribution.getJSONObject("allLevel").getJSONObject("list").getIntValue("disaster")).isPositive();
        assertThat(call(HttpMethod.GET, overview + "expiredSummary", null).getJSONObject("data").getJSONObject("todayTotal").getIntValue("value")).isPositive();
        // These boards are checked only for a success answer, not for their content.
        for (String board : List.of("alertsrecent", "expiredByservice", "expiredByresult", "expiredCatchrecent", "expiredResolverecent",
                "expiredAlertsrecent", "expiredAlertMsg", "expiredIncidentResolved")) {
            assertThat(call(HttpMethod.GET, overview + board, null).getString("status")).as(board).isEqualTo("success");
        }
    }

    @Test
    void otherSystemsQueryIncidentsOverDubboAndRest() throws Exception {
        String name = unique("dbq");
        // The source compresses and merges on modelname and targetname, the fields the Dubbo name
        // queries read.
        String source = startedSource(name, "restapi", Map.of("appKey", name + "-key",
                "compressedFields", new String[]{"modelname", "targetname"}, "mergeField", new String[]{"modelname", "targetname"}));
        // The ciid ties this incident to ci-host-1 for the CI queries below.
        String id = raise(source, name + "-key", name, Map.of("modelname", "host", "ciid", "ci-host-1", "level", "DISASTER"));
        // A second incident whose name holds both the test name and web-01, the two values the
        // name and object queries below look for.
        String named = raise(source, name + "-key", "模型名称:" + name + " 告警对象:web-01", Map.of("modelname", "host"));
        IncidentDubboService service = overDubbo(IncidentDubboService.class);

        // Only CIs that have an incident come back, so ci-none has no key in the map.
        assertThat(service.getIncidentList(ACCOUNT, new ArrayList<>(List.of("ci-host-1", "ci-none")))).containsOnlyKeys("ci-host-1");
        // The value ends in "|DISASTER", the level of the incident raised for this CI; the count
        // comes before the bar, as in the "2|DISASTER" check below.
        assertThat(service.getIncidentList(ACCOUNT, new ArrayList<>(List.of("ci-host-1"))).get("ci-host-1")).endsWith("|DISASTER");
        assertThat(service.getIncidentDetailByCiId(ACCOUNT, "ci-host-1")).anyMatch(i -> id.equals(i.getId()));
        // both names hold the model name: their counts add up under the most severe level
        assertThat(service.getIncidentList(ACCOUNT, name)).containsEntry(name, "2|DISASTER");
        // Looking up by name and object web-01 finds only the second incident.
        assertThat(service.getIncidentDetail(ACCOUNT, name, "web-01")).extracting(i -> i.getId()).containsExactly(named);
        assertThat(await(() -> {
            try {
                // The time range runs from 0 to half of Long.MAX_VALUE, which covers the alert's
                // timestamp.
                return service.getAlertDetailBetweenTime(ACCOUNT, name, "web-01", 0, Long.MAX_VALUE / 2);
            } catch (Exception e) {
                // The supplier given to await cannot throw a checked exception, so it is wrapped
                // in an unchecked one.
                throw new IllegalStateException(e);
            }
        }, a -> a != null && !a.isEmpty()))
                .extracting(a -> a.getIncidentId()).containsExactly(named);
        // One alert was raised for the first incident, so a page of ten holds exactly one.
        AlertQO alerts = new AlertQO();
        alerts.setAccountId(ACCOUNT);
        alerts.setIncidentId(id);
        alerts.setCurrentPage(1);
        alerts.setPageSize(10);
        assertThat(service.getAlertPage(alerts).getList()).hasSize(1);

        // The consumer list, queried by the test name, finds both incidents of this source.
        JSONObject page = call(HttpMethod.POST, "/api/v1/artemis/consumer/incident/list", "{\"currentPage\":1,\"pageSize\":5,\"query\":\"" + name + "\"}").getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(2);
        assertThat(call(HttpMethod.POST, "/api/v1/artemis/consumer/alert/list", "{\"currentPage\":1,\"pageSize\":5,\"incidentId\":\"" + id + "\"}")
                .getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("incidentId")).isEqualTo(id);
    }

    @Test
    void reportCopyFillsTheEventAndAlertTables() {
        String name = unique("rpt");
        String id = raise(restSource(name), name + "-key", name, Map.of());
        // Reads the report tables directly, apart from the endpoints.
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        await(() -> {
            // Each poll asks for a new copy and then reads the event table, until the incident's
            // row is there under its name.
            rest.getForObject("/v1/artemis/report/sync", String.class);
            return jdbc.queryForList("select name, status from event where id = ?", id);
        }, rows -> rows.size() == 1 && name.equals(rows.get(0).get("name")));
        // The copy fills the alert table too.
        assertThat(jdbc.queryForObject("select count(*) from alert", Integer.class)).isPositive();
    }

    @Test
    void metricsCountTheAlertsOfEachSource() {
        String name = unique("mtr");
        raise(restSource(name), name + "-key", name, Map.of());
        // The exact text line of the counter for this source in account 110, labels in the order
        // the program writes them, counting the single alert raised above.
        String count = "doem_alert_count_total{desc=\"告警源接收总条数\",business_indicators=\"alertCount\",account_id=\"110\",alert_source=\"" + name + "\",} 1.0";
        // Waits until the metrics text holds the line, since the count is updated after raise
        // returns.
        String metrics = await(() -> rest.getForObject("/metrics", String.class), text -> text.contains(count));
        assertThat(metrics).contains("# TYPE doem_alert_source_count counter");
    }

    @Test
    void userGroupAndCmdbLookups() {
        // The test data holds exactly these two groups, in this order.
        assertThat(call(HttpMethod.GET, "/v1/artemis/user/getUserGroupList", null).getJSONArray("data").toJavaList(JSONObject.class))
                .extracting(g -> g.getString("name")).containsExactly("Operations", "Database");
        // A search by part of a name finds the user and returns their alias.
        assertThat(call(HttpMethod.GET, "/v1/artemis/user/getUserListByParam?name=Zhang&currentPage=1&pageSize=10", null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("userAlias")).isEqualTo("zhangsan");
        // The host model has three attributes and there are two models in all.
        assertThat(call(HttpMethod.GET, "/v1/artemis/cmdb/getAllModelAttr?modelId=host", null).getJSONArray("data")).hasSize(3);
        assertThat(call(HttpMethod.GET, "/v1/artemis/cmdb/getModel", null).getJSONArray("data")).hasSize(2);
        // the owners of the applications above the host: lisi is disabled
        String operators = rest.exchange("/v1/artemis/rpc/getCmdbOperator?ciId=ci-host-2", HttpMethod.GET,
                new HttpEntity<>(uiHeaders()), String.class).getBody();
        // This endpoint answers with a bare JSON array, not wrapped in a data field.
        assertThat(JSONObject.parseArray(operators, JSONObject.class)).extracting(u -> u.getString("userAlias")).containsExactly("zhangsan");
        // doGetUser likewise answers with the user object itself.
        assertThat(JSONObject.parseObject(rest.exchange("/v1/artemis/rpc/doGetUser?id=2", HttpMethod.GET,
                new HttpEntity<>(uiHeaders()), String.class).getBody()).getString("name")).isEqualTo("Zhang San");
    }
}
