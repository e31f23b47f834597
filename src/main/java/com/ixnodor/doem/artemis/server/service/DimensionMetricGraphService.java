/*
 * Returns a page of untyped map rows for a DimensionRequest; how the rows are built is left to
 * implementations.
 */
package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.DimensionRequest;

import java.util.Map;

/**
 * 以维为单位的图
 *
 */
public interface DimensionMetricGraphService {

    Page<Map<String, Object>> getDimensionMetricGraph(DimensionRequest request) throws Exception;
}
