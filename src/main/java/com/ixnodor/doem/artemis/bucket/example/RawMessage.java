/*
 * Plain data holder for a raw message's id and severity level, which the example code converts
 * into bucket models before sending.
 */
package com.ixnodor.doem.artemis.bucket.example;

import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

public class RawMessage {

    private String id;

    private SeverityLevelEnum level;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SeverityLevelEnum getLevel() {
        return level;
    }

    public void setLevel(SeverityLevelEnum level) {
        this.level = level;
    }

}
