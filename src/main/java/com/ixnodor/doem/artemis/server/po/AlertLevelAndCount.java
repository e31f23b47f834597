package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of alerts of an incident at one level.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlertLevelAndCount implements Serializable {
    private static final long serialVersionUID = 1L;
    private String level;
    private Integer count;
}
