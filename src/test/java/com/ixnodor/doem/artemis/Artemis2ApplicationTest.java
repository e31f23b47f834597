package com.ixnodor.doem.artemis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The whole program starts as Artemis2Application.main starts it (embedded Elasticsearch, Ignite,
 * Vert.x verticles, buckets, Dubbo) and answers over HTTP, with a round trip through Elasticsearch.
 */
class Artemis2ApplicationTest extends ProgramTest {

    @Test
    void programStartsAndAnswers() {
        assertEquals("It worked!", rest.getForObject("/", String.class));
        assertEquals("success", call(HttpMethod.POST, "/v1/artemis/alertsource/checkname", "{\"name\":\"first source\"}").getString("status"));
    }
}
