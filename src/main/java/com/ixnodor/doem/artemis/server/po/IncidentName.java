package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * The identity of an incident: the values of the merge rule tags, the alert source (left out for
 * cross-source rules) and the merge rule. Its JSON's MD5 is the incident name identity.
 */
@Data
public class IncidentName implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<IncidentNameTag> tags;
    private String alertSourceId;
    private String mergeRuleId;
}
