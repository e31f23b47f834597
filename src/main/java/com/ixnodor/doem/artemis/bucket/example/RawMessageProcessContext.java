/*
 * Per-batch context that collects the id and text pairs added by actions, each as a map with keys
 * "id" and "message". commit only logs, so the collected list is not written anywhere.
 */
package com.ixnodor.doem.artemis.bucket.example;

import com.ixnodor.doem.artemis.bucket.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawMessageProcessContext extends Context {
    private static final Logger log = LoggerFactory.getLogger(RawMessageProcessContext.class);

    private List<Map<String, String>> ids = new ArrayList<>();

    public void add(String id, String message) {
        Map<String, String> m = new HashMap<>();
        m.put("id", id);
        m.put("message", message);
        ids.add(m);
    }

    /**
     * Returns the live list itself, so callers see later additions.
     */
    public List<Map<String, String>> getIds() {
        return ids;
    }

    @Override
    public void commit() {
        log.info("commit ......");
    }
}
