package com.ixnodor.doem.artemis.cache.esclient;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The Elasticsearch cluster that a cache store writes to. It travels inside the store factories of
 * the Ignite cache configurations, so it holds only the cluster name and the HTTP hosts; the
 * client itself is made on each node by EsRestClient.
 */
@Data
@AllArgsConstructor
public class EsDataSource implements Serializable {
    private static final long serialVersionUID = 1L;
    private String clusterName;
    private List<EsHost> hosts;
}
