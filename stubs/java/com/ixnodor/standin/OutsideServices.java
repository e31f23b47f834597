// Stand-in for the outside HTTP services this program calls, for local runs and checks; written from the
// callers in com.ixnodor.doem.artemis only. It answers for:
// - the generic outer message gateway (BaseOuterChannel: channel.request.url),
// - the enterprise-WeChat API (WeChatMsgSend, WeChatInnerChannel: token, message send, user id by mobile),
// - the WeLink open API (WelinkUtil, com.huawei.welink stand-in: ticket, accounts, send),
// - DOSM work orders (OrderHttpService: dosm.order.host),
// - the MDM person directory (AssignVerticle: mdm.url),
// - the self-healing platform (RecoverHttpService: recover.website).
//
// Usage: OutsideServices [port, default 18080]; it binds 127.0.0.1. Every request to those paths (method,
// raw query, headers, body) is kept per path: GET /received shows all, GET /received?path=/x those of one
// path, DELETE /received forgets them. Answers are looked up in the small data set DATA by the request's
// parameters; GET /data shows it and POST /data with a JSON object replaces its top-level sections.
package com.ixnodor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Serves fixed JSON answers for several outside HTTP APIs from one JDK HttpServer on loopback.
 * Each request is handled under the DATA lock. The control paths /received and /data are answered
 * directly. Every other request is first recorded in RECEIVED under its path and then routed by
 * exact path through answer, which reads credentials, people and jobs from DATA and issues tokens
 * into TOKENS. An unknown path gives 404, and a RuntimeException while answering, such as a
 * missing body field, gives 400.
 */
public class OutsideServices {

    /** Credentials, people, work orders, order models and healing jobs the services know. */
    private static final JSONObject DATA = JSON.parseObject("""
            {"wechatCorps": {"ww-demo": "wechat-secret"},
             "wechatUsers": {"13800000001": "zhangsan", "13800000002": "lisi"},
             "welinkClients": {"welink-demo": "welink-secret"},
             "welinkAccounts": {"00012345": "zhangsan_wl", "00012346": "lisi_wl"},
             "mdmUsers": {"zhangsan": {"person_phone_code": "13800000001", "employee_number": "00012345",
                                       "person_mail": "zhangsan@example.com"},
                          "lisi": {"person_phone_code": "13800000002", "employee_number": "00012346",
                                   "person_mail": "lisi@example.com"}},
             "workOrders": [{"id": "WO-1001", "accountId": "110", "title": "磁盘空间不足"},
                            {"id": "WO-1002", "accountId": "110", "title": "服务无响应"}],
             "orderModels": [{"id": "model-fault", "name": "故障工单", "type": "FAULT", "accountId": "110"},
                             {"id": "model-change", "name": "变更工单", "type": "CHANGE", "accountId": "110"}],
             "healings": [{"healingId": "heal-1", "healingName": "重启服务", "healingDescribe": "重启应用进程",
                           "healingVersion": 2, "accountId": "110"},
                          {"healingId": "heal-2", "healingName": "清理磁盘", "healingDescribe": "删除过期日志",
                           "healingVersion": 1, "accountId": "110"}]}
            """);

