package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * An alert source of a recover rule, with the criteria its alerts must meet.
 */
@Data
public class Source implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceId;

    private List<Criteria> criterias;
}
