package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest level of one message group within an incident (values of INCIDENT_MESSAGEGROUP_CACHE,
 * keyed by group identity). Equal when identity, level and last data timestamp are equal.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageGroupLevel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String groupIdentity;
    private SeverityLevelEnum level;
    private long lastDataTimeStamp;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
