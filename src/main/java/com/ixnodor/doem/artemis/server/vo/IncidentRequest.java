package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Time filters of an incident query, in epoch milliseconds. Begin bounds are inclusive, end bounds
 * exclusive; null bounds are not applied.
 */
@Data
public class IncidentRequest {

    private Long beginCreateTime;

    private Long endCreateTime;

    private Long beginUpdateTime;

    private Long endUpdateTime;
}
