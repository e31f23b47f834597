// Stand-in provider of the monitoring Dubbo service, which runs outside this program and no registry serves.
// It answers from the "metrics" of standin-data.json on the class path; written from the callers in com.ixnodor.doem.artemis.
package com.ixnodor.aops.monitor.provider;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.map.MapUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricGraphModel;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "${dubbo.consumer.monitor.version}", group = "${dubbo.consumer.monitor.groupName}")
public class MonitorDubboRpcServiceStandIn implements MonitorDubboRpcService {

    private final List<JSONObject> metrics = JSON.parseObject(ResourceUtil.readUtf8Str("standin-data.json"))
            .getJSONArray("metrics").toJavaList(JSONObject.class);

    /**
     * The series of the model and target whose dimensions equal every condition, each with the asked dimensions
     * and its points between startTime and endTime.
     */
    @Override
    public GraphResultInfo getDimensionMetricGraph(Long accountId, MetricGraphModel params) {
        DimensionConfig config = params.getDimensionConfig();
        GraphResultInfo result = new GraphResultInfo();
        result.setTargetName(params.getTargetName());
        result.setSeries(metrics.stream()
                .filter(m -> m.getLong("accountId").equals(accountId) && Objects.equals(m.getString("modelId"), params.getModelId())
                        && Objects.equals(m.getString("targetName"), params.getTargetName()))
                .filter(m -> config.getDimensionConditions().stream()
                        .allMatch(c -> Objects.equals(c.getValue(), m.getJSONObject("dimensions").getString(c.getKey()))))
                .map(m -> MapUtil.<String, Object>builder()
                        .put("dimensions", m.getJSONObject("dimensions").entrySet().stream()
                                .filter(e -> config.getDimensions().contains(e.getKey()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                        .put("points", m.getJSONArray("points").toJavaList(List.class).stream()
                                .filter(p -> ((Number) p.get(0)).longValue() >= params.getStartTime()
                                        && ((Number) p.get(0)).longValue() <= params.getEndTime())
                                .collect(Collectors.toList()))
                        .build())
                .collect(Collectors.toList()));
        return result;
    }
}
