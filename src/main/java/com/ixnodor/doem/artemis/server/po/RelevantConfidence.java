package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * A relevant alert (name is its group identity) and its confidence in percent.
 */
@Data
public class RelevantConfidence implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private int confidence;
}
