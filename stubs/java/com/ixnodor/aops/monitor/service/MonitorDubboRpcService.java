// Stand-in for the monitoring Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricGraphModel;

/** Remote monitoring service. */
public interface MonitorDubboRpcService {

    GraphResultInfo getDimensionMetricGraph(Long accountId, MetricGraphModel params);
}