    private static final Map<String, List<JSONObject>> RECEIVED = new LinkedHashMap<>();
    /** Access tokens handed out by the WeChat and WeLink token paths. */
    private static final Set<String> TOKENS = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OutsideServices::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("outside services listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> query = form(rawQuery);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        int status = 200;
        synchronized (DATA) {
            if (path.equals("/received")) {
                if (method.equals("DELETE")) {
                    RECEIVED.clear();
                }
                answer = query.containsKey("path") ? RECEIVED.getOrDefault(query.get("path"), List.of()) : RECEIVED;
            } else if (path.equals("/data")) {
                if (method.equals("POST")) {
                    DATA.putAll(JSON.parseObject(body));
                }
                answer = DATA;
            } else {
                JSONObject entry = new JSONObject(true);
                entry.put("method", method);
                entry.put("query", rawQuery);
                entry.put("headers", ex.getRequestHeaders().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> String.join(",", e.getValue()))));
                entry.put("body", body);
                RECEIVED.computeIfAbsent(path, p -> new ArrayList<>()).add(entry);
                try {
                    answer = answer(path, query, ex, body);
                    status = answer == null ? 404 : 200;
                } catch (RuntimeException e) {
                    answer = Map.of("message", "bad request: " + e);
                    status = 400;
                }
            }
        }
        byte[] out = JSON.toJSONString(answer == null ? Map.of("message", "no such path: " + path) : answer)
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer the caller of path parses, or null for an unknown path. */
    private static Object answer(String path, Map<String, String> query, HttpExchange ex, String body) {
        String accountId = ex.getRequestHeaders().getFirst("accountId");
        switch (path) {
            case "/gateway/send": {
                // BaseOuterChannel: only a JSON "code" of 200 counts as sent.
                JSONObject msg = JSON.parseObject(body);
                boolean ok = msg != null && msg.containsKey("type") && msg.containsKey("touser");
                return ok ? result("code", 200, "message", "ok") : result("code", 400, "message", "type and touser required");
            }
            case "/cgi-bin/gettoken": {
                String secret = DATA.getJSONObject("wechatCorps").getString(String.valueOf(query.get("corpid")));
                if (secret == null || !secret.equals(query.get("corpsecret"))) {
                    return result("errcode", 40001, "errmsg", "invalid credential");
                }
                return result("errcode", 0, "errmsg", "ok", "access_token", newToken("wx-"), "expires_in", 7200);
            }
            case "/cgi-bin/message/send": {
                if (!TOKENS.contains(query.get("access_token"))) {
                    return result("errcode", 40014, "errmsg", "invalid access_token");
                }
                // Recipients the directory does not know come back in invaliduser, as "a|b".
                String touser = JSON.parseObject(body).getString("touser");
                String invalid = List.of(touser.split("\\|")).stream()
                        .filter(u -> !DATA.getJSONObject("wechatUsers").containsValue(u)).collect(Collectors.joining("|"));
                return result("errcode", 0, "errmsg", "ok", "invaliduser", invalid, "msgid", UUID.randomUUID().toString());
            }
            case "/cgi-bin/user/getuserid": {
                if (!TOKENS.contains(query.get("access_token"))) {
                    return result("errcode", 40014, "errmsg", "invalid access_token");
                }
                String userid = DATA.getJSONObject("wechatUsers").getString(JSON.parseObject(body).getString("mobile"));
                return userid == null ? result("errcode", 46004, "errmsg", "user not found")
                        : result("errcode", 0, "errmsg", "ok", "userid", userid);
            }
            case "/api/auth/v2/tickets": {
                JSONObject req = JSON.parseObject(body);
                String secret = DATA.getJSONObject("welinkClients").getString(req.getString("client_id"));
                if (secret == null || !secret.equals(req.getString("client_secret"))) {
                    return result("code", "1000", "message", "invalid client_id or client_secret");
                }
                return result("code", "0", "message", "ok", "access_token", newToken("wl-"), "expires_in", 7200);
            }
            case "/api/contact/v1/users/accounts": {
                if (!TOKENS.contains(ex.getRequestHeaders().getFirst("x-wlk-Authorization"))) {
                    return result("code", "1001", "message", "invalid access token");
                }
                // Ids the directory does not know are left out of userInfo.
                JSONArray userInfo = new JSONArray();
                for (String corpUserId : JSON.parseObject(body).getJSONArray("corpUserId").toJavaList(String.class)) {
                    String userId = DATA.getJSONObject("welinkAccounts").getString(corpUserId);
                    if (userId != null) {
                        userInfo.add(result("corpUserId", corpUserId, "userId", userId));
                    }
                }
                return result("code", "0", "message", "ok", "userInfo", userInfo);
            }
            case "/api/messages/v3/send": {
                if (!TOKENS.contains(ex.getRequestHeaders().getFirst("x-wlk-Authorization"))) {
                    return result("code", "1001", "message", "invalid access token");
                }
                JSONArray to = JSON.parseObject(body).getJSONArray("toUserList");
                return to == null || to.isEmpty() ? result("code", "1002", "message", "toUserList is empty")
                        : result("code", "0", "message", "ok");
            }
            case "/api/v1/dosm_activiti/workOrder/listByIds": {
                // The body is a JSON array of ids; the work orders of the caller's account among them come back.
                List<String> ids = JSON.parseArray(body, String.class);
                return result("code", 100000, "msg", "success", "data", select("workOrders", accountId,
                        o -> ids.contains(o.getString("id"))));
            }
            case "/api/v1/dosm_activiti/model/definition/simpleModel/list":
                return result("code", 100000, "msg", "success", "data", select("orderModels", accountId,
                        m -> query.get("type") == null || query.get("type").equals(m.getString("type"))));
            case "/mdm/getUserInMDM": {
                // A form post with the user's alias in "uuid".
                JSONObject person = DATA.getJSONObject("mdmUsers").getJSONObject(String.valueOf(form(body).get("uuid")));
                JSONArray people = person == null ? new JSONArray() : new JSONArray(List.of(person));
                return result("code", 0, "msg", "success", "data", result("result", people));
            }
            case "/api/v1/automation/healing/list": {
                JSONArray healings = select("healings", accountId, h -> true);
                return result("code", 100000, "msg", "success", "data", result("data", healings, "total", healings.size()));
            }
            case "/api/v1/automation/healing/trigger": {
                JSONArray found = select("healings", accountId, h -> h.getString("healingId").equals(query.get("healingId"))
                        && h.getString("healingVersion").equals(query.get("healingVersion")));
                return found.isEmpty() ? result("code", 100001, "msg", "no such healing job or version")
                        : result("code", 100000, "msg", "success", "data", result("executionId", UUID.randomUUID().toString(),
                        "healingId", query.get("healingId"), "healingTarget", query.get("healingTarget")));
            }
            default:
                return null;
        }
    }

    /** The entries of a DATA section that belong to accountId and pass the test. */
    private static JSONArray select(String section, String accountId, java.util.function.Predicate<JSONObject> test) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < DATA.getJSONArray(section).size(); i++) {
            JSONObject item = DATA.getJSONArray(section).getJSONObject(i);
            if (item.getString("accountId").equals(accountId) && test.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private static JSONObject result(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static String newToken(String prefix) {
        String token = prefix + UUID.randomUUID();
        // Tokens are never removed from TOKENS, so a token from either token path stays accepted
        // until the process ends, whatever expires_in says.
        TOKENS.add(token);
        return token;
    }

    /** Parses k1=v1&k2=v2 (a query or a form body). */
    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
