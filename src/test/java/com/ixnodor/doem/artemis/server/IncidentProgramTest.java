package com.ixnodor.doem.artemis.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.ProgramTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Incidents made the way the program makes them: a started REST alert source and alerts posted with
 * its appkey, which the pipeline turns into incidents.
 */
public abstract class IncidentProgramTest extends ProgramTest {

    /** Creates and starts an alert source; returns its id. */
    protected String startedSource(String name, String type, Map<String, Object> settings) {
        JSONObject body = new JSONObject(new HashMap<>(settings));
        body.put("name", name);
        body.put("type", type);
        String id = call(HttpMethod.POST, "/v1/artemis/alertsource/add", body).getJSONObject("data").getString("id");
        assertThat(call(HttpMethod.POST, "/v1/artemis/alertsource/status/" + id, "{\"status\":\"STARTED\"}").getString("status")).isEqualTo("success");
        return id;
    }

    /** A started REST source merging by targetname; the appkey is name + "-key". */
    protected String restSource(String name) {
        return startedSource(name, "restapi", Map.of("appKey", name + "-key",
                "compressedFields", new String[]{"targetname", "check", "checkname", "host"}, "mergeField", new String[]{"targetname"}));
    }

    protected void postAlert(String appkey, Map<String, Object> alert) {
        JSONObject reply = JSONObject.parseObject(rest.exchange("/v1/artemis/message/rest", HttpMethod.POST,
                new HttpEntity<>(JSONObject.toJSONString(alert), headers(appkey)), String.class).getBody());
        assertThat(reply.getString("status")).isEqualTo("success");
    }

    private static HttpHeaders headers(String appkey) {
        HttpHeaders headers = uiHeaders();
        headers.add("appkey", appkey);
        return headers;
    }

    /** The incidents of a source in any state, newest first. */
    protected JSONObject incidents(String sourceId) {
        return call(HttpMethod.POST, "/v1/artemis/incident/list", "{\"currentPage\":1,\"pageSize\":50,\"sourceIdList\":[\""
                + sourceId + "\"],\"processStatusList\":[\"PENDING\",\"PROCESSING\",\"CLOSED\",\"EXPIRED\"]}").getJSONObject("data");
    }

    /** Posts an alert on the target and waits for its (open) incident, whose name ends with the target; returns its id. */
    protected String raise(String sourceId, String appkey, String target, Map<String, Object> fields) {
        JSONObject alert = new JSONObject(new HashMap<>(fields));
        alert.put("targetname", target);
        alert.putIfAbsent("level", "WARNING");
        alert.putIfAbsent("description", target + " down");
        postAlert(appkey, alert);
        return await(() -> incidents(sourceId).getJSONArray("list").stream().map(JSONObject.class::cast)
                        .filter(i -> i.getString("incidentNameText").endsWith(target) && !"EXPIRED".equals(i.getString("processStatus")))
                        .map(i -> i.getString("incidentId")).findFirst().orElse(null),
                id -> id != null);
    }

    protected JSONObject incident(String id) {
        return call(HttpMethod.GET, "/v1/artemis/incident/get/" + id, null).getJSONObject("data");
    }

    protected List<JSONObject> journal(String incidentId) {
        return call(HttpMethod.GET, "/v1/artemis/incidentlog/list?currentPage=1&pageSize=50&incidentId=" + incidentId, null)
                .getJSONObject("data").getJSONArray("list").toJavaList(JSONObject.class);
    }
}
