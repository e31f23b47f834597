package com.ixnodor.doem.artemis;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that run through the whole program: one context per test JVM (Elasticsearch,
 * Ignite and Vert.x are singletons of the JVM), so every such test extends this class and adds no
 * configuration of its own. Ports differ from the defaults, by the system property test.port.offset
 * too, so that a running program or another test run does not clash.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "elasticsearch.embedded.path.data=target/es-test")
public abstract class ProgramTest {

    protected static final String ACCOUNT = "110";

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) {
        int offset = Integer.getInteger("test.port.offset", 0);
        registry.add("elasticsearch.embedded.http.port", () -> 20210 + offset);
        registry.add("elasticsearch.embedded.transport.tcp.port", () -> 20310 + offset);
        registry.add("ignite.commSpi.localPort", () -> 58110 + offset);
        registry.add("ignite.discoverySpi.localPort", () -> 58510 + offset);
        registry.add("kafka.bootstrap.servers", () -> "127.0.0.1:" + Integer.getInteger("test.kafka.port", 29092));
    }

    /** Marks the start as finished, as Artemis2Application.main does once the context is up (the Kafka-source job waits for it). */
    @BeforeEach
    void started() {
        Artemis2Application.bootStartFinish = true;
    }

    /** Calls the program as the UI does (headers accountId and userId) and parses the JSON reply. */
    protected JSONObject call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("accountId", ACCOUNT);
        headers.add("userId", "1");
        String json = body == null || body instanceof String ? (String) body : JSONObject.toJSONString(body);
        return JSONObject.parseObject(rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getBody());
    }
}
