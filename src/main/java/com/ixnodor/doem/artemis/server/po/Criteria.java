package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A match condition: either a group of criterias joined by condition ("and"/"or") or a leaf that
 * compares the field name with value through operator.
 */
@Data
public class Criteria implements Serializable {
    private static final long serialVersionUID = 1L;
    private String condition;
    private List<Criteria> criterias;
    private String name;
    private String operator;
    private List<String> value;
}
