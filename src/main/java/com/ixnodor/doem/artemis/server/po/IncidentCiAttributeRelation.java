package com.ixnodor.doem.artemis.server.po;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import cn.hutool.core.util.StrUtil;
import lombok.Data;

/**
 * The attributes of the CI of an incident, saved as a child document ("ci") of the incident in
 * the ES INCIDENT index.
 */
@Data
public class IncidentCiAttributeRelation extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String incidentId;
    private String ciId;
    private String modelId;
    /** one entry per attribute: {"attrName": id, "attrValue": value} */
    private List<Map<String, Object>> ci;

    /** incidentId and ciId joined by "-", the key IncidentCiAttributeRelationService looks up. */
    @Override
    public String getId() {
        return StrUtil.join("-", incidentId, ciId);
    }

    /** The join field of the incident index: a "ci" child of its incident. */
    @JsonIgnore
    public Object getJoin() {
        return new JSONObject().fluentPut("name", "ci").fluentPut("parent", incidentId);
    }
}
