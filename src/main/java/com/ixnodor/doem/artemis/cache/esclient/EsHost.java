package com.ixnodor.doem.artemis.cache.esclient;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One Elasticsearch HTTP endpoint, host and port.
 */
@Data
@AllArgsConstructor
public class EsHost implements Serializable {
    private static final long serialVersionUID = 1L;
    private String host;
    private int port;
}
