package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One tag of an incident name: a field name and its value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncidentNameTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagName;
    private Object tagValue;
}
