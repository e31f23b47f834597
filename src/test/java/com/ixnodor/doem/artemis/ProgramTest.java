package com.ixnodor.doem.artemis;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.TopicPartition;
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

    private static volatile boolean bucketsListening;

    /** As Artemis2Application.main does once the start is over: the scheduled jobs wait for it. */
    @BeforeEach
    void startFinished() throws Exception {
        Artemis2Application.bootStartFinish = true;
        if (!bucketsListening) {
            // the bucket consumers start at the newest records: wait until they own their topics
            try (AdminClient admin = AdminClient.create(Map.of("bootstrap.servers", "127.0.0.1:" + Integer.getInteger("test.kafka.port", 29092)))) {
                String group = CommonConfigUtils.getConf().getString("kafka.group.id", "artemis");
                await(() -> {
                    try {
                        return admin.describeConsumerGroups(List.of(group)).all().get().get(group).members().stream()
                                .flatMap(m -> m.assignment().topicPartitions().stream()).map(TopicPartition::topic).collect(Collectors.toSet());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }, topics -> Stream.of(MessageProcessBucketInit.BUCKET_GROUP_PROCESS, MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS,
                        MessageProcessBucketInit.BUCKET_INCIDENT_ASSIGN).allMatch(b -> topics.contains("topic_" + b)), 60);
            }
            bucketsListening = true;
        }
    }

    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) {
        int offset = Integer.getInteger("test.port.offset", 0);
        registry.add("elasticsearch.embedded.http.port", () -> 20210 + offset);
        registry.add("elasticsearch.embedded.transport.tcp.port", () -> 20310 + offset);
        registry.add("ignite.commSpi.localPort", () -> 58110 + offset);
        registry.add("ignite.discoverySpi.localPort", () -> 58510 + offset);
        registry.add("kafka.bootstrap.servers", () -> "127.0.0.1:" + Integer.getInteger("test.kafka.port", 29092));
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Calls value until it passes, for up to 40 s; fails if it never does. */
    protected static <T> T await(Supplier<T> value, Predicate<T> until) {
        return await(value, until, 40);
    }

    protected static <T> T await(Supplier<T> value, Predicate<T> until, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T last = value.get();
        while (!until.test(last)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached within " + seconds + " s: " + last);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            last = value.get();
        }
        return last;
    }

    /** The headers the UI sends. */
    protected static HttpHeaders uiHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("accountId", ACCOUNT);
        headers.add("userId", "1");
        return headers;
    }

    /** Calls the program as the UI does (headers accountId and userId) and parses the JSON reply. */
    protected JSONObject call(HttpMethod method, String path, Object body) {
        String json = body == null || body instanceof String ? (String) body : JSONObject.toJSONString(body);
        return JSONObject.parseObject(rest.exchange(path, method, new HttpEntity<>(json, uiHeaders()), String.class).getBody());
    }
}
