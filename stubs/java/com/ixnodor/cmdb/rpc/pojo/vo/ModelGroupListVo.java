// Stand-in for the CMDB Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.cmdb.rpc.pojo.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;

/** Opaque to the callers: only passed on to clients as JSON. The fields are those the stand-in provider fills. */
@Data
public class ModelGroupListVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String groupName;
    /** Each with "modelId" and "modelName". */
    private List<Map<String, Object>> models;
}
