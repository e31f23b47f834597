package com.ixnodor.doem.artemis.server.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One alert message waiting in the persistence queue, with its bulk action (e.g. "index").
 */
@Data
@AllArgsConstructor
public class AlertMsgQueueDto {

    private String action;
    private Map<String, Object> msg;
}
