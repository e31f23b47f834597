package com.ixnodor.doem.artemis.server.po;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A notification receiver of an assign rule. The id holds one or more user or group ids, joined
 * by commas; for WEBHOOK receivers the names hold the webhook URLs.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class Receiver extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String type;

    private List<AlarmMode> alarmModes;

    private List<String> names;

    private String sendId;

    public Receiver(List<String> ids, String type, List<AlarmMode> alarmModes, List<String> names) {
        setId(String.join(",", ids));
        this.type = type;
        this.alarmModes = alarmModes;
        this.names = names;
    }
}
